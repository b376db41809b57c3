package cn.fennoren.jxkz.client.ui.shell

/** 底部主导航 Tab。 */
enum class ClientTab {
    Catalog,
    MessageBoard,
    Notify,
    Me,
}
