package cn.fennoren.jxkz.client.ui.shell

internal object ClientAppRootEmptyAction : () -> Unit {
    override fun invoke() = Unit
}
