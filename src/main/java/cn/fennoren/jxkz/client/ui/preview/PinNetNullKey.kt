package cn.fennoren.jxkz.client.ui.preview

object PinNetNullKey : (Any) -> Nothing? {

    /**
     * Gives every item a null key, whatever the item is.
     */
    override fun invoke(p1: Any) = null
}
