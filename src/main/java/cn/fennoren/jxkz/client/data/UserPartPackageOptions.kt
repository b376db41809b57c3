/*
 * Fixed package choices offered for a part, ending with a catch-all entry.
 */
package cn.fennoren.jxkz.client.data

object UserPartPackageOptions {
    val all: List<String> = listOf(
        "0402", "0603", "0805", "1206", "1210", "SOT-23", "SOT-89",
        "SOP-8", "SOP-16", "QFN", "BGA", "其它"
    )
}
