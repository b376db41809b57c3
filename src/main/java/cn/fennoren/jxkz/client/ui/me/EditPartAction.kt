/*
 * Opens the part editor for one existing part. It hands that part and every shared editor field to
 * fillEditor, then switches the mode to the editor and sets a status naming the part. It is built
 * per part and used as a no-argument handler.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.fennoren.jxkz.client.data.UserPartDto

internal class EditPartAction(
    private val part: UserPartDto,
    private val editingId: MutableState<String?>,
    private val partNumber: MutableState<String>,
    private val categoryIndex: MutableIntState,
    private val packageName: MutableState<String>,
    private val quantityText: MutableState<String>,
    private val minStockText: MutableState<String>,
    private val shelf: MutableState<String>,
    private val brand: MutableState<String>,
    private val unit: MutableState<String>,
    private val silkText: MutableState<String>,
    private val notes: MutableState<String>,
    private val mode: MutableState<PartsMode>,
    private val status: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        fillEditor(
            editingId, partNumber, categoryIndex, packageName, quantityText,
            minStockText, shelf, brand, unit, silkText, notes, part,
        )
        mode.value = PartsMode.Editor
        // A null part number shows as empty text after the label.
        status.value = "编辑 ${part.partNumber.orEmpty()}"
    }
}
