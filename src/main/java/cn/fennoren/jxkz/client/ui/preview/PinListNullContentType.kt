package cn.fennoren.jxkz.client.ui.preview

object PinListNullContentType : (Any) -> Nothing? {

    /**
     * Gives every item a null content type, whatever the item is.
     */
    override fun invoke(item: Any) = null
}
