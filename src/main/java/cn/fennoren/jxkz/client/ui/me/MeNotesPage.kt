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
import cn.fennoren.jxkz.client.data.CommunityNoteShareSubmitDto
import cn.fennoren.jxkz.client.data.NoteHtmlCodec
import cn.fennoren.jxkz.client.data.UserNoteCreateDto
import cn.fennoren.jxkz.client.data.UserNoteDto
import cn.fennoren.jxkz.client.data.UserNoteFolderCreateDto
import cn.fennoren.jxkz.client.data.UserNoteNodeRenameDto
import cn.fennoren.jxkz.client.data.UserNoteTreeNodeDto
import cn.fennoren.jxkz.client.data.UserNoteUpdateDto
import cn.fennoren.jxkz.client.data.UserShareOptions
import cn.fennoren.jxkz.client.ui.common.NetworkFormatter
import kotlinx.coroutines.launch

/** 我的笔记：树浏览、正文查看、新建/编辑/重命名/删除/文件夹/分享。 */
@Composable
fun MeNotesPage(container: AppContainer, onBack: () -> Unit) {
    // current == null means Edit mode creates a new note on save; otherwise it updates current.
    // The rename and share dialogs do nothing without a current note.
    var nodes by remember { mutableStateOf<List<UserNoteTreeNodeDto>>(emptyList()) }
    var status by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var mode by remember { mutableStateOf(NotesMode.List) }
    var current by remember { mutableStateOf<UserNoteDto?>(null) }
    var draftTitle by remember { mutableStateOf("") }
    var draftBody by remember { mutableStateOf("") }
    var renameOpen by remember { mutableStateOf(false) }
    var renameText by remember { mutableStateOf("") }
    var shareOpen by remember { mutableStateOf(false) }
    var shareTitle by remember { mutableStateOf("") }
    var shareSummary by remember { mutableStateOf("") }
    // The category indices persist across dialog openings for as long as the page stays composed.
    // They start at the first entry.
    var shareDevice by remember { mutableIntStateOf(0) }
    var shareContent by remember { mutableIntStateOf(0) }
    var newFolderOpen by remember { mutableStateOf(false) }
    var newFolderTitle by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // Depth-first flattening of the tree into (depth, node) pairs.
    fun flatten(
        list: List<UserNoteTreeNodeDto>,
        depth: Int = 0,
    ): List<Pair<Int, UserNoteTreeNodeDto>> {
        // This is a pre-order walk, so each folder comes before its contents and the list order
        // matches the tree. Null children are treated as an empty list. For example, a folder with
        // two notes yields (0, folder), (1, note), (1, note).
        val out = ArrayList<Pair<Int, UserNoteTreeNodeDto>>()
        for (n in list) {
            out.add(depth to n)
            out.addAll(flatten(n.children ?: emptyList(), depth + 1))
        }
        return out
    }

    // Reloads the note tree; keepMessage replaces the default count message.
    fun reload(keepMessage: String? = null) {
        // The reload runs in its own coroutine, and callers do not wait for it. When called from
        // inside another coroutine, that caller's finally can clear busy while this load is still
        // running.
        scope.launch {
            busy = true
            try {
                val tree = container.api().userNoteTree()
                if (tree.success) {
                    nodes = tree.data ?: emptyList()
                    val noteCount = flatten(nodes).count { it.second.isNote }
                    // keepMessage wins only when the load succeeds. On failure the server message
                    // or the default failure text replaces it.
                    status = keepMessage ?: if (noteCount == 0) {
                        "暂无笔记，可新建笔记或文件夹。"
                    } else {
                        "笔记 $noteCount 篇"
                    }
                } else {
                    // A failed response empties the list. An exception, by contrast, leaves the
                    // previous nodes shown.
                    status = tree.message ?: "加载笔记失败"
                    nodes = emptyList()
                }
            } catch (ex: Exception) {
                status = NetworkFormatter.apiErrorMessage(ex)
            } finally {
                busy = false
            }
        }
    }

    // Loads a single note and switches to view mode.
    fun openNote(id: String) {
        scope.launch {
            busy = true
            try {
                val one = container.api().getUserNote(id)
                // A success flag with no data is treated like a failure. The server message is
                // shown, or "打开失败" if there is none.
                if (one.success && one.data != null) {
                    val note = one.data!!
                    current = note
                    draftTitle = note.title.orEmpty()
                    // draftBody holds the plain-text form. View mode displays draftBody, not the
                    // stored HTML.
                    draftBody = NoteHtmlCodec.htmlToPlain(note.contentHtml)
                    mode = NotesMode.View
                    status = "查看：" + note.title.orEmpty()
                } else {
                    status = one.message ?: "打开失败"
                }
            } catch (ex: Exception) {
                status = NetworkFormatter.apiErrorMessage(ex)
            } finally {
                busy = false
            }
        }
    }

    // Unit as the key makes this run once, on first composition only.
    LaunchedEffect(Unit) { reload() }

    MePageScaffold(
        title = "我的笔记",
        onBack = {
            when (mode) {
                NotesMode.List -> onBack()
                else -> {
                    mode = NotesMode.List
                    current = null
                    reload()
                }
            }
        },
    ) {
        // Error styling is inferred from the text itself. Only messages containing 失败 or 错误 are
        // styled as errors, so a server message without those words shows as normal.
        MeStatusLine(
            status,
            isError = status.contains("失败") || status.contains("错误"),
        )

        when (mode) {
            NotesMode.List -> {
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Clearing current is what makes the next save a create rather than an update.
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
                    OutlinedButton(
                        onClick = {
                            newFolderTitle = ""
                            newFolderOpen = true
                        },
                        enabled = !busy,
                    ) { Text("新建文件夹") }
                    TextButton(
                        onClick = { reload() },
                        enabled = !busy,
                    ) { Text("刷新") }
                }

                LazyColumn(
                    Modifier.fillMaxSize().padding(top = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    for ((level, node) in flatten(nodes)) {
                        // LazyColumn keys must be unique or it throws at runtime. The key
                        // therefore combines id, node type and depth. A null id becomes the text
                        // "null".
                        item(key = ("" + node.id + ":" + node.nodeType + ":" + level)) {
                            if (node.isNote) {
                                // Each depth level indents by 14dp; for example, depth 2 gives
                                // 28dp. Folders use the same step.
                                Card(
                                    modifier = Modifier
                                        .padding(vertical = 3.dp)
                                        .padding(start = (level * 14).dp)
                                        .fillMaxWidth(),
                                ) {
                                    Column(Modifier.padding(10.dp)) {
                                        Text(
                                            node.title.orEmpty().ifBlank { "（无标题）" },
                                            style = MaterialTheme.typography.titleSmall,
                                            maxLines = 2,
                                        )
                                        // A missing version shows as V0. Only the first 16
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
                                            // A note node without an id throws here, outside any
                                            // catch.
                                            OutlinedButton(
                                                onClick = { openNote(node.id!!) },
                                                enabled = !busy,
                                            ) { Text("查看") }
                                            // This loads the same way as openNote but switches to
                                            // Edit, and it leaves the status unchanged on success.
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
                                            OutlinedButton(
                                                onClick = {
                                                    scope.launch {
                                                        busy = true
                                                        try {
                                                            val resp = container.api().deleteUserNote(node.id!!)
                                                            status = if (resp.success) "已删除" else (resp.message ?: "删除失败")
                                                            if (resp.success) {
                                                                // current is cleared when the deleted note is the
                                                                // loaded one, so a later save cannot target the
                                                                // removed id.
                                                                if (current?.id == node.id) current = null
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
                // weight needs the column scope of the scaffold content. The body takes the
                // remaining height and scrolls on its own, so the buttons below stay visible.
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
                    // current is kept when returning to the list. The list's new-note button is
                    // what clears it.
                    Button(
                        onClick = {
                            mode = NotesMode.List
                            status = ""
                        },
                        enabled = !busy,
                    ) { Text("返回列表") }
                    OutlinedButton(
                        onClick = {
                            val targetNote = n
                            if (targetNote != null) {
                                renameText = targetNote.title.orEmpty()
                                renameOpen = true
                            }
                        },
                        enabled = !busy,
                    ) { Text("重命名") }
                    OutlinedButton(
                        onClick = {
                            val targetNote = n
                            if (targetNote != null) {
                                shareTitle = targetNote.title.orEmpty()
                                // The summary is prefilled with the first 180 characters of the
                                // plain body, and the user can still edit it.
                                shareSummary = draftBody.take(180)
                                shareOpen = true
                            }
                        },
                        enabled = !busy,
                    ) { Text("分享") }
                    OutlinedButton(
                        onClick = {
                            val targetNote = n
                            scope.launch {
                                busy = true
                                try {
                                    // If targetNote is null the !! throws inside the try, and the
                                    // catch turns it into the status text. Only the status changes
                                    // here; current, the drafts and the shown version stay as they
                                    // were.
                                    val one = container.api().getUserNote(targetNote?.id!!)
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
                    TextButton(
                        onClick = {
                            val targetNote = n
                            scope.launch {
                                busy = true
                                try {
                                    // A null targetNote throws inside the try and ends up as the
                                    // status text. On success the page returns to the list, and
                                    // the refresh keeps "已删除" as its message.
                                    val resp = container.api().deleteUserNote(targetNote?.id!!)
                                    status = if (resp.success) "已删除" else (resp.message ?: "删除失败")
                                    if (resp.success) {
                                        current = null
                                        mode = NotesMode.List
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

            NotesMode.Edit -> {
                OutlinedTextField(
                    value = draftTitle,
                    onValueChange = { draftTitle = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("标题") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = draftBody,
                    onValueChange = { draftBody = it },
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    label = { Text("正文（纯文本；与 PC 共用同一站点笔记接口）") },
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Button(
                        onClick = {
                            scope.launch {
                                // The title is trimmed and must not be empty; the body is sent
                                // untrimmed. The empty-title check returns before busy is set, so
                                // the buttons stay enabled.
                                val t = draftTitle.trim()
                                if (t.isEmpty()) {
                                    status = "请填写标题"
                                    return@launch
                                }
                                busy = true
                                try {
                                    // The body is edited as plain text and escaped into an HTML
                                    // block on save. Any markup the stored note had is replaced,
                                    // because the draft came from htmlToPlain when the note was
                                    // loaded.
                                    val plain = NoteHtmlCodec.escapePlainTextForHtmlBlock(draftBody)
                                    val html = plain
                                    val ex = current
                                    var saved: UserNoteDto?
                                    if (ex != null) {
                                        // The version loaded into current is sent as baseVersion.
                                        // A missing version or id throws here; the catch below
                                        // turns it into the status message.
                                        val exv = ex.version!!
                                        val resp = container.api().updateUserNote(
                                            ex.id!!,
                                            UserNoteUpdateDto(
                                                title = t,
                                                contentHtml = html,
                                                baseVersion = exv,
                                                isPublic = false,
                                            ),
                                        )
                                        // resp.success is not checked. The outcome is judged only
                                        // by whether the returned note has an id, so a server
                                        // message is not shown on failure.
                                        saved = resp.data
                                    } else {
                                        val resp = container.api().createUserNote(
                                            UserNoteCreateDto(
                                                title = t,
                                                contentHtml = html,
                                                isPublic = false,
                                            ),
                                        )
                                        saved = resp.data
                                    }
                                    // On failure the page stays in Edit with the drafts intact, so
                                    // the user can retry. The finally block still clears busy
                                    // after this return.
                                    if (saved?.id == null) {
                                        status = "保存失败"
                                        return@launch
                                    }
                                    // current takes the saved note, so the next update sends the
                                    // new version as its base rather than the one first loaded.
                                    current = saved
                                    draftTitle = saved.title.orEmpty()
                                    draftBody = NoteHtmlCodec.htmlToPlain(saved.contentHtml)
                                    mode = NotesMode.View
                                    status = "已保存"
                                    // Passing the message keeps "已保存" after the refresh instead of
                                    // the note count. The refresh runs in its own coroutine and is
                                    // not awaited.
                                    reload("已保存")
                                } catch (ex: Exception) {
                                    status = NetworkFormatter.apiErrorMessage(ex)
                                } finally {
                                    busy = false
                                }
                            }
                        },
                        enabled = !busy,
                    ) { Text("保存") }
                    // The drafts are restored from current so discarded edits do not show in View.
                    // With no current note the page goes back to the list. This button is not
                    // disabled while busy.
                    OutlinedButton(
                        onClick = {
                            val n = current
                            if (n != null) {
                                draftTitle = n.title.orEmpty()
                                draftBody = NoteHtmlCodec.htmlToPlain(n.contentHtml)
                            }
                            mode = if (n != null) {
                                NotesMode.View
                            } else {
                                NotesMode.List
                            }
                        },
                    ) { Text("取消") }
                }
            }

            else -> {}
        }
    }

    // The dialog acts on current, so it is only reachable with a loaded note from View. The name
    // is trimmed but not checked for being empty.
    if (renameOpen) {
        AlertDialog(
            onDismissRequest = { renameOpen = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        val n0 = current
                        if (n0 == null) {
                            renameOpen = false
                            return@TextButton
                        }
                        val v2 = renameText
                        scope.launch {
                            busy = true
                            try {
                                val resp = container.api()
                                    .renameUserNoteTreeNode(n0.id!!, UserNoteNodeRenameDto(v2.trim()))
                                status = if (resp.success) "已重命名" else (resp.message ?: "重命名失败")
                                if (resp.success) {
                                    // openNote refetches the note after the rename. The dialog
                                    // closes only on success; on failure it stays open with the
                                    // typed text so the user can retry.
                                    if (mode == NotesMode.View) draftTitle = v2.trim()
                                    openNote(n0.id!!)
                                    renameOpen = false
                                }
                            } catch (ex: Exception) {
                                status = NetworkFormatter.apiErrorMessage(ex)
                            } finally {
                                busy = false
                            }
                        }
                    },
                ) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { renameOpen = false }) { Text("取消") } },
            title = { Text("重命名") },
            text = {
                OutlinedTextField(
                    value = renameText,
                    onValueChange = { renameText = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("新名称") },
                    singleLine = true,
                )
            },
        )
    }

    // The folder name is sent as typed, without trimming or an empty check. The dialog closes only
    // on success.
    if (newFolderOpen) {
        AlertDialog(
            onDismissRequest = { newFolderOpen = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        val v = newFolderTitle
                        scope.launch {
                            busy = true
                            try {
                                val resp = container.api()
                                    .createUserNoteFolder(UserNoteFolderCreateDto(v))
                                status = if (resp.success) "已创建文件夹" else (resp.message ?: "创建失败")
                                if (resp.success) {
                                    reload("已创建文件夹")
                                    newFolderOpen = false
                                }
                            } catch (ex: Exception) {
                                status = NetworkFormatter.apiErrorMessage(ex)
                            } finally {
                                busy = false
                            }
                        }
                    },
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

    if (shareOpen) {
        AlertDialog(
            onDismissRequest = { shareOpen = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        val n0 = current
                        if (n0 == null) {
                            shareOpen = false
                            return@TextButton
                        }
                        scope.launch {
                            // The empty-title check leaves the dialog open and does not touch
                            // busy.
                            val titleNow = shareTitle.trim()
                            if (titleNow.isEmpty()) {
                                status = "请输入分享标题"
                                return@launch
                            }
                            busy = true
                            try {
                                // An index outside a list falls back to its first entry. An empty
                                // category list would throw at that fallback, which the catch
                                // reports as status.
                                val deviceCats = UserShareOptions.deviceCategories
                                val contentCats = UserShareOptions.contentCategories
                                // The shared content is draftBody, the plain-text form, and a
                                // blank body or summary is sent as null.
                                val resp = container.api().submitCommunityNoteShare(
                                    n0.id!!,
                                    CommunityNoteShareSubmitDto(
                                        title = titleNow,
                                        summary = shareSummary.trim().ifBlank { null },
                                        contentHtml = draftBody.ifBlank { null },
                                        deviceCategory = deviceCats.getOrElse(shareDevice) { deviceCats[0] },
                                        contentCategory = contentCats.getOrElse(shareContent) {
                                            contentCats[0]
                                        },
                                    ),
                                )
                                status = if (resp.success) "已提交分享审核" else (resp.message ?: "分享失败")
                                // The dialog stays open on failure so the inputs are kept for a
                                // retry.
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
                    OutlinedTextField(
                        value = shareSummary,
                        onValueChange = { shareSummary = it },
                        modifier = Modifier.fillMaxWidth().height(90.dp),
                        label = { Text("摘要（可选）") },
                    )
                    Text("设备", style = MaterialTheme.typography.labelSmall)
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The chip index is the same index used to pick the category when the
                        // share is submitted, so chip order must match the list order.
                        UserShareOptions.deviceCategories.forEachIndexed { i, name ->
                            FilterChip(
                                selected = shareDevice == i,
                                onClick = { shareDevice = i },
                                label = { Text(name) },
                            )
                        }
                    }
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
