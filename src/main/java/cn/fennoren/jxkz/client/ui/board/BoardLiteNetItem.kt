package cn.fennoren.jxkz.client.ui.board

/** 网络 / 引脚记录：一个 Part 的一个引脚归属某个网络。 */
data class BoardLiteNetItem(val ref: String, val pinName: String, val net: String)
