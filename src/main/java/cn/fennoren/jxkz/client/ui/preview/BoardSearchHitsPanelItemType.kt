package cn.fennoren.jxkz.client.ui.preview

internal class BoardSearchHitsPanelItemType(
    private val items: List<BoardLiteCanvasSearchHit>,
) : (Int) -> Any? {
    // All items share the same (null) content type.
    override fun invoke(i: Int): Any? {
        // Indexing still throws for an out-of-range i before null is returned.
        items[i]
        return null
    }
}
