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
    private val partNumberDelegate: MutableState<String>,
    private val statusDelegate: MutableState<String>,
    private val quantityTextDelegate: MutableState<String>,
    private val minStockTextDelegate: MutableState<String>,
    private val silkTextDelegate: MutableState<String>,
    private val container: AppContainer,
    private val busyDelegate: MutableState<Boolean>,
    private val categoryIndexDelegate: MutableIntState,
    private val packageNameDelegate: MutableState<String>,
    private val shelfDelegate: MutableState<String>,
    private val unitDelegate: MutableState<String>,
    private val brandDelegate: MutableState<String>,
    private val notesDelegate: MutableState<String>,
    private val editingIdDelegate: MutableState<String?>,
    private val libDelegate: MutableState<PartsLib>,
    private val selectedTeamDelegate: MutableState<InventoryTeamDto?>,
    private val modeDelegate: MutableState<PartsMode>,
    private val teamsDelegate: MutableState<List<InventoryTeamDto>>,
    private val partsDelegate: MutableState<List<UserPartDto>>,
) : () -> Unit {
    override fun invoke() {
        val pn = partNumberDelegate.value.trim()
        if (pn.isEmpty()) {
            statusDelegate.value = "型号不能为空"
            return
        }
        // Empty or non-numeric text becomes 0, so "12a" saves a quantity of 0.
        val q = quantityTextDelegate.value.toIntOrNull() ?: 0
        val min = minStockTextDelegate.value.toIntOrNull() ?: 0
        // Splits on ASCII and full-width comma and semicolon, and on '|', then drops blanks and
        // duplicates: "A，B; A|" gives [A, B].
        val silks = silkTextDelegate.value.split(',', '，', ';', '；', '|')
            .map { it.trim() }
            .filter { s -> s.isNotEmpty() }
            .distinct()

        scope.launch {
            busyDelegate.value = true
            try {
                // The category index must lie within UserPartCategoryOptions.all; an out-of-range
                // index throws, and the catch below reports it.
                val category = UserPartCategoryOptions.all[categoryIndexDelegate.intValue]
                // Blank optional fields are sent as null rather than as empty strings.
                val pkg = packageNameDelegate.value.trim().ifBlank { null }
                val shelf = shelfDelegate.value.trim().ifBlank { null }
                val unit = unitDelegate.value.trim().ifBlank { null }
                val brand = brandDelegate.value.trim().ifBlank { null }
                val notes = notesDelegate.value.trim().ifBlank { null }
                // On create, an empty silk list is sent as null; the update request below sends
                // the list as is, even when empty.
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
                // A non-null editing id means an edit; null means a new part.
                val eid = editingIdDelegate.value
                val res =
                    when {
                        // Only personal-library edits go through the update call.
                        eid != null && libDelegate.value == PartsLib.Personal ->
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
                        // The company library only supports creating here; a company edit ends
                        // with a status message.
                        libDelegate.value == PartsLib.Company -> {
                            val tid = selectedTeamDelegate.value?.id
                            if (tid.isNullOrBlank()) {
                                statusDelegate.value = "请先选择公司库"
                                // Returning from launch still runs the finally block, so busy is
                                // cleared.
                                return@launch
                            }
                            if (eid == null) {
                                container.api().createTeamPart(tid, createReq)
                            } else {
                                statusDelegate.value = "公司库编辑请先用库存 ±1；完整改字段后续补齐"
                                return@launch
                            }
                        }
                        else -> container.api().createUserPart(createReq)
                    }
                if (res.success) {
                    if (editingIdDelegate.value == null) statusDelegate.value = "已添加 $pn" else statusDelegate.value = "已保存 $pn"
                    modeDelegate.value = PartsMode.List
                    // Reload only after success, once the view is back in list mode.
                    reload(scope, container, busyDelegate, libDelegate, statusDelegate, teamsDelegate, partsDelegate, selectedTeamDelegate)
                } else {
                    statusDelegate.value = res.message ?: "保存失败"
                }
            } catch (e: Exception) {
                statusDelegate.value = NetworkFormatter.apiErrorMessage(e)
            } finally {
                busyDelegate.value = false
            }
        }
    }
}
