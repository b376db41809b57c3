package cn.fennoren.jxkz.client.ui.board

/**
 * 板图侧边 Tab：Pins / Nets / Timing。
 */
enum class BoardRightTab {
    /**
     * Declaration order fixes the ordinals: Pins 0, Nets 1, Timing 2.
     */
    Pins,
    Nets,
    Timing,
}
