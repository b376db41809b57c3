/*
 * Accepts a new part-number text and stores it in the shared state only when it is at most 120
 * characters long.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableState

internal class PartNumberInputHandler(
    private val partNumber: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        // Input longer than 120 characters is ignored
        if (value.length <= 120) {
            partNumber.value = value
        }
    }
}
