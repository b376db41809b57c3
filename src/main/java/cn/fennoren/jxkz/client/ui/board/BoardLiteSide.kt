/*
 * Names which board face an item lies on: top, bottom or both.
 */
package cn.fennoren.jxkz.client.ui.board

enum class BoardLiteSide {
    Top,
    Bottom,
    Both
}
