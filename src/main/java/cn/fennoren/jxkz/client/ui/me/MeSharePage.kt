/*
 * Renders a three-tab learning-center screen: it browses public posts, lists the user's own posts,
 * and composes posts that can be saved as drafts and sent for review. Page state lives in
 * remembered MutableState holders, and the holders themselves are handed to the top-level loaders
 * and actions so their coroutines, launched in the page's scope, can write results back. A tab
 * change restarts a LaunchedEffect that clears any open post and reloads that tab's list. Tapping
 * a list row fetches the post into detail, which takes over the content area until Back clears it.
 * Each network call written here sets busy while it runs, the chips, fields, buttons and rows are
 * disabled while busy is true, and outcomes end up as text in the shared status line.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.CreateLearningCenterPostRequest
import cn.fennoren.jxkz.client.data.LearningCenterOptions
import cn.fennoren.jxkz.client.data.LearningCenterPostDetailDto
import cn.fennoren.jxkz.client.data.LearningCenterPostListItemDto
import cn.fennoren.jxkz.client.data.NoteHtmlCodec
import cn.fennoren.jxkz.client.ui.common.NetworkFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Hosts the whole screen. onBack is called only when no post is open; otherwise Back just closes
 * the post. Every request goes through container.api().
 */
@Composable
fun MeSharePage(container: AppContainer, onBack: () -> Unit) {
    // Each piece of shared state is created as a holder and also read through a delegated var. The
    // var serves reads and writes inside this composable, while the holder is passed to the
    // top-level functions so their coroutines update the same state.
    val tabState = remember { mutableStateOf(LearnTab.Browse) }
    var tab by tabState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val statusState = remember { mutableStateOf("") }
    var status by statusState

    val postsState = remember { mutableStateOf<List<LearningCenterPostListItemDto>>(emptyList()) }
    var posts by postsState
    val browseKeywordState = remember { mutableStateOf("") }
    var browseKeyword by browseKeywordState
    val browseCategoryState = remember { mutableStateOf<String?>(null) }
    var browseCategory by browseCategoryState

    // The post being viewed. When it is non-null it replaces the tab content. It has no separate
    // holder because only code inside this function writes it.
    var detail by remember { mutableStateOf<LearningCenterPostDetailDto?>(null) }

    val composeTitleState = remember { mutableStateOf("") }
    var composeTitle by composeTitleState
    val composeSummaryState = remember { mutableStateOf("") }
    var composeSummary by composeSummaryState
    val composeBodyState = remember { mutableStateOf("") }
    var composeBody by composeBodyState
    // Index into LearningCenterOptions.categories, starting at the first entry. buildRequest
    // indexes the list with it directly, so it must stay in range; the chips below set it only
    // from forEachIndexed indices.
    val composeCategoryState = remember { mutableIntStateOf(0) }
    var composeCategory by composeCategoryState
    // Server id of the draft being edited. Null means the next save creates a draft. After a
    // successful save it holds the returned id, so later saves and submits target that draft.
    val draftPostIdState = remember { mutableStateOf<String?>(null) }
    var draftPostId by draftPostIdState

    // This scope is cancelled when MeSharePage leaves composition, so a request still in flight
    // then stops instead of writing into discarded state.
    val scope = rememberCoroutineScope()

    // Fetches one post by id and shows it through detail. On an unsuccessful response or null
    // data, the previous detail is kept and only the status changes. busy is cleared in finally on
    // every path.
    fun openDetail(id: String) {
        scope.launch {
            busy = true
            try {
                val res = container.api().learningPostDetail(id)
                if (res.success && res.data != null) {
                    detail = res.data
                    status = "查看：${res.data.title ?: ""}"
                } else {
                    status = res.message ?: "打开失败"
                }
            } catch (e: Exception) {
                status = NetworkFormatter.apiErrorMessage(e)
            } finally {
                busy = false
            }
        }
    }

    // Keyed on tab, so it runs on first composition and again on each tab switch. Clearing detail
    // first makes a switch show the tab's own content, not a post opened elsewhere. Browse and
    // Mine start a load. Compose only sets a hint and keeps whatever was already typed, since the
    // compose state is remembered across switches.
    LaunchedEffect(tab) {
        detail = null
        when (tab) {
            LearnTab.Browse -> LoadBrowseAction(scope, container, busyState, browseKeywordState, browseCategoryState, statusState, postsState)()
            LearnTab.Mine -> loadMine(scope, container, busyState, statusState, postsState)
            LearnTab.Compose -> status = "直接写新内容，不必选源笔记。可先存草稿，再提交审核。"
        }
    }

    MePageScaffold(
        title = "学习中心",
        onBack = {
            // Back closes an open post before leaving the page
            if (detail != null) {
                detail = null
            } else {
                onBack()
            }
        }
    ) {
        // The second argument flags the line as an error when the text contains either of the two
        // marker words used in this file's failure messages. Text from NetworkFormatter is flagged
        // only if it happens to contain one of them.
        MeStatusLine(
            status,
            status.contains("失败") || status.contains("错误")
        )

        // The tab chips are disabled while busy, so a switch cannot start a second load while an
        // earlier one is still writing posts and status.
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            FilterChip(
                selected = tab == LearnTab.Browse,
                onClick = SetBrowseTab(tabState),
                enabled = !busy,
                label = { Text("浏览学习") }
            )
            FilterChip(
                selected = tab == LearnTab.Mine,
                onClick = SetMineTab(tabState),
                enabled = !busy,
                label = { Text("我的帖子") }
            )
            FilterChip(
                selected = tab == LearnTab.Compose,
                onClick = SetComposeTab(tabState),
                enabled = !busy,
                label = { Text("发表新帖") }
            )
        }

        when {
            // Branch order matters: an open post wins over every tab, then comes Compose, and only
            // Browse and Mine fall through to the list.
            detail != null -> {
                // detail is a delegated property, so Kotlin cannot smart-cast it. The !! copy was
                // checked just above and gives the block a stable value.
                val d = detail!!
                Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(top = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(d.title ?: "", style = MaterialTheme.typography.titleLarge)
                    // A missing category or author becomes an empty string, so the separators
                    // still appear around the gap.
                    Text(
                        "${d.category ?: ""} · ${d.authorDisplayName ?: ""} · ${
                            LearningCenterOptions.statusLabel(d.status)
                        } · 浏览 ${d.viewCount}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    if (!d.summary.isNullOrBlank()) {
                        Text(d.summary!!, style = MaterialTheme.typography.bodyMedium)
                    }
                    // Stored HTML is turned back into plain text for display, the reverse of the
                    // plainToHtml step in buildRequest.
                    Text(
                        NoteHtmlCodec.htmlToPlain(d.contentHtml),
                        style = MaterialTheme.typography.bodyLarge
                    )
                    // The review note appears in the error colour, and only when the server sent a
                    // non-blank note.
                    if (!d.reviewNote.isNullOrBlank()) {
                        Text(
                            "审核备注：${d.reviewNote}",
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                }
            }
            tab == LearnTab.Compose -> {
                Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(top = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    OutlinedTextField(
                        value = composeTitle,
                        onValueChange = SetComposeTitle(composeTitleState),
                        label = { Text("标题") },
                        singleLine = true,
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Text("分类", style = MaterialTheme.typography.labelMedium)
                    // Single choice by index: a tap replaces the index, and no chip clears it, so
                    // every request carries a category.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        LearningCenterOptions.categories.forEachIndexed { index, c ->
                            FilterChip(
                                selected = composeCategory == index,
                                onClick = SelectCategory(index, composeCategoryState),
                                enabled = !busy,
                                label = { CategoryLabel(c)() }
                            )
                        }
                    }
                    OutlinedTextField(
                        value = composeSummary,
                        onValueChange = SetComposeSummary(composeSummaryState),
                        label = { Text("摘要（选填）") },
                        singleLine = true,
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        value = composeBody,
                        onValueChange = SetComposeBody(composeBodyState),
                        label = { Text("正文") },
                        placeholder = { Text("Markdown / 纯文本，提交后由后端转为富文本") },
                        enabled = !busy,
                        minLines = 8,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 220.dp)
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The label is built from draftPostIdState, so it can differ once a draft
                        // id exists.
                        OutlinedButton(
                            onClick = SaveDraftAction(
                                scope, composeTitleState, statusState, container, busyState,
                                composeBodyState, composeSummaryState, composeCategoryState, draftPostIdState,
                            ),
                            enabled = !busy
                        ) {
                            DraftButtonLabel(draftPostIdState)(this)
                        }
                        Button(
                            onClick = SubmitReviewAction(
                                scope, composeTitleState, statusState, composeBodyState, composeSummaryState, container,
                                busyState, composeCategoryState, draftPostIdState, tabState, postsState,
                            ),
                            enabled = !busy
                        ) {
                            Text("提交审核")
                        }
                        TextButton(
                            onClick = ResetComposeAction(
                                composeTitleState, composeSummaryState, composeBodyState, composeCategoryState,
                                draftPostIdState, statusState,
                            ),
                            enabled = !busy
                        ) {
                            Text("新建")
                        }
                    }
                }
            }
            else -> {
                // This branch serves both Browse and Mine. Only Browse gets the search field and
                // category filter, Mine gets a refresh button, and both share the list below.
                if (tab == LearnTab.Browse) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        OutlinedTextField(
                            value = browseKeyword,
                            onValueChange = SetKeyword(browseKeywordState),
                            label = { Text("搜索") },
                            singleLine = true,
                            enabled = !busy,
                            modifier = Modifier.weight(1f)
                        )
                        // Typing only updates browseKeywordState through SetKeyword. A search
                        // request starts from this button, not on each keystroke.
                        TextButton(
                            onClick = LoadBrowseAction(scope, container, busyState, browseKeywordState, browseCategoryState, statusState, postsState),
                            enabled = !busy
                        ) {
                            Text("搜索")
                        }
                    }
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Shown as selected whenever browseCategory is null.
                        FilterChip(
                            selected = browseCategory == null,
                            onClick = ClearCategoryAndLoad(
                                browseCategoryState, scope, container, busyState, browseKeywordState, statusState, postsState,
                            ),
                            enabled = !busy,
                            label = { Text("全部") }
                        )
                        LearningCenterOptions.categories.forEach { c ->
                            FilterChip(
                                selected = browseCategory == c,
                                onClick = if (browseCategory == c) {
                                    ClearCategoryAndLoad(
                                        browseCategoryState, scope, container, busyState, browseKeywordState, statusState, postsState,
                                    )
                                } else {
                                    SelectCategoryAndLoad(
                                        c, browseCategoryState, scope, container, busyState, browseKeywordState, statusState, postsState,
                                    )
                                },
                                enabled = !busy,
                                label = { CategoryLabel(c)() }
                            )
                        }
                    }
                } else {
                    // Refreshes by calling loadMine directly with the same holders the tab effect
                    // uses.
                    TextButton(
                        onClick = { loadMine(scope, container, busyState, statusState, postsState) },
                        enabled = !busy
                    ) {
                        Text("刷新")
                    }
                }
                LazyColumn(
                    Modifier
                        .fillMaxSize()
                        .padding(top = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // The rows have no key, so Compose tracks them by position. A row whose id is
                    // null is shown but does nothing when tapped.
                    items(posts) { item ->
                        ListItem(
                            headlineContent = { Text(item.title ?: "", maxLines = 2) },
                            supportingContent = {
                                Text(
                                    "${item.category ?: ""} · ${item.authorDisplayName ?: ""}"
                                )
                            },
                            overlineContent = {
                                Text(LearningCenterOptions.statusLabel(item.status))
                            },
                            trailingContent = {
                                Text("浏览 ${item.viewCount}")
                            },
                            modifier = Modifier.clickable(enabled = !busy) { item.id?.let { openDetail(it) } }
                        )
                        HorizontalDivider()
                    }
                }
            }
        }
    }
}

