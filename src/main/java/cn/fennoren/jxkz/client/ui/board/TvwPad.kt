/*
 * A TVW pad: net number plus integer x/y coordinates.
 */
package cn.fennoren.jxkz.client.ui.board

internal data class TvwPad(val net: Int, val x: Int, val y: Int)
