/*
 * Shows a screen that lists parts from either a personal or a company library and switches in
 * place to a form for creating or editing one part. All state lives in remembered MutableState
 * holders inside MePartsPage. Those holders are passed by reference to reload, resetEditor,
 * fillEditor and the click handler objects, so each of them changes the same values the UI reads.
 * reload fetches on the remembered coroutine scope and writes the team list, the chosen team, the
 * parts and the status line. It runs when the library or team id changes in list mode, and
 * whenever the editor is left by back or cancel. resetEditor and fillEditor only set the editor
 * fields, one to defaults and one from a loaded part.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.InventoryTeamDto
import cn.fennoren.jxkz.client.data.UserPartCategoryOptions
import cn.fennoren.jxkz.client.data.UserPartDto
import cn.fennoren.jxkz.client.data.UserPartPackageOptions
import cn.fennoren.jxkz.client.ui.common.NetworkFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun MePartsPage(
    container: AppContainer,
    onBack: () -> Unit,
) {
    // Starts on the personal library, so the first run of the effect below loads the personal
    // list.
    val lib = remember { mutableStateOf(PartsLib.Personal) }
    // Decides both which content is drawn (list or editor form) and what the back action does.
    val mode = remember { mutableStateOf(PartsMode.List) }
    // Replaced as a whole by reload; it is cleared on failed loads but left as it was when a call
    // throws.
    val parts = remember { mutableStateOf(listOf<UserPartDto>()) }
    // Only filled while the company library is shown; a failed team load empties it.
    val teams = remember { mutableStateOf(listOf<InventoryTeamDto>()) }
    // Null until reload picks a team; reload keeps the current choice only while its id is still
    // in the fetched list.
    val selectedTeam = remember { mutableStateOf<InventoryTeamDto?>(null) }
    // One line for both load summaries and errors; its text alone decides the error styling below.
    val status = remember { mutableStateOf("") }
    // True while a reload coroutine runs; it disables 新增, 刷新 and the editor's save button.
    val busy = remember { mutableStateOf(false) }
    // Draft name and visibility flag for the new-company-library dialog at the bottom.
    val teamNameDraft = remember { mutableStateOf("") }
    val showCreateTeam = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Editor fields（与 PC 库存编辑对齐）
    val editingId = remember { mutableStateOf<String?>(null) }
    val partNumber = remember { mutableStateOf("") }
    // Holds an index into UserPartCategoryOptions.all, not the category text; resetEditor and
    // fillEditor both fall back to 0 so it stays in range.
    val categoryIndex = remember { mutableIntStateOf(0) }
    val packageText = remember { mutableStateOf("") }
    // These starting values match the ones resetEditor writes, so a fresh page and a reset form
    // look the same.
    val quantityText = remember { mutableStateOf("1") }
    val minStockText = remember { mutableStateOf("0") }
    val shelfLocation = remember { mutableStateOf("") }
    val brand = remember { mutableStateOf("") }
    val unit = remember { mutableStateOf("个") }
    val silkText = remember { mutableStateOf("") }
    val notes = remember { mutableStateOf("") }

    // Keyed on the library and the selected team id, so switching either one reloads. The reload
    // can itself change the id and restart this effect, which triggers a second reload.
    // reload() launches on the remembered scope, so restarting the effect does not cancel a reload
    // that is already running.
    LaunchedEffect(lib.value, selectedTeam.value?.id) {
        // In editor mode no reload happens here; the list is fetched again when the editor is left
        // by back or cancel.
        if (mode.value == PartsMode.List) reload(scope, container, busy, lib, status, teams, parts, selectedTeam)
    }

    // Back from the editor returns to the list and reloads instead of leaving the page; only in
    // list mode does it call the caller's onBack.
    MePageScaffold(
        title = "我的元件库",
        onBack = {
            if (mode.value == PartsMode.Editor) {
                mode.value = PartsMode.List
                reload(scope, container, busy, lib, status, teams, parts, selectedTeam)
            } else {
                onBack()
            }
        },
    ) {
        // Error styling is chosen only by whether the text contains 失败 or 错误, so a message taken
        // from a response that lacks both words shows as normal status.
        MeStatusLine(status.value, isError = status.value.contains("失败") || status.value.contains("错误"))

        if (mode.value == PartsMode.List) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = lib.value == PartsLib.Personal,
                    onClick = SelectPersonalLibAction(lib, mode),
                    label = { Text("个人库") },
                )
                FilterChip(
                    selected = lib.value == PartsLib.Company,
                    onClick = SelectCompanyLibAction(lib, mode),
                    label = { Text("公司库") },
                )
            }

            // Team chips and the create button appear only for the company library; the personal
            // library has no team row.
            if (lib.value == PartsLib.Company) {
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    teams.value.forEach { t ->
                        FilterChip(
                            selected = selectedTeam.value?.id == t.id,
                            onClick = SelectTeamAction(t, selectedTeam),
                            label = { TeamCountLabel(t) },
                        )
                    }
                    OutlinedButton(onClick = OpenCreateTeamAction(teamNameDraft, showCreateTeam)) { Text("+ 公司库") }
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Adding is allowed in the personal library at any time, but in the company
                // library only once a team is selected, since company parts belong to a team.
                Button(
                    enabled = !busy.value && (lib.value == PartsLib.Personal || selectedTeam.value != null),
                    onClick = NewPartEditorAction(
                        editingId, partNumber, categoryIndex, packageText, quantityText,
                        minStockText, shelfLocation, brand, unit, silkText, notes, mode, lib, status,
                    ),
                ) { Text("新增") }
                TextButton(
                    enabled = !busy.value,
                    onClick = ReloadPartsAction(scope, container, busy, lib, status, teams, parts, selectedTeam),
                ) { Text("刷新") }
            }

            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = 8.dp),
            ) {
                // The hint is shown as an extra item; the list content below is still added, and
                // with no parts it adds nothing.
                if (parts.value.isEmpty()) {
                    item { Text("空。点右上「新增」添加一条元件。", style = MaterialTheme.typography.bodySmall) }
                }
                // PartsListContent returns a function that is applied to this LazyColumn scope, so
                // its items go into the same list as the hint above.
                PartsListContent(
                    parts, editingId, partNumber, categoryIndex, packageText, quantityText, minStockText,
                    shelfLocation, brand, unit, silkText, notes, mode, status, busy, scope, container, lib,
                    selectedTeam, teams,
                ).invoke(this)
            }
        } else {
            // Editor
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A null editingId means a new part; fillEditor sets it to the part id, so the
                // title and the save label both switch on it.
                Text(
                    if (editingId.value == null) "新建元件（对齐 PC 字段）" else "编辑元件",
                    style = MaterialTheme.typography.titleSmall,
                )
                OutlinedTextField(partNumber.value, PartNumberInputHandler(partNumber), label = { Text("型号") }, modifier = Modifier.fillMaxWidth(), singleLine = true)

                Text("分类 *", style = MaterialTheme.typography.labelMedium)
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Each chip stores its position in UserPartCategoryOptions.all, matching how
                    // categoryIndex is read and written elsewhere.
                    UserPartCategoryOptions.all.forEachIndexed { i, cat ->
                        FilterChip(
                            selected = categoryIndex.intValue == i,
                            onClick = { categoryIndex.intValue = i },
                            label = { Text(cat) },
                        )
                    }
                }

                Text("封装", style = MaterialTheme.typography.labelMedium)
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // A chip writes its exact text into packageText and shows as selected only
                    // while the text equals that option, so an edit in the field below deselects
                    // every chip.
                    UserPartPackageOptions.all.forEach { p ->
                        FilterChip(
                            selected = packageText.value == p,
                            onClick = { packageText.value = p },
                            label = { Text(p) },
                        )
                    }
                }
                OutlinedTextField(packageText.value, { packageText.value = it }, label = { Text("封装（可改）") }, modifier = Modifier.fillMaxWidth(), singleLine = true)

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Quantity and safe stock are kept as raw strings here; nothing in this form
                    // checks that they are numbers.
                    OutlinedTextField(quantityText.value, { quantityText.value = it }, label = { Text("数量") }, modifier = Modifier.weight(1f), singleLine = true)
                    OutlinedTextField(minStockText.value, { minStockText.value = it }, label = { Text("安全库存") }, modifier = Modifier.weight(1f), singleLine = true)
                }
                OutlinedTextField(shelfLocation.value, { shelfLocation.value = it }, label = { Text("货架") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                OutlinedTextField(brand.value, { brand.value = it }, label = { Text("品牌（可选）") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                OutlinedTextField(unit.value, { unit.value = it }, label = { Text("单位（个/件/米/套…）") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                OutlinedTextField(
                    silkText.value,
                    { silkText.value = it },
                    label = { Text("丝印（逗号分隔）") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                OutlinedTextField(notes.value, NotesLengthGuard(notes), label = { Text("备注") }, modifier = Modifier.fillMaxWidth())

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The save handler receives every field plus editingId, lib and selectedTeam,
                    // and is disabled while a reload runs.
                    Button(
                        enabled = !busy.value,
                        onClick = PartSaveAction(
                            scope, partNumber, status, quantityText, minStockText, silkText, container, busy,
                            categoryIndex, packageText, shelfLocation, unit, brand, notes, editingId, lib,
                            selectedTeam, mode, teams, parts,
                        ),
                    ) { Text(if (editingId.value == null) "创建" else "保存") }
                    // Cancel leaves the field values in place; they stay until the next
                    // resetEditor or fillEditor call overwrites them.
                    OutlinedButton(
                        onClick = {
                            mode.value = PartsMode.List
                            reload(scope, container, busy, lib, status, teams, parts, selectedTeam)
                        },
                    ) { Text("取消") }
                }
            }
        }
    }

    // 新建公司库
    if (showCreateTeam.value) {
        // The dialog is drawn outside the scaffold content and appears whenever showCreateTeam is
        // true, whatever the mode.
        AlertDialog(
            onDismissRequest = MePartsPageDismissCreateTeam(showCreateTeam),
            title = { Text("新建公司库") },
            text = {
                OutlinedTextField(
                    value = teamNameDraft.value,
                    onValueChange = MePartsPageTeamNameChange(teamNameDraft),
                    label = { Text("名称") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = MePartsPageCreateTeamClick(
                        scope, teamNameDraft, status, container, busy, showCreateTeam, selectedTeam, lib, teams, parts,
                    ),
                ) { Text("创建") }
            },
            dismissButton = { TextButton(onClick = MePartsPageDismissCreateTeam(showCreateTeam)) { Text("取消") } },
        )
    }
}

// Clears the editor; an optional category preselects its chip.
internal fun resetEditor(
    editingId: MutableState<String?>,
    partNumber: MutableState<String>,
    categoryIndex: MutableIntState,
    packageText: MutableState<String>,
    quantityText: MutableState<String>,
    minStockText: MutableState<String>,
    shelfLocation: MutableState<String>,
    brand: MutableState<String>,
    unit: MutableState<String>,
    silkText: MutableState<String>,
    notes: MutableState<String>,
    category: String? = null,
) {
    // Clearing editingId makes the form read as a new part, with the title 新建元件 and the button 创建.
    editingId.value = null
    partNumber.value = ""
    // An unknown or absent category falls back to index 0, so categoryIndex always stays a
    // valid index for the category lookups.
    categoryIndex.intValue = category?.let { c -> UserPartCategoryOptions.all.indexOf(c).takeIf { i -> i >= 0 } } ?: 0
    packageText.value = ""
    // Same defaults as the initial remembered values, quantity 1, safe stock 0 and unit 个.
    quantityText.value = "1"
    minStockText.value = "0"
    shelfLocation.value = ""
    brand.value = ""
    unit.value = "个"
    silkText.value = ""
    notes.value = ""
}

/**
 * Loads one part into the editor fields; editingId takes the part id, so the form then reads as an
 * edit of that part.
 */
