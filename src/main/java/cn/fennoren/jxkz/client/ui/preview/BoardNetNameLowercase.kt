/*
 * Maps a net name to lowercase, as a plain string function.
 */
package cn.fennoren.jxkz.client.ui.preview

internal object BoardNetNameLowercase : (String) -> String {
    override fun invoke(name: String): String = name.lowercase()
}
