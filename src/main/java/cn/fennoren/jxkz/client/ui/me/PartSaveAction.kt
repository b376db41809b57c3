/*
 * Validates a part form held in Compose states and saves it through the API. The part number and
 * numeric fields are read before the coroutine starts. The coroutine then builds the request and
 * chooses the call from the editing id and the selected library: an update in Personal, a team
 * create in Company, and a personal create otherwise. A successful save sets list mode and calls
 * reload with the shared states, and busyState spans the whole coroutine.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.CreateUserPartRequest
import cn.fennoren.jxkz.client.data.InventoryTeamDto
import cn.fennoren.jxkz.client.data.UpdateUserPartRequest
import cn.fennoren.jxkz.client.data.UserPartCategoryOptions
import cn.fennoren.jxkz.client.data.UserPartDto
import cn.fennoren.jxkz.client.ui.common.NetworkFormatter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PartSaveAction(
    private val scope: CoroutineScope,
    private val partNumberState: MutableState<String>,
    private val statusState: MutableState<String>,
    private val quantityTextState: MutableState<String>,
    private val minStockTextState: MutableState<String>,
    private val silkTextState: MutableState<String>,
    private val container: AppContainer,
    private val busyState: MutableState<Boolean>,
    private val categoryIndexState: MutableIntState,
    private val packageNameState: MutableState<String>,
    private val shelfState: MutableState<String>,
    private val unitState: MutableState<String>,
    private val brandState: MutableState<String>,
    private val notesState: MutableState<String>,
    private val editingIdState: MutableState<String?>,
    private val libState: MutableState<PartsLib>,
    private val selectedTeamState: MutableState<InventoryTeamDto?>,
    private val modeState: MutableState<PartsMode>,
    private val teamsState: MutableState<List<InventoryTeamDto>>,
    private val partsState: MutableState<List<UserPartDto>>,
) : () -> Unit {
    override fun invoke() {
        val pn = partNumberState.value.trim()
        // A blank or whitespace-only part number stops here with a status message, before any
        // coroutine starts or the busy flag is touched.
        if (pn.isEmpty()) {
            statusState.value = "型号不能为空"
            return
        }
        // Empty, non-numeric or out-of-Int-range text all become 0, so "12a" and "99999999999"
        // both give 0, while "-3" passes through.
        val q = quantityTextState.value.toIntOrNull() ?: 0
        val min = minStockTextState.value.toIntOrNull() ?: 0
        // ASCII and full-width commas and semicolons, plus the pipe, all act as separators, so
        // "R1, R2，R1;;C3" yields [R1, R2, C3] after trimming, dropping empties and removing
        // duplicates.
        val silks = silkTextState.value.split(',', '，', ';', '；', '|')
            .map { it.trim() }
            .filter { s -> s.isNotEmpty() }
            .distinct()

        scope.launch {
            // Busy is set inside the coroutine, so the early returns below still reach the finally
            // block that clears it.
            busyState.value = true
            try {
                val category = UserPartCategoryOptions.all[categoryIndexState.intValue]
                val pkg = packageNameState.value.trim().ifBlank { null }
                val shelf = shelfState.value.trim().ifBlank { null }
                val unit = unitState.value.trim().ifBlank { null }
                val brand = brandState.value.trim().ifBlank { null }
                val notes = notesState.value.trim().ifBlank { null }
                // Both create paths share this request, which sends null when there are no silk
                // marks; the update request sends the list even when it is empty.
                val createReq =
                    CreateUserPartRequest(
                        partNumber = pn,
                        category = category,
                        silkMarks = silks.ifEmpty { null },
                        packageName = pkg,
                        quantity = q,
                        minStock = min,
                        shelfLocation = shelf,
                        unit = unit,
                        brand = brand,
                        notes = notes,
                    )
                val eid = editingIdState.value
                val res =
                    when {
                        // An editing id leads to an update only in the Personal library. Every
                        // case not matched here or by Company, including Personal with no editing
                        // id, creates a personal part.
                        eid != null && libState.value == PartsLib.Personal ->
                            container.api().updateUserPart(
                                eid,
                                UpdateUserPartRequest(
                                    partNumber = pn,
                                    category = category,
                                    silkMarks = silks,
                                    packageName = pkg,
                                    quantity = q,
                                    minStock = min,
                                    shelfLocation = shelf,
                                    unit = unit,
                                    brand = brand,
                                    notes = notes,
                                ),
                            )
                        libState.value == PartsLib.Company -> {
                            val tid = selectedTeamState.value?.id
                            // Without a selected team that has a non-blank id, nothing is sent;
                            // return@launch leaves the coroutine and finally still resets busy.
                            if (tid.isNullOrBlank()) {
                                statusState.value = "请先选择公司库"
                                return@launch
                            }
                            if (eid == null) {
                                container.api().createTeamPart(tid, createReq)
                            } else {
                                statusState.value = "公司库编辑请先用库存 ±1；完整改字段后续补齐"
                                return@launch
                            }
                        }
                        else -> container.api().createUserPart(createReq)
                    }
                if (res.success) {
                    // The message comes from reading editingIdState again after the call: "已添加" is
                    // shown for a new part and "已保存" for an edit.
                    if (editingIdState.value == null) statusState.value = "已添加 $pn" else statusState.value = "已保存 $pn"
                    modeState.value = PartsMode.List
                    reload(scope, container, busyState, libState, statusState, teamsState, partsState, selectedTeamState)
                } else {
                    // A failed response keeps the current mode and shows the server message, or a
                    // fixed fallback when the message is null.
                    statusState.value = res.message ?: "保存失败"
                }
            } catch (e: Exception) {
                statusState.value = NetworkFormatter.apiErrorMessage(e)
            } finally {
                busyState.value = false
            }
        }
    }
}