/**
 * Reloads the public list into posts. A keyword that is non-empty after trimming selects the
 * search call; otherwise the "latest" listing is requested. Either way categoryFilter.value is
 * passed as the category unchanged, including null.
 */
internal fun loadBrowse(
    scope: CoroutineScope,
    container: AppContainer,
    busy: MutableState<Boolean>,
    keyword: MutableState<String>,
    categoryFilter: MutableState<String?>,
    status: MutableState<String>,
    posts: MutableState<List<LearningCenterPostListItemDto>>,
) {
    scope.launch {
        busy.value = true
        try {
            val page = if (keyword.value.trim().isNotEmpty()) {
                container.api().searchLearningPosts(
                    keyword.value.trim(),
                    category = categoryFilter.value
                )
            } else {
                container.api().learningPosts(
                    "latest",
                    category = categoryFilter.value
                )
            }
            // An unsuccessful page empties the list. return@launch still runs the finally block,
            // so busy is reset on this path too.
            if (!page.success) {
                status.value = page.message ?: "加载帖子失败"
                posts.value = emptyList()
                return@launch
            }
            val data = page.data
            posts.value = data?.items ?: emptyList()
            // The count prefers the server's total over the number of items received. For example,
            // with total 57 and 20 items the line reports 57. The size is used only when total is
            // null, because null data already leaves the list empty and takes the first branch.
            status.value = if (posts.value.isEmpty()) {
                "暂无公开帖子"
            } else {
                "公开帖子 ${data?.total ?: posts.value.size} 篇（点开可看全文）"
            }
        } catch (e: Exception) {
            // On an exception the previous list stays on screen and only the status changes.
            status.value = NetworkFormatter.apiErrorMessage(e)
        } finally {
            busy.value = false
        }
    }
}

