/*
 * Opens the editor for a new part. It passes every shared editor field, but no part, to
 * resetEditor, then switches the mode to the editor. The status says whether a company or a
 * personal part is being created. That choice is read from the library selected when the handler
 * runs, not when it was built.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class NewPartEditorAction(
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
    private val lib: MutableState<PartsLib>,
    private val status: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        resetEditor(
            editingId, partNumber, categoryIndex, packageName, quantityText,
            minStockText, shelf, brand, unit, silkText, notes,
        )
        mode.value = PartsMode.Editor
        status.value = if (lib.value == PartsLib.Company) "新建公司元件" else "新建个人元件"
    }
}