internal fun fillEditor(
    editingId: MutableState<String?>,
    partNumber: MutableState<String>,
    categoryIndex: MutableIntState,
    packageText: MutableState<String>,
    quantityText: MutableState<String>,
    minStockText: MutableState<String>,
    shelfLocation: MutableState<String>,
    brand: MutableState<String>,
    unit: MutableState<String>,
    silkText: MutableState<String>,
    notes: MutableState<String>,
    dto: UserPartDto,
) {
    editingId.value = dto.id
    partNumber.value = dto.partNumber.orEmpty()
    // An unknown category gives indexOf -1, which coerceAtLeast turns into 0, the first option.
    categoryIndex.intValue = UserPartCategoryOptions.all.indexOf(dto.category).coerceAtLeast(0)
    // The package field is filled from displayPackage, so the chip row is selected only if that
    // text equals an option exactly.
    packageText.value = dto.displayPackage.orEmpty()
    // Numbers are turned into text for the fields, for example quantity 5 becomes "5".
    quantityText.value = dto.quantity.toString()
    minStockText.value = dto.minStock.toString()
    shelfLocation.value = dto.shelfLocation.orEmpty()
    brand.value = dto.brand.orEmpty()
    // A null or blank unit falls back to 个, the same default as resetEditor.
    unit.value = dto.unit?.ifBlank { "个" } ?: "个"
    // Silk marks are edited as one comma-separated string and split again on save.
    silkText.value = dto.silkMarks.orEmpty().joinToString(",")
    notes.value = dto.notes.orEmpty()
}

