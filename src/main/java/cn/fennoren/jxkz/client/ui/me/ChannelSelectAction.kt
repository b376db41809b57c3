/*
 * Stores the channel code at the picked list position; an out-of-range position leaves the current
 * channel unchanged.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableIntState

class ChannelSelectAction(
    private val payOptions: List<Pair<Int, String>>,
    private val channelState: MutableIntState
) : (Int) -> Unit {
    override fun invoke(idx: Int) {
        channelState.intValue = payOptions.getOrNull(idx)?.first ?: channelState.intValue
    }
}
