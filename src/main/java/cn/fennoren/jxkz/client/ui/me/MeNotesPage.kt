/*
 * Shows the signed-in user's note tree and lets them view, create, edit, rename, delete and share
 * notes and create folders, all through `container.api()`. The page switches between a tree list,
 * a read-only view and an editor according to `mode`. Every piece of state is a remembered
 * `MutableState` holder, so the top-level helpers and action objects can write the same values
 * this composable reads. Network calls run in the composition's coroutine scope and raise `busy`
 * while they run, which disables most buttons, and each call reports its outcome in `status`. Note
 * bodies come from the server as HTML and are turned into plain text for viewing and editing
 * through `NoteHtmlCodec`.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.LazyColumn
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.fennoren.jxkz.client.data.AppContainer
import androidx.compose.runtime.MutableState
import cn.fennoren.jxkz.client.data.NoteHtmlCodec
import cn.fennoren.jxkz.client.data.SubmitUserShareRequest
import cn.fennoren.jxkz.client.data.UserNoteDto
import cn.fennoren.jxkz.client.data.UserNoteTreeNodeDto
import cn.fennoren.jxkz.client.data.UserShareOptions
import cn.fennoren.jxkz.client.ui.common.NetworkFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 我的笔记：树浏览、正文查看、新建/编辑/重命名/删除/文件夹/分享。 */
@Composable
fun MeNotesPage(container: AppContainer, onBack: () -> Unit) {
    // Each value is kept both as a holder and as a delegated var. The var is for reads and writes
    // inside this composable, and the holder lets the helpers outside it change the same state.
    // `remember` keeps these values across recompositions only, not after the page leaves
    // composition.
    val nodesState = remember { mutableStateOf<List<UserNoteTreeNodeDto>>(emptyList()) }
    var nodes by nodesState
    val statusState = remember { mutableStateOf("") }
    var status by statusState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val modeState = remember { mutableStateOf(NotesMode.List) }
    var mode by modeState
    val currentState = remember { mutableStateOf<UserNoteDto?>(null) }
    var current by currentState
    val draftTitleState = remember { mutableStateOf("") }
    var draftTitle by draftTitleState
    val draftBodyState = remember { mutableStateOf("") }
    var draftBody by draftBodyState
    val renameOpenState = remember { mutableStateOf(false) }
    var renameOpen by renameOpenState
    val renameTextState = remember { mutableStateOf("") }
    var renameText by renameTextState
    val shareOpenState = remember { mutableStateOf(false) }
    var shareOpen by shareOpenState
    val shareTitleState = remember { mutableStateOf("") }
    var shareTitle by shareTitleState
    val shareSummaryState = remember { mutableStateOf("") }
    var shareSummary by shareSummaryState
    // These are indexes into the `UserShareOptions` category lists, used by the share dialog's
    // chips. They are not reset when the dialog reopens, so the last choice carries over.
    var shareDevice by remember { mutableIntStateOf(0) }
    var shareContent by remember { mutableIntStateOf(0) }
    val newFolderOpenState = remember { mutableStateOf(false) }
    var newFolderOpen by newFolderOpenState
    val newFolderTitleState = remember { mutableStateOf("") }
    var newFolderTitle by newFolderTitleState
    // Coroutines started from this scope are cancelled when the page leaves composition. Their
    // `finally` blocks still run on cancellation, so `busy` is reset.
    val scope = rememberCoroutineScope()

    // Wraps the top-level reload with this page's holders. If `keepMessage` is given, it becomes
    // the status after a successful load in place of the note count.
    fun reload(keepMessage: String? = null) =
        meNotesPageReload(scope, container, busyState, statusState, nodesState, keepMessage)

    // Fetches one note by id and, on success, fills `current` and both drafts and switches to
    // View.
    fun openNote(id: String) = meNotesPageOpenNote(
        scope, container, busyState, statusState, currentState, draftTitleState, draftBodyState, modeState, id,
    )

    // The `Unit` key makes this run once, when the page first enters composition, and not on later
    // recompositions.
    LaunchedEffect(Unit) { reload() }

    MePageScaffold(
        title = "我的笔记",
        onBack = {
            when (mode) {
                // From the list, back leaves the page. From View or Edit it returns to the list,
                // drops the loaded note and reloads the tree, so any change made in the other
                // modes shows up, and the reload replaces the status with its own message.
                NotesMode.List -> onBack()
                else -> {
                    mode = NotesMode.List
                    current = null
                    reload()
                }
            }
        },
    ) {
        // Error styling is chosen by searching the status text for two words, so any message
        // containing either word, including one sent by the server, is shown as an error.
        MeStatusLine(
            status,
            isError = status.contains("失败") || status.contains("错误"),
        )

        // Only one of the three bodies is composed at a time. Leaving a mode drops its remembered
        // scroll states.
        when (mode) {
            NotesMode.List -> {
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Starts the editor with an empty title and body and no loaded note in
                    // `current`, and clears the status line.
                    Button(
                        onClick = {
                            current = null
                            draftTitle = ""
                            draftBody = ""
                            mode = NotesMode.Edit
                            status = ""
                        },
                        enabled = !busy,
                    ) { Text("新建笔记") }
                    // The folder name is cleared each time the dialog is opened, so text typed
                    // before a dismissal is not kept.
                    OutlinedButton(
                        onClick = {
                            newFolderTitle = ""
                            newFolderOpen = true
                        },
                        enabled = !busy,
                    ) { Text("新建文件夹") }
                    // This is handed the same holders as `reload`, but no message to keep.
                    TextButton(
                        onClick = MeNotesPageReloadAction(scope, container, busyState, statusState, nodesState),
                        enabled = !busy,
                    ) { Text("刷新") }
                }

                LazyColumn(
                    Modifier.fillMaxSize().padding(top = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // The rows come out depth-first, so a folder's children follow it directly.
                    // For example, folder A holding note B, followed by note C, gives (0,A),
                    // (1,B), (0,C). The tree is flattened again on every recomposition of this
                    // content.
                    for ((index, row) in flatten(nodes).withIndex()) {
                        val (level, node) = row
                        // LazyColumn keys must be unique or it throws at runtime. The key
                        // therefore combines id, node type and depth. A node without an id is
                        // keyed by its row index instead.
                        item(key = if (node.id != null) ("" + node.id + ":" + node.type + ":" + level) else index) {
                            // Note rows get a card with actions. Any other node is drawn as a
                            // plain folder heading with no actions.
                            if (node.isNote) {
                                // The indent is 14 dp per depth level, so a note two folders deep
                                // starts 28 dp in.
                                Card(
                                    modifier = Modifier
                                        .padding(vertical = 3.dp)
                                        .padding(start = (level * 14).dp)
                                        .fillMaxWidth(),
                                ) {
                                    Column(Modifier.padding(10.dp)) {
                                        // A null or blank title is shown as a placeholder.
                                        Text(
                                            node.title.orEmpty().ifBlank { "（无标题）" },
                                            style = MaterialTheme.typography.titleSmall,
                                            maxLines = 2,
                                        )
                                        // A missing version is shown as V0. Only the first 16
                                        // characters of the formatted local time are kept.
                                        Text(
                                            "版本 V" +
                                                (node.version ?: 0) +
                                                " · 更新 " +
                                                NetworkFormatter.utcToLocal(node.updatedAtUtc)
                                                    .take(16),
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            style = MaterialTheme.typography.labelSmall,
                                        )
                                        Row(
                                            Modifier.fillMaxWidth().padding(top = 8.dp),
                                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                                        ) {
                                            // Goes through `openNote`, so the note ends up in View
                                            // mode.
                                            OutlinedButton(
                                                onClick = { openNote(node.id!!) },
                                                enabled = !busy,
                                            ) { Text("查看") }
                                            // Fetches the note the same way `openNote` does but
                                            // goes straight to Edit. On success it leaves the
                                            // status line unchanged rather than showing the title.
                                            TextButton(
                                                onClick = {
                                                    scope.launch {
                                                        busy = true
                                                        try {
                                                            val one = container.api().getUserNote(node.id!!)
                                                            if (one.success && one.data != null) {
                                                                val note = one.data!!
                                                                current = note
                                                                draftTitle = note.title.orEmpty()
                                                                draftBody =
                                                                    NoteHtmlCodec.htmlToPlain(note.contentHtml)
                                                                mode = NotesMode.Edit
                                                            } else {
                                                                status = one.message ?: "拉取正文失败"
                                                            }
                                                        } catch (ex: Exception) {
                                                            status = NetworkFormatter.apiErrorMessage(ex)
                                                        } finally {
                                                            busy = false
                                                        }
                                                    }
                                                },
                                                enabled = !busy,
                                            ) { Text("编辑") }
                                            // Deletes at once, with no confirmation step.
                                            OutlinedButton(
                                                onClick = {
                                                    scope.launch {
                                                        busy = true
                                                        try {
                                                            val resp = container.api().deleteUserNote(node.id!!)
                                                            // The success text set here is replaced by the
                                                            // reload below, which is given the same message to
                                                            // keep.
                                                            status = if (resp.success) "已删除" else (resp.message ?: "删除失败")
                                                            if (resp.success) {
                                                                // The loaded note is dropped only if it is the one
                                                                // just deleted.
                                                                if (current?.id == node.id) current = null
                                                                // Because of the keep message, the list refreshes
                                                                // without the status switching back to the note
                                                                // count.
                                                                reload("已删除")
                                                            }
                                                        } catch (ex: Exception) {
                                                            status = NetworkFormatter.apiErrorMessage(ex)
                                                        } finally {
                                                            busy = false
                                                        }
                                                    }
                                                },
                                                enabled = !busy,
                                            ) { Text("删除") }
                                        }
                                    }
                                }
                            } else {
                                // A folder row is just its title behind an arrow, indented like
                                // notes. It has no click handling.
                                Text(
                                    text = "▸ " + node.title.orEmpty().ifBlank { "（无标题）" },
                                    style = MaterialTheme.typography.titleSmall,
                                    color = MaterialTheme.colorScheme.primary,
                                    modifier = Modifier
                                        .padding(vertical = 4.dp)
                                        .padding(start = (level * 14).dp),
                                )
                            }
                        }
                    }
                }
            }

            // This body reads `current` for the title and version, but reads the text from
            // `draftBody`, which `openNote` filled with the plain-text conversion.
            NotesMode.View -> {
                val n = current
                Text(
                    n?.title.orEmpty(),
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(
                    "版本 V" +
                        (n?.version ?: 0) +
                        " · 更新 " +
                        NetworkFormatter.utcToLocal(n?.updatedAtUtc).take(16),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
                // `weight(1f)` lets the body take the height left over in the scaffold's column.
                // The text scrolls on its own, so the buttons below stay in view.
                Text(
                    draftBody.ifBlank { "（空正文）" },
                    Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(vertical = 12.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Returns to the list without a reload and without clearing `current`, unlike
                    // the top back action.
                    Button(
                        onClick = {
                            mode = NotesMode.List
                            status = ""
                        },
                        enabled = !busy,
                    ) { Text("返回列表") }
                    // Only the mode and status holders are passed. The drafts already hold the
                    // loaded note's title and plain text.
                    OutlinedButton(
                        onClick = MeNotesEditAction(modeState, statusState),
                        enabled = !busy,
                    ) { Text("编辑") }
                    // These actions receive `n` as read in this composition, not the holder, so
                    // they act on the note that was shown when the buttons were composed.
                    OutlinedButton(
                        onClick = MeNotesRenameAction(n, renameTextState, renameOpenState),
                        enabled = !busy,
                    ) { Text("重命名") }
                    OutlinedButton(
                        onClick = MeNotesShareAction(n, shareTitleState, draftBodyState, shareSummaryState, shareOpenState),
                        enabled = !busy,
                    ) { Text("分享") }
                    OutlinedButton(
                        onClick = MeNotesCancelShareAction(n, scope, container, busyState, statusState),
                        enabled = !busy,
                    ) { Text("取消分享") }
                    // Fetches the note again only to report the server's current version number in
                    // the status line.
                    OutlinedButton(
                        onClick = {
                            scope.launch {
                                busy = true
                                try {
                                    // If n is null the !! throws inside the try, and the
                                    // catch turns it into the status text. Only the status changes
                                    // here; current, the drafts and the shown version stay as they
                                    // were.
                                    val one = container.api().getUserNote(n?.id!!)
                                    // A success with no data is reported as V0.
                                    status = if (one.success) {
                                        "最新版本 V" + (one.data?.version ?: 0)
                                    } else {
                                        one.message ?: "检查失败"
                                    }
                                } catch (ex: Exception) {
                                    status = NetworkFormatter.apiErrorMessage(ex)
                                } finally {
                                    busy = false
                                }
                            }
                        },
                        enabled = !busy,
                    ) { Text("检查版本") }
                    // Unlike the list's delete, this action is also given the mode and
                    // current-note holders.
                    TextButton(
                        onClick = MeNotesDeleteAction(
                            n, scope, container, busyState, modeState, currentState, statusState, nodesState,
                        ),
                        enabled = !busy,
                    ) { Text("删除") }
                }
            }

            // The same editor serves new notes and edits of a loaded note. What is saved depends
            // on `currentState`, which `SaveNoteAction` receives.
            NotesMode.Edit -> {
                OutlinedTextField(
                    value = draftTitle,
                    onValueChange = DraftTitleChange(draftTitleState),
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("标题") },
                    singleLine = true,
                )
                // The body field is multi-line and takes the remaining height. Its text is the
                // plain form, not HTML.
                OutlinedTextField(
                    value = draftBody,
                    onValueChange = DraftBodyChange(draftBodyState),
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    label = { Text("正文（纯文本；与 PC 共用同一站点笔记接口）") },
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // `SaveNoteAction` receives every holder it may update, including the tree,
                    // mode and current note.
                    Button(
                        onClick = SaveNoteAction(
                            scope, draftTitleState, statusState, container, busyState,
                            draftBodyState, currentState, modeState, nodesState,
                        ),
                        enabled = !busy,
                    ) { Text("保存") }
                    // This button is not disabled while busy.
                    OutlinedButton(
                        onClick = CancelEditAction(currentState, modeState, draftTitleState, draftBodyState),
                    ) { Text("取消") }
                }
            }
        }
    }

    // The dialog acts on current, so it is only reachable with a loaded note from View. The name
    // is trimmed, and an empty one is refused before any request.
    if (renameOpen) {
        // Tapping outside the dialog and pressing cancel use the same close action, and neither
        // changes the typed name.
        AlertDialog(
            onDismissRequest = CloseRenameAction(renameOpenState),
            confirmButton = {
                TextButton(
                    onClick = RenameConfirmAction(
                        scope, currentState, renameTextState, statusState, container, busyState,
                        renameOpenState, draftTitleState, draftBodyState, modeState,
                    ),
                ) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = CloseRenameAction(renameOpenState)) { Text("取消") } },
            title = { Text("重命名") },
            text = {
                OutlinedTextField(
                    value = renameText,
                    onValueChange = RenameTextChangeAction(renameTextState),
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("新名称") },
                    singleLine = true,
                )
            },
        )
    }

    // The folder name is trimmed, and an empty one is refused before any request. The dialog closes
    // only on success.
    if (newFolderOpen) {
        // Tapping outside and pressing cancel both only hide the dialog. The typed name is cleared
        // the next time the dialog is opened from the list.
        AlertDialog(
            onDismissRequest = { newFolderOpen = false },
            confirmButton = {
                TextButton(
                    onClick = CreateFolderAction(
                        scope, newFolderTitleState, statusState, container, busyState, newFolderOpenState, nodesState,
                    ),
                ) { Text("创建") }
            },
            dismissButton = { TextButton(onClick = { newFolderOpen = false }) { Text("取消") } },
            title = { Text("新建文件夹") },
            text = {
                OutlinedTextField(
                    value = newFolderTitle,
                    onValueChange = { newFolderTitle = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("文件夹名称") },
                    singleLine = true,
                )
            },
        )
    }

    // `MeNotesShareAction` is given the share title, body draft and summary holders before this
    // dialog opens. This dialog then reads those fields and the two category indexes.
    if (shareOpen) {
        AlertDialog(
            onDismissRequest = { shareOpen = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        val note = current
                        if (note == null) {
                            // With no loaded note there is nothing to share, so the dialog just
                            // closes.
                            shareOpen = false
                            return@TextButton
                        }
                        scope.launch {
                            // The title is trimmed first, and an empty one stops here before
                            // `busy` is raised. The dialog stays open so the user can type a
                            // title.
                            val titleNow = shareTitle.trim()
                            if (titleNow.isEmpty()) {
                                status = "请输入分享标题"
                                return@launch
                            }
                            busy = true
                            try {
                                // The category is picked with `getOrElse`, so an index past the
                                // end of the list falls back to the first entry. For example,
                                // index 5 with three categories submits entry 0. If a list is
                                // empty, indexing it throws inside the try, and the error becomes
                                // the status text.
                                val deviceCats = UserShareOptions.deviceCategories
                                val contentCats = UserShareOptions.contentCategories
                                // The shared content is draftBody, turned into HTML as a save does.
                                val resp = container.api().submitUserShare(
                                    SubmitUserShareRequest(
                                        sourceNoteId = note.id!!,
                                        shareTitle = titleNow,
                                        summary = shareSummary.trim(),
                                        contentHtml = NoteHtmlCodec.plainToHtml(draftBody),
                                        deviceCategory = deviceCats.getOrElse(shareDevice) { deviceCats[0] },
                                        contentCategory = contentCats.getOrElse(shareContent) {
                                            contentCats[0]
                                        },
                                    ),
                                )
                                // A failed submission leaves the dialog open with its fields
                                // intact so it can be sent again. Only a success closes it.
                                status = if (resp.success) "已提交分享审核" else (resp.message ?: "分享失败")
                                if (resp.success) shareOpen = false
                            } catch (ex: Exception) {
                                status = NetworkFormatter.apiErrorMessage(ex)
                            } finally {
                                busy = false
                            }
                        }
                    },
                ) { Text("提交审核") }
            },
            dismissButton = { TextButton(onClick = { shareOpen = false }) { Text("取消") } },
            title = { Text("分享到社区") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // This is a fixed hint line above the inputs.
                    Text(
                        "将当前笔记提交社区审核（对齐 PC「分享」）。",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    OutlinedTextField(
                        value = shareTitle,
                        onValueChange = { shareTitle = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { Text("标题") },
                    )
                    // The summary is optional and is sent trimmed, even when empty.
                    OutlinedTextField(
                        value = shareSummary,
                        onValueChange = { shareSummary = it },
                        modifier = Modifier.fillMaxWidth().height(90.dp),
                        label = { Text("摘要（可选）") },
                    )
                    // The device chips are single-select. Tapping one stores its index, and the
                    // chip whose index matches `shareDevice` is shown as selected.
                    Text("设备", style = MaterialTheme.typography.labelSmall)
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Chips are built from the same list the submit step indexes into, so each
                        // chip index maps to the category at that position.
                        UserShareOptions.deviceCategories.forEachIndexed { i, name ->
                            FilterChip(
                                selected = shareDevice == i,
                                onClick = { shareDevice = i },
                                label = { Text(name) },
                            )
                        }
                    }
                    // The content chips work the same way as the device chips, using
                    // `shareContent`.
                    Text("内容", style = MaterialTheme.typography.labelSmall)
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        UserShareOptions.contentCategories.forEachIndexed { i, name ->
                            FilterChip(
                                selected = shareContent == i,
                                onClick = { shareContent = i },
                                label = { Text(name) },
                            )
                        }
                    }
                }
            },
        )
    }
}

