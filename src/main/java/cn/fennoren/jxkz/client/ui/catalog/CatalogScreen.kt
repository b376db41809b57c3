/*
 * Shows a browsable file catalog with a search field above it. Navigation is a stack of NavNode
 * levels: loadRoot fetches the catalog and seeds the stack with a Root node, taps push Major, Sub,
 * Component, Brand or Files nodes, and the back button pops them. Only the top node decides the
 * title and which list composable draws the body. A non-blank search keyword replaces the whole
 * catalog view with results from runCatalogSearch, which debounces input and keeps one search job
 * alive at a time. The busy and error states are shared by root loading and by brand file loading.
 */
package cn.fennoren.jxkz.client.ui.catalog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.BoardFileCatalogBrandDto
import cn.fennoren.jxkz.client.data.BoardFileCatalogComponentDto
import cn.fennoren.jxkz.client.data.BoardFileCatalogDto
import cn.fennoren.jxkz.client.data.BoardFileCatalogMajorDto
import cn.fennoren.jxkz.client.data.BoardFileCatalogSubDto
import cn.fennoren.jxkz.client.data.ClientFileListItemDto
import cn.fennoren.jxkz.client.data.ClientFileSearchResultDto
import cn.fennoren.jxkz.client.ui.common.NetworkFormatter

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CatalogScreen(container: AppContainer) {
    // Navigation stack: index 0 is the Root once loaded, and the last entry is the level on
    // screen; being a snapshot list, each push or pop recomposes the screen.
    val stack = remember { mutableStateListOf<NavNode>() }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var searchKeyword by remember { mutableStateOf("") }
    var searchBusy by remember { mutableStateOf(false) }
    var searchErr by remember { mutableStateOf("") }
    var searchHint by remember { mutableStateOf("资料库上方搜索：型号 / 网名 / 文件名") }
    var searchResults by remember { mutableStateOf<List<ClientFileSearchResultDto>>(emptyList()) }
    // Holds the most recently launched search so the next keystroke can cancel it before starting
    // another.
    var searchJob by remember { mutableStateOf<Job?>(null) }

    val scope = rememberCoroutineScope()

    // Keyed on Unit, so the catalog is requested once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        loadRoot(scope, container, stack, { busy = it }, { error = it })
    }

    // Null until the first successful load, and again after a failed reload clears the stack.
    val top = stack.lastOrNull()
    val title = when (top) {
        is NavNode.Root -> "资料库 · ${top.catalog.fileCount} 个文件"
        is NavNode.Major -> top.major.name ?: ""
        is NavNode.Sub -> top.sub.name ?: ""
        is NavNode.Component -> top.component.name ?: ""
        is NavNode.Brand -> top.title
        is NavNode.Files -> top.title
        // Fallback title shown while nothing is loaded yet.
        null -> "资料库"
    }

    Column(Modifier.fillMaxSize()) {
        OutlinedTextField(
            value = searchKeyword,
            onValueChange = {
                searchKeyword = it
                runCatalogSearch(scope, { searchJob }, { searchJob = it }, container, {
                    searchResults = it
                }, { searchErr = it }, { searchHint = it }, { searchBusy = it }, it)
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 6.dp),
            label = { Text("搜索") },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
            singleLine = true,
        )
        // 有搜索词时只显示搜索结果
        if (searchKeyword.trim().isNotEmpty()) {
            // Progress takes priority over an error, and an error over the hint line.
            when {
                searchBusy -> CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally).padding(12.dp))
                searchErr.isNotBlank() -> Text(searchErr, modifier = Modifier.padding(horizontal = 12.dp), color = MaterialTheme.colorScheme.error)
                else -> Text(searchHint, modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            LazyColumn(Modifier.fillMaxSize()) {
                // Keys must be unique within the list. A repeated file id makes LazyColumn throw.
                items(searchResults, key = { it.file?.id ?: it.hashCode() }) { item -> FileRow(item, container) }
            }
            // Column is inline, so this returns from CatalogScreen itself: the app bar and catalog
            // levels are not composed while a keyword is present, but the stack is kept and
            // reappears when the field is cleared.
            return
        }
        TopAppBar(
            title = { Text(title, maxLines = 1) },
            navigationIcon = {
                if (stack.size > 1) {
                    // Shown only above one level, so the Root node is never popped and the stack
                    // cannot become empty this way.
                    IconButton(onClick = { stack.removeAt(stack.size - 1) }) { Text("←") }
                }
            },
            actions = {
                TextButton(onClick = { loadRoot(scope, container, stack, { busy = it }, { error = it }) }, enabled = !busy) { Text("刷新") }
            },
        )
        // With nothing on the stack the body shows a spinner or an error with retry; if neither
        // busy nor error is set, the body is empty.
        if (top == null) {
            when {
                busy -> Column(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator()
                }
                error.isNotBlank() -> Column(Modifier.padding(24.dp)) {
                    Text(error, color = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(8.dp))
                    TextButton(onClick = { loadRoot(scope, container, stack, { busy = it }, { error = it }) }) { Text("重试") }
                }
            }
        } else {
            // Each branch renders one level and pushes the next node on tap, so back navigation
            // simply pops.
            when (top) {
            is NavNode.Root -> MajorList(top.catalog, onMajor = { stack.add(NavNode.Major(it)) })
            is NavNode.Major -> MajorChildren(
                top.major,
                onSub = { stack.add(NavNode.Sub(it)) },
                onComponent = { stack.add(NavNode.Component(it)) },
            )
            is NavNode.Sub -> ComponentList(top.sub.components ?: emptyList(), onComponent = { stack.add(NavNode.Component(it)) })
            is NavNode.Component -> BrandList(
                top.component.brands ?: emptyList(),
                onBrand = { b ->
                    // A tap while a load runs is ignored, so it cannot push a second Files level.
                    if (busy) return@BrandList
                    // 文件叶子品牌：直接加载该品牌下的文件列表
                    if (b.isFileLeaf && !b.fullBrandName.isNullOrBlank()) {
                        // Runs in the remembered scope, so the request outlives this click lambda
                        // but is cancelled when the screen leaves composition.
                        scope.launch {
                            busy = true
                            error = ""
                            try {
                                // The non-null assertion holds because the enclosing check
                                // rejected null or blank names.
                                val full = b.fullBrandName!!
                                val category = top.component.deviceCategory
                                // The component's device category and the brand's full name
                                // together select the file summary.
                                val r = container.api().summary(category, full)
                                if (!r.success) {
                                    error = r.message ?: "加载失败"
                                    // On a failed response nothing is pushed; the error appears
                                    // below the current brand list and the finally block still
                                    // clears busy.
                                    return@launch
                                }
                                // The Files title prefers the short brand name and falls back to
                                // the full name; a null category becomes an empty string.
                                stack.add(NavNode.Files(category.orEmpty(), full, b.name ?: full, r.data.orEmpty()))
                            } catch (e: Exception) {
                                error = NetworkFormatter.apiErrorMessage(e)
                            } finally {
                                busy = false
                            }
                        }
                    } else {
                        // A brand that is not a file leaf, or lacks a full name, opens its
                        // children; the component is carried along so deeper levels can still
                        // reach its device category.
                        stack.add(NavNode.Brand(top.component, b, b.name ?: ""))
                    }
                },
            )
            is NavNode.Brand -> BrandList(
                top.brand.children ?: emptyList(),
                onBrand = { b ->
                    if (busy) return@BrandList
                    if (b.isFileLeaf && !b.fullBrandName.isNullOrBlank()) {
                        scope.launch {
                            busy = true
                            error = ""
                            try {
                                val full = b.fullBrandName!!
                                // The category comes from the component stored in the Brand node,
                                // since nested brands carry none of their own.
                                val category = top.component.deviceCategory
                                val r = container.api().summary(category, full)
                                if (!r.success) {
                                    error = r.message ?: "加载失败"
                                    return@launch
                                }
                                stack.add(NavNode.Files(category.orEmpty(), full, b.name ?: full, r.data.orEmpty()))
                            } catch (e: Exception) {
                                error = NetworkFormatter.apiErrorMessage(e)
                            } finally {
                                busy = false
                            }
                        }
                    } else {
                        // Nesting can go arbitrarily deep: each non-leaf child pushes another
                        // Brand node with the same component.
                        stack.add(NavNode.Brand(top.component, b, b.name ?: ""))
                    }
                },
            )
            is NavNode.Files -> FileList(container, top.files)
            }
        }
        // Errors raised while a level is shown appear under it. For example, a refresh that throws
        // leaves the old stack in place with the message below, while an unsuccessful response
        // clears the stack and falls back to the retry view.
        if (error.isNotBlank() && top != null) {
            Text(error, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = MaterialTheme.colorScheme.error)
        }
    }
}