/**
 * Follows the same flow as loadBrowse against the user's own posts, with no keyword or category.
 * The count shown is the number of items received, not a server total.
 */
internal fun loadMine(
    scope: CoroutineScope,
    container: AppContainer,
    busy: MutableState<Boolean>,
    status: MutableState<String>,
    posts: MutableState<List<LearningCenterPostListItemDto>>,
) {
    scope.launch {
        busy.value = true
        try {
            val page = container.api().myLearningPosts()
            if (!page.success) {
                status.value = page.message ?: "加载我的帖子失败"
                posts.value = emptyList()
                return@launch
            }
            posts.value = page.data?.items ?: emptyList()
            status.value = if (posts.value.isEmpty()) {
                "还没有自己的帖。可切到「发表新帖」直接写内容提交。"
            } else {
                "我的帖子 ${posts.value.size} 篇（含草稿/待审）"
            }
        } catch (e: Exception) {
            status.value = NetworkFormatter.apiErrorMessage(e)
        } finally {
            busy.value = false
        }
    }
}

/**
 * Returns the form to its starting state: empty text, first category and no draft id, so the next
 * save creates a new draft. The status line is not touched.
 */
internal fun resetCompose(
    composeTitle: MutableState<String>,
    composeSummary: MutableState<String>,
    composeBody: MutableState<String>,
    categoryIndex: MutableIntState,
    draftId: MutableState<String?>,
) {
    composeTitle.value = ""
    composeSummary.value = ""
    composeBody.value = ""
    categoryIndex.intValue = 0
    draftId.value = null
}

