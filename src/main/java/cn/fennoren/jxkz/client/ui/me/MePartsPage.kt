package cn.fennoren.jxkz.client.ui.me

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.InventoryTeamDto
import cn.fennoren.jxkz.client.data.UserPartCategoryOptions
import cn.fennoren.jxkz.client.data.UserPartDto
import cn.fennoren.jxkz.client.data.UserPartFormBody
import cn.fennoren.jxkz.client.data.UserPartPackageOptions
import cn.fennoren.jxkz.client.ui.common.NetworkFormatter
import kotlinx.coroutines.launch

@Composable
fun MePartsPage(
    container: AppContainer,
    onBack: () -> Unit,
) {
    // Plain remember keeps this state across recompositions only. It is not saved across activity
    // recreation.
    val lib = remember { mutableStateOf(PartsLib.Personal) }
    val mode = remember { mutableStateOf(PartsMode.List) }
    val parts = remember { mutableStateOf(listOf<UserPartDto>()) }
    val teams = remember { mutableStateOf(listOf<InventoryTeamDto>()) }
    val selectedTeam = remember { mutableStateOf<InventoryTeamDto?>(null) }
    val status = remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var teamNameDraft by remember { mutableStateOf("") }
    var showCreateTeam by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Editor fields（与 PC 库存编辑对齐）
    var editingId by remember { mutableStateOf<String?>(null) }
    var partNumber by remember { mutableStateOf("") }
    var categoryIndex by remember { mutableIntStateOf(0) }
    var packageText by remember { mutableStateOf("") }
    var quantityText by remember { mutableStateOf("1") }
    var minStockText by remember { mutableStateOf("0") }
    var shelfLocation by remember { mutableStateOf("") }
    var brand by remember { mutableStateOf("") }
    var unit by remember { mutableStateOf("个") }
    var silkText by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }

    // Clears the editor; an optional category preselects its chip.
    fun resetEditor(category: String? = null) {
        // Clearing editingId puts the editor into create mode.
        editingId = null
        partNumber = ""
        // An unknown or absent category falls back to index 0, so categoryIndex always stays a
        // valid index for the lookups at 340 and 357.
        categoryIndex = category?.let { c -> UserPartCategoryOptions.all.indexOf(c).takeIf { i -> i >= 0 } } ?: 0
        packageText = ""
        quantityText = "1"
        minStockText = "0"
        shelfLocation = ""
        brand = ""
        unit = "个"
        silkText = ""
        notes = ""
    }

    // Loads a part into the editor fields. Absent text fields become empty strings so the text
    // fields can bind to them.
    fun fillEditor(dto: UserPartDto) {
        editingId = dto.id
        partNumber = dto.partNumber.orEmpty()
        // An unknown category gives indexOf -1, which becomes 0. Saving such a part therefore
        // sends the first category option.
        categoryIndex = UserPartCategoryOptions.all.indexOf(dto.category).coerceAtLeast(0)
        packageText = dto.displayPackage.orEmpty()
        quantityText = dto.quantity.toString()
        minStockText = dto.minStock.toString()
        shelfLocation = dto.shelfLocation.orEmpty()
        brand = dto.brand.orEmpty()
        // A null or blank unit falls back to 个, the same default as resetEditor and the save path.
        unit = dto.unit?.ifBlank { "个" } ?: "个"
        // Silk marks are edited as one comma-separated string and split again on save at 333.
        silkText = dto.silkMarks.orEmpty().joinToString(",")
        notes = dto.notes.orEmpty()
    }

    // Loads either the personal library or the selected company team's parts into the list and
    // writes a summary or error to the status line.
    fun reload() {
        scope.launch {
            // The same busy flag is shared by reload, save and team creation. Whichever of them
            // finishes first clears it.
            busy = true
            try {
                if (lib.value == PartsLib.Company) {
                    val tr = container.api().inventoryTeams()
                    if (!tr.success) {
                        status.value = tr.message ?: "加载公司库失败"
                        teams.value = emptyList()
                        parts.value = emptyList()
                    } else {
                        // Null data is treated as an empty team list.
                        val teamList = tr.data.orEmpty()
                        teams.value = teamList
                        // Teams are matched by id. A selection that is still in the list keeps its
                        // old object, so the name and member count at 131 come from that object.
                        // Otherwise the first team is selected, or null when the list is empty.
                        if (selectedTeam.value == null || teamList.none { it.id == selectedTeam.value!!.id }) {
                            selectedTeam.value = teamList.firstOrNull()
                        }
                        val tid = selectedTeam.value?.id
                        // This also covers a team whose id is blank. Listing parts for it is
                        // skipped, and the page shows the prompt to create a company library.
                        if (tid.isNullOrBlank()) {
                            parts.value = emptyList()
                            status.value = "还没有公司库。可先「新建公司库」。"
                        } else {
                            // Only the first page of up to 200 parts is fetched. The company
                            // status line counts what was fetched, not a server total.
                            val pr = container.api().userPartsList(teamId = tid, page = 1, pageSize = 200)
                            if (!pr.success) {
                                status.value = pr.message ?: "加载公司元件失败"
                                parts.value = emptyList()
                            } else {
                                val data = pr.data
                                parts.value = data?.parts.orEmpty()
                                val teamLabel = selectedTeam.value?.name.orEmpty()
                                status.value = "公司库「$teamLabel」· ${parts.value.size} 条 · 成员 ${selectedTeam.value?.memberCount ?: 0}"
                            }
                        }
                    }
                } else {
                    val pr = container.api().userPartsList(page = 1, pageSize = 200)
                    if (!pr.success) {
                        status.value = pr.message ?: "加载个人元件库失败"
                        parts.value = emptyList()
                    } else {
                        val data = pr.data
                        parts.value = data?.parts.orEmpty()
                        // The server total may exceed the 200 rows shown. The fetched count is
                        // used only when no total is returned.
                        val total = data?.totalCount ?: parts.value.size
                        status.value = "个人库 · 共 $total 条 · 预警 ${data?.lowStockCount ?: 0}"
                    }
                }
            } catch (e: Exception) {
                // On an exception, parts and teams keep their previous values. Only the status
                // changes.
                status.value = NetworkFormatter.apiErrorMessage(e)
            } finally {
                busy = false
            }
        }
    }

    // Keyed on the library and the selected team id, so switching either one reloads. The reload
    // at 116 can itself change the id and restart this effect, which triggers a second reload.
    // reload() launches on the remembered scope, so restarting the effect does not cancel a reload
    // that is already running.
    LaunchedEffect(lib.value, selectedTeam.value?.id) {
        if (mode.value == PartsMode.List) reload()
    }

    MePageScaffold(
        title = "我的元件库",
        onBack = {
            if (mode.value == PartsMode.Editor) {
                mode.value = PartsMode.List
                reload()
            } else {
                onBack()
            }
        },
    ) {
        // Error styling is inferred from the status text. Server messages without 失败 or 错误 are
        // shown as normal text.
        MeStatusLine(status.value, isError = status.value.contains("失败") || status.value.contains("错误"))

        if (mode.value == PartsMode.List) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = lib.value == PartsLib.Personal,
                    onClick = {
                        lib.value = PartsLib.Personal
                        mode.value = PartsMode.List
                    },
                    label = { Text("个人库") },
                )
                FilterChip(
                    selected = lib.value == PartsLib.Company,
                    onClick = {
                        lib.value = PartsLib.Company
                        mode.value = PartsMode.List
                    },
                    label = { Text("公司库") },
                )
            }

            if (lib.value == PartsLib.Company) {
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    teams.value.forEach { t ->
                        FilterChip(
                            selected = selectedTeam.value?.id == t.id,
                            onClick = { selectedTeam.value = t },
                            label = { Text(t.name) },
                        )
                    }
                    // The draft is cleared each time the dialog opens, so an earlier name does not
                    // carry over.
                    OutlinedButton(onClick = { teamNameDraft = ""; showCreateTeam = true }) { Text("+ 公司库") }
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Creating is blocked while busy, and in the company library until a team is
                // selected.
                Button(
                    enabled = !busy && (lib.value == PartsLib.Personal || selectedTeam.value != null),
                    onClick = {
                        resetEditor()
                        mode.value = PartsMode.Editor
                        status.value = ""
                    },
                ) { Text("新增") }
                TextButton(
                    enabled = !busy,
                    onClick = { reload() },
                ) { Text("刷新") }
            }

            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = 8.dp),
            ) {
                // Shown when nothing was loaded, including after a failed load that cleared the
                // list.
                if (parts.value.isEmpty()) {
                    item { Text("空。点右上「新增」添加一条元件。", style = MaterialTheme.typography.bodySmall) }
                } else {
                    // Rows are keyed by part id. LazyColumn throws if two parts share an id.
                    items(parts.value, key = { it.id }) { p ->
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp)
                                .clickable {
                                    // Tapping a card opens that part for editing and clears any
                                    // old status.
                                    fillEditor(p)
                                    mode.value = PartsMode.Editor
                                    status.value = ""
                                },
                        ) {
                            Column(Modifier.padding(12.dp)) {
                                Text(p.partNumber ?: "(无型号)", style = MaterialTheme.typography.titleSmall)
                                Text(
                                    "${p.category} · ${p.displayPackage ?: "—"}",
                                    style = MaterialTheme.typography.labelSmall,
                                )
                                // Blank brand and shelf lines are omitted rather than shown empty.
                                if (!p.brand.isNullOrBlank()) {
                                    Text("品牌 ${p.brand}", style = MaterialTheme.typography.labelSmall)
                                }
                                Text(
                                    "${p.quantity} ${p.unit} · 安全 ${p.minStock} · ${if (p.inStock) "有货" else "缺货"}",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = if (p.isLowStock) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                                )
                                if (!p.shelfLocation.isNullOrBlank()) {
                                    Text("货架 ${p.shelfLocation}", style = MaterialTheme.typography.labelSmall)
                                }
                                if (p.isLowStock) Text("预警", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                }
            }
        } else {
            // Editor
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    if (editingId == null) "新建元件（对齐 PC 字段）" else "编辑元件",
                    style = MaterialTheme.typography.titleSmall,
                )
                OutlinedTextField(partNumber, { partNumber = it }, label = { Text("型号") }, modifier = Modifier.fillMaxWidth(), singleLine = true)

                Text("分类 *", style = MaterialTheme.typography.labelMedium)
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    UserPartCategoryOptions.all.forEachIndexed { i, cat ->
                        FilterChip(
                            selected = categoryIndex == i,
                            onClick = { categoryIndex = i },
                            label = { Text(cat) },
                        )
                    }
                }

                Text("封装", style = MaterialTheme.typography.labelMedium)
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    UserPartPackageOptions.all.forEach { p ->
                        FilterChip(
                            selected = packageText == p,
                            onClick = { packageText = p },
                            label = { Text(p) },
                        )
                    }
                }
                OutlinedTextField(packageText, { packageText = it }, label = { Text("封装（可改）") }, modifier = Modifier.fillMaxWidth(), singleLine = true)

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(quantityText, { quantityText = it }, label = { Text("数量") }, modifier = Modifier.weight(1f), singleLine = true)
                    OutlinedTextField(minStockText, { minStockText = it }, label = { Text("安全库存") }, modifier = Modifier.weight(1f), singleLine = true)
                }
                OutlinedTextField(shelfLocation, { shelfLocation = it }, label = { Text("货架") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                OutlinedTextField(brand, { brand = it }, label = { Text("品牌（可选）") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                OutlinedTextField(unit, { unit = it }, label = { Text("单位（个/件/米/套…）") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                OutlinedTextField(
                    silkText,
                    { silkText = it },
                    label = { Text("丝印（逗号分隔）") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                OutlinedTextField(notes, { notes = it }, label = { Text("备注") }, modifier = Modifier.fillMaxWidth())

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        enabled = !busy,
                        onClick = {
                            scope.launch {
                                busy = true
                                try {
                                    // Blank or non-integer input such as "abc" or "12.5" becomes
                                    // 0. A negative value such as "-3" is sent unchanged.
                                    val q = quantityText.toIntOrNull() ?: 0
                                    val ms = minStockText.toIntOrNull() ?: 0
                                    // This is the inverse of the join at 98. Pieces are trimmed
                                    // and empty ones dropped, e.g. " A, ,B " becomes ["A", "B"].
                                    val silk = silkText.split(',').map { it.trim() }.filter { it.isNotEmpty() }
                                    // A null editingId means the editor was opened by 新增, so this
                                    // call creates. Otherwise it updates the part that was loaded
                                    // by fillEditor.
                                    val res = if (editingId == null) {
                                        container.api().userPartCreate(
                                            where = if (lib.value == PartsLib.Company) "company" else "personal",
                                            teamId = if (lib.value == PartsLib.Company) selectedTeam.value?.id else null,
                                            body = UserPartFormBody(
                                                partNumber = partNumber.trim(),
                                                category = UserPartCategoryOptions.all[categoryIndex],
                                                packageName = packageText.trim(),
                                                quantity = q,
                                                minStock = ms,
                                                shelfLocation = shelfLocation.trim().takeIf { it.isNotEmpty() },
                                                brand = brand.trim().takeIf { it.isNotEmpty() },
                                                unit = unit.trim().ifEmpty { "个" },
                                                notes = notes.trim().takeIf { it.isNotEmpty() },
                                                silkMarks = silk,
                                            ),
                                        )
                                    } else {
                                        container.api().userPartUpdate(
                                            id = editingId!!,
                                            teamId = if (lib.value == PartsLib.Company) selectedTeam.value?.id else null,
                                            body = UserPartFormBody(
                                                partNumber = partNumber.trim(),
                                                category = UserPartCategoryOptions.all[categoryIndex],
                                                packageName = packageText.trim(),
                                                quantity = q,
                                                minStock = ms,
                                                shelfLocation = shelfLocation.trim().takeIf { it.isNotEmpty() },
                                                brand = brand.trim().takeIf { it.isNotEmpty() },
                                                unit = unit.trim().ifEmpty { "个" },
                                                notes = notes.trim().takeIf { it.isNotEmpty() },
                                                silkMarks = silk,
                                            ),
                                        )
                                    }
                                    // On success the page returns to the list and refreshes. On
                                    // failure it stays in the editor with the entered values kept.
                                    if (res.success) {
                                        status.value = "保存成功"
                                        mode.value = PartsMode.List
                                        reload()
                                    } else {
                                        status.value = res.message ?: "保存失败"
                                    }
                                } catch (e: Exception) {
                                    status.value = NetworkFormatter.apiErrorMessage(e)
                                } finally {
                                    busy = false
                                }
                            }
                        },
                    ) { Text(if (editingId == null) "创建" else "保存") }
                    // Cancel is not gated on busy. It discards the editor fields by leaving them
                    // unsaved.
                    OutlinedButton(
                        onClick = {
                            mode.value = PartsMode.List
                            reload()
                        },
                    ) { Text("取消") }
                }
            }
        }
    }

    // 新建公司库
    if (showCreateTeam) {
        AlertDialog(
            onDismissRequest = { showCreateTeam = false },
            title = { Text("新建公司库") },
            text = {
                OutlinedTextField(
                    value = teamNameDraft,
                    onValueChange = { teamNameDraft = it },
                    label = { Text("名称") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    val n = teamNameDraft.trim()
                    if (n.isBlank()) {
                        status.value = "请输入公司库名称"
                        return@TextButton
                    }
                    scope.launch {
                        busy = true
                        try {
                            val r = container.api().inventoryTeamCreate(n)
                            if (r.success) {
                                status.value = "已创建"
                                showCreateTeam = false
                                // The new team is not selected automatically. It becomes selected
                                // only if no valid selection existed before (see 115).
                                reload()
                            } else status.value = r.message ?: "创建失败"
                        } catch (e: Exception) {
                            status.value = NetworkFormatter.apiErrorMessage(e)
                        } finally {
                            busy = false
                        }
                    }
                }) { Text("创建") }
            },
            dismissButton = { TextButton(onClick = { showCreateTeam = false }) { Text("取消") } },
        )
    }
}