// Depth-first flattening of the tree into (depth, node) pairs.
internal fun flatten(
    list: List<UserNoteTreeNodeDto>,
    depth: Int = 0,
): List<Pair<Int, UserNoteTreeNodeDto>> {
    // Builds the list in pre-order: a node is added before all of its descendants. Null children
    // count as an empty list, and depth grows by one per level of recursion.
    val out = ArrayList<Pair<Int, UserNoteTreeNodeDto>>()
    for (n in list) {
        out.add(depth to n)
        out.addAll(flatten(n.children ?: emptyList(), depth + 1))
    }
    return out
}

// Reloads the note tree; keepMessage replaces the default count message.
internal fun meNotesPageReload(
    scope: CoroutineScope,
    container: AppContainer,
    busy: MutableState<Boolean>,
    status: MutableState<String>,
    nodes: MutableState<List<UserNoteTreeNodeDto>>,
    keepMessage: String? = null,
) {
    // Sets the busy flag for the whole request. On failure or an exception it writes the status
    // from the server message or the formatted error.
    scope.launch {
        busy.value = true
        try {
            // A successful response with no data is treated as an empty tree.
            val tree = container.api().userNoteTree()
            if (tree.success) {
                nodes.value = tree.data ?: emptyList()
                // Only notes at any depth are counted, not folders. For example, a folder holding
                // two notes plus one top-level note gives "笔记 3 篇".
                val noteCount = flatten(nodes.value).count { it.second.isNote }
                // A keep message takes priority even when the tree is empty.
                status.value = keepMessage ?: if (noteCount == 0) {
                    "暂无笔记，可新建笔记或文件夹。"
                } else {
                    "笔记 $noteCount 篇"
                }
            } else {
                status.value = tree.message ?: "加载笔记失败"
                // A failed response clears the list, but an exception leaves the previous tree on
                // screen.
                nodes.value = emptyList()
            }
        } catch (ex: Exception) {
            status.value = NetworkFormatter.apiErrorMessage(ex)
        } finally {
            busy.value = false
        }
    }
}