/**
 * Builds the request from the raw field text. The body is converted to HTML as typed, while the
 * title is trimmed and cut to TitleMax.
 */
private fun buildRequest(
    composeTitle: String,
    composeSummary: String,
    composeBody: String,
    composeCategory: Int,
): CreateLearningCenterPostRequest {
    val html = NoteHtmlCodec.plainToHtml(composeBody)
    // Without a summary, the start of the body stands in for it
    val summary = composeSummary.trim().ifBlank {
        // For example, a blank summary with body "  Step one\nStep two  " yields "Step one Step
        // two", cut to SummaryMax characters.
        composeBody.trim().replace("\n", " ").take(LearningCenterOptions.SummaryMax)
    }
    // summary.take(SummaryMax) also caps a summary the user typed in, not just the one taken from the
    // body.
    return CreateLearningCenterPostRequest(
        title = composeTitle.trim().take(LearningCenterOptions.TitleMax),
        category = LearningCenterOptions.categories[composeCategory],
        summary = summary.take(LearningCenterOptions.SummaryMax),
        contentHtml = html
    )
}

/**
 * Creates or updates the draft held in the form. A blank title is rejected before any coroutine
 * starts, so that path never sets busy. Unlike submitReview, body and summary may both be empty.
 */
internal fun saveDraft(
    scope: CoroutineScope,
    composeTitle: MutableState<String>,
    status: MutableState<String>,
    container: AppContainer,
    busy: MutableState<Boolean>,
    composeBody: MutableState<String>,
    composeSummary: MutableState<String>,
    categoryIndex: MutableIntState,
    draftId: MutableState<String?>,
) {
    if (composeTitle.value.isBlank()) {
        status.value = "标题不能为空"
        return
    }
    scope.launch {
        busy.value = true
        try {
            val request = buildRequest(composeTitle.value, composeSummary.value, composeBody.value, categoryIndex.intValue)
            // A null or blank draftId creates a new draft; any other value updates that
            // draft on the server.
            val saved = if (draftId.value.isNullOrBlank()) {
                container.api().saveLearningDraft(request)
            } else {
                container.api().updateLearningDraft(draftId.value!!, request)
            }
            if (saved.success && saved.data != null) {
                // Storing the returned id turns the next save into an update of this draft, and
                // makes submitReview update and publish it instead of creating a new post.
                draftId.value = saved.data.id
                status.value = "草稿已保存"
            } else {
                status.value = saved.message ?: "保存草稿失败"
            }
        } catch (e: Exception) {
            status.value = NetworkFormatter.apiErrorMessage(e)
        } finally {
            busy.value = false
        }
    }
}

