/*
 * Predicate that keeps only net names with at least one character.
 */
package cn.fennoren.jxkz.client.ui.preview

internal object BoardNetNameNonEmpty : (String) -> Boolean {
    override fun invoke(name: String): Boolean = name.isNotEmpty()
}
