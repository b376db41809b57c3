/*
 * Adapts a per-item key function into an index-based lookup over items.
 */
package cn.fennoren.jxkz.client.ui.me

private class MeAssetsPageItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
