/*
 * Normalizes typed activation-code input by uppercasing it and keeping only letters, digits and
 * hyphens.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableState

/** 激活码：转大写，去掉空白与非字母数字及横线以外的符号。 */
internal class MembershipCodeFilter(private val code: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        code.value = it.uppercase().filter { c -> c.isLetterOrDigit() || c == '-' }
    }
}