// Loads a single note and switches to view mode.
internal fun meNotesPageOpenNote(
    scope: CoroutineScope,
    container: AppContainer,
    busy: MutableState<Boolean>,
    status: MutableState<String>,
    current: MutableState<UserNoteDto?>,
    draftTitle: MutableState<String>,
    draftBody: MutableState<String>,
    mode: MutableState<NotesMode>,
    id: String,
) {
    // Success needs both the success flag and a data payload. A success with no data is handled as
    // a failure, and the server message or a default text is shown.
    scope.launch {
        busy.value = true
        try {
            val one = container.api().getUserNote(id)
            if (one.success && one.data != null) {
                val note = one.data!!
                current.value = note
                draftTitle.value = note.title.orEmpty()
                // The converted text goes into `draftBody`, which the View body reads and the
                // editor later starts from.
                draftBody.value = NoteHtmlCodec.htmlToPlain(note.contentHtml)
                // The mode switches only after `current` and both drafts are filled, so View never
                // composes without a loaded note.
                mode.value = NotesMode.View
                status.value = "查看：" + note.title.orEmpty()
            } else {
                status.value = one.message ?: "打开失败"
            }
        } catch (ex: Exception) {
            status.value = NetworkFormatter.apiErrorMessage(ex)
        } finally {
            busy.value = false
        }
    }
}