/**
 * Debounced search: each call cancels the previous job and starts a new one that waits 350 ms
 * before querying. Typing three characters within that window cancels the first two jobs during
 * their delay, so only one request is sent, for the final text.
 */
private fun runCatalogSearch(
    scope: CoroutineScope,
    getJob: () -> Job?,
    setJob: (Job?) -> Unit,
    container: AppContainer,
    setResults: (List<ClientFileSearchResultDto>) -> Unit,
    setErr: (String) -> Unit,
    setHint: (String) -> Unit,
    setBusy: (Boolean) -> Unit,
    q: String,
) {
    // Cancelling here also cancels a request already in flight, so an older, slower response
    // cannot overwrite newer results.
    getJob()?.cancel()
    val newJob = scope.launch {
        // 输入防抖
        delay(350)
        val kw = q.trim()
        // A cleared field resets results, error and hint to their defaults instead of calling the
        // server.
        if (kw.isEmpty()) {
            setResults(emptyList())
            setErr("")
            setHint("资料库上方搜索：型号 / 网名 / 文件名")
            return@launch
        }
        setBusy(true)
        setErr("")
        try {
            val r = container.api().search(kw)
            if (!r.success) {
                setErr(r.message ?: "搜索失败")
                setResults(emptyList())
            } else {
                val list = r.data.orEmpty()
                setResults(list)
                // The hint reports the count, for example three results give a hint containing 3,
                // or a no-match message for an empty list.
                setHint(if (list.isEmpty()) "无匹配结果" else "共 ${list.size} 条（上限 100）")
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a superseded search ends silently instead of being shown
            // as an error.
            throw e
        } catch (e: Exception) {
            setErr(NetworkFormatter.apiErrorMessage(e))
            setResults(emptyList())
        } finally {
            // Runs for success, failure and cancellation alike, so the spinner never stays on
            // after a job ends.
            setBusy(false)
        }
    }
    setJob(newJob)
}

/**
 * Fetches the catalog and replaces the whole stack with a single Root node, so refresh and retry
 * always return to the top level.
 */
private fun loadRoot(
    scope: CoroutineScope,
    container: AppContainer,
    stack: MutableList<NavNode>,
    setBusy: (Boolean) -> Unit,
    setErr: (String) -> Unit,
) {
    scope.launch {
        setBusy(true)
        setErr("")
        try {
            val r = container.api().catalog()
            // A missing payload is treated as a failure just like success being false.
            if (!r.success || r.data == null) {
                setErr(r.message ?: "加载目录失败")
                // Clearing the stack makes the screen show the error with the retry button rather
                // than a stale catalog.
                stack.clear()
                return@launch
            }
            stack.clear()
            stack.add(NavNode.Root(r.data))
        } catch (e: Exception) {
            setErr(NetworkFormatter.apiErrorMessage(e))
        } finally {
            setBusy(false)
        }
    }
}

/**
 * Lists the catalog's top-level majors; a null majors list renders as empty.
 */
@Composable
private fun MajorList(catalog: BoardFileCatalogDto, onMajor: (BoardFileCatalogMajorDto) -> Unit) {
    LazyColumn(Modifier.fillMaxSize()) {
        items(catalog.majors.orEmpty()) { m ->
            Text(
                m.name ?: "",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
                    .clickable { onMajor(m) },
            )
        }
    }
}

/**
 * Shows a major's sub-categories first, then its direct components, in one scrolling list, so a
 * major can lead either to a Sub level or straight to a Component level.
 */
@Composable
private fun MajorChildren(
    major: BoardFileCatalogMajorDto,
    onSub: (BoardFileCatalogSubDto) -> Unit,
    onComponent: (BoardFileCatalogComponentDto) -> Unit,
) {
    LazyColumn(Modifier.fillMaxSize()) {
        items(major.subCategories.orEmpty()) { s ->
            Text(
                s.name ?: "",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
                    .clickable { onSub(s) },
            )
        }
        items(major.components.orEmpty()) { c ->
            Text(
                c.name ?: "",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
                    .clickable { onComponent(c) },
            )
        }
    }
}

/**
 * Lists the components of a sub-category.
 */
@Composable
private fun ComponentList(components: List<BoardFileCatalogComponentDto>, onComponent: (BoardFileCatalogComponentDto) -> Unit) {
    LazyColumn(Modifier.fillMaxSize()) {
        items(components) { c ->
            Text(
                c.name ?: "",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
                    .clickable { onComponent(c) },
            )
        }
    }
}

/**
 * Shared by the Component and Brand levels; the caller decides whether a tapped brand opens
 * children or loads files.
 */
@Composable
private fun BrandList(brands: List<BoardFileCatalogBrandDto>, onBrand: (BoardFileCatalogBrandDto) -> Unit) {
    LazyColumn(Modifier.fillMaxSize()) {
        items(brands) { b ->
            Text(
                b.name ?: "",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
                    .clickable { onBrand(b) },
            )
        }
    }
}

/**
 * Shows the files of a leaf brand, or a placeholder message when the summary returned none.
 */
@Composable
private fun FileList(container: AppContainer, files: List<ClientFileListItemDto>) {
    if (files.isEmpty()) {
        Text("此分类暂无文件", modifier = Modifier.padding(24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        return
    }
    LazyColumn(Modifier.fillMaxSize()) {
        // The same uniqueness rule applies to file ids as in the search list.
        items(files, key = { it.id ?: it.hashCode() }) { item ->
            FileRow(item, container)
        }
    }
}