/**
 * Sends the form for review. It requires a non-blank title and text in either the body or the
 * summary. With only a summary, the body HTML is still built from whatever the body field holds.
 */
internal fun submitReview(
    scope: CoroutineScope,
    composeTitle: MutableState<String>,
    status: MutableState<String>,
    composeBody: MutableState<String>,
    composeSummary: MutableState<String>,
    container: AppContainer,
    busy: MutableState<Boolean>,
    categoryIndex: MutableIntState,
    draftId: MutableState<String?>,
    tab: MutableState<LearnTab>,
    posts: MutableState<List<LearningCenterPostListItemDto>>,
) {
    if (composeTitle.value.isBlank()) {
        status.value = "标题不能为空"
        return
    }
    if (composeBody.value.isBlank() && composeSummary.value.isBlank()) {
        status.value = "请填写正文或摘要"
        return
    }
    scope.launch {
        busy.value = true
        try {
            val request = buildRequest(composeTitle.value, composeSummary.value, composeBody.value, categoryIndex.intValue)
            // Without a draft id, a single call creates and submits the post. With one, two calls
            // run in order, and an update failure stops before publish, so publish never runs on a
            // draft that missed this update.
            val submitted = if (draftId.value.isNullOrBlank()) {
                container.api().submitLearningPost(request)
            } else {
                // An existing draft is updated first, then published
                val updated = container.api().updateLearningDraft(draftId.value!!, request)
                if (!updated.success) {
                    status.value = updated.message ?: "保存草稿失败"
                    return@launch
                }
                // The publish response becomes submitted and goes through the same success check
                // as a direct submit.
                container.api().publishLearningDraft(draftId.value!!)
            }
            if (!submitted.success) {
                status.value = submitted.message ?: "提交审核失败"
                return@launch
            }
            status.value = "已提交审核：${submitted.data?.title ?: ""}"
            // Clearing draftId here means the next post starts as a new draft instead of
            // changing the one just submitted.
            resetCompose(composeTitle, composeSummary, composeBody, categoryIndex, draftId)
            // Setting the tab also reruns MeSharePage's LaunchedEffect keyed on tab, which clears
            // any open post. loadMine is launched here as a new coroutine in the same scope.
            tab.value = LearnTab.Mine
            loadMine(scope, container, busy, status, posts)
        } catch (e: Exception) {
            status.value = NetworkFormatter.apiErrorMessage(e)
        } finally {
            // This runs as soon as loadMine has been launched, not when it finishes. loadMine sets
            // and clears busy by itself.
            busy.value = false
        }
    }
}
