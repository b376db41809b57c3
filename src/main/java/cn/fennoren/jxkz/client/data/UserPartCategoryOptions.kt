/*
 * Supplies a fixed, ordered list of five part category labels.
 */
package cn.fennoren.jxkz.client.data

object UserPartCategoryOptions {
    val all: List<String> = listOf("芯片", "电容", "电阻", "电感", "其他")
}
