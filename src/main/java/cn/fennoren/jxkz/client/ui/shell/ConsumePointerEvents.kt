package cn.fennoren.jxkz.client.ui.shell

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * 在初始传递阶段消费落到本层的全部指针事件。
 */
private suspend fun AwaitPointerEventScope.consumePointerEvents() {
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        event.changes.forEach { it.consume() }
    }
}