/**
 * Loads the library chosen in lib into parts and status, and for the company library also
 * refreshes teams and selectedTeam.
 */
internal fun reload(
    scope: CoroutineScope,
    container: AppContainer,
    busy: MutableState<Boolean>,
    lib: MutableState<PartsLib>,
    status: MutableState<String>,
    teams: MutableState<List<InventoryTeamDto>>,
    parts: MutableState<List<UserPartDto>>,
    selectedTeam: MutableState<InventoryTeamDto?>,
) {
    // Runs on the caller's scope, so it is not bound to the effect that may have started it.
    scope.launch {
        busy.value = true
        // A reply that arrives after the user picked another library or team is dropped, so a
        // slower earlier reload cannot overwrite the list of the current selection.
        val forLib = lib.value
        try {
            if (forLib == PartsLib.Company) {
                // The company library needs two calls in order: the team list first, then the
                // parts of the chosen team.
                val tr = container.api().inventoryTeams()
                if (lib.value != forLib) return@launch
                if (!tr.success) {
                    status.value = tr.message ?: "加载公司库失败"
                    // Both lists are emptied so the screen does not keep showing data from the
                    // previous library.
                    teams.value = emptyList()
                    parts.value = emptyList()
                } else {
                    val teamList = tr.data.orEmpty()
                    teams.value = teamList
                    // Teams are matched by id. A selection that is still in the list keeps its
                    // old object, so the name and member count in the status come from that object.
                    // Otherwise the first team is selected, or null when the list is empty.
                    if (selectedTeam.value == null || teamList.none { it.id == selectedTeam.value!!.id }) {
                        // For example, with the selected id b and fetched ids [a, c], the
                        // selection becomes team a; with no teams it becomes null.
                        selectedTeam.value = teamList.firstOrNull()
                    }
                    val tid = selectedTeam.value?.id
                    // A null or blank team id counts as no team, so no parts call is made.
                    if (tid.isNullOrBlank()) {
                        parts.value = emptyList()
                        status.value = "还没有公司库。可先「新建公司库」。"
                    } else {
                        // Only the first page of up to 200 parts is fetched, so the count in the
                        // company status is at most 200.
                        val pr = container.api().userPartsList(teamId = tid, page = 1, pageSize = 200)
                        // Also dropped if the selected team changed while the parts call was in
                        // flight, not only the library.
                        if (lib.value != forLib || selectedTeam.value?.id != tid) return@launch
                        if (!pr.success) {
                            status.value = pr.message ?: "加载公司元件失败"
                            parts.value = emptyList()
                        } else {
                            val data = pr.data
                            parts.value = data?.parts.orEmpty()
                            val teamLabel = selectedTeam.value?.name.orEmpty()
                            // A missing member count is shown as 0.
                            status.value = "公司库「$teamLabel」· ${parts.value.size} 条 · 成员 ${selectedTeam.value?.memberCount ?: 0}"
                        }
                    }
                }
            } else {
                // No team id is passed here, which is what selects the personal library in this
                // call.
                val pr = container.api().userPartsList(page = 1, pageSize = 200)
                if (lib.value != forLib) return@launch
                if (!pr.success) {
                    status.value = pr.message ?: "加载个人元件库失败"
                    parts.value = emptyList()
                } else {
                    val data = pr.data
                    parts.value = data?.parts.orEmpty()
                    // The total prefers the server's totalCount, so it can be larger than the list
                    // shown; for example, 350 in total with 200 listed shows 350.
                    val total = data?.totalCount ?: parts.value.size
                    status.value = "个人库 · 共 $total 条 · 预警 ${data?.lowStockCount ?: 0}"
                }
            }
        } catch (e: Exception) {
            // A thrown error only sets the status; teams and parts keep their previous values.
            status.value = NetworkFormatter.apiErrorMessage(e)
        } finally {
            // Runs on every path, including the early returns for stale replies, so busy never
            // stays true after this coroutine ends.
            busy.value = false
        }
    }
}
