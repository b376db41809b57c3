/*
 * Shows one downloaded file as a board drawing, PDF pages or plain text, and manages the screen
 * orientation while its tab is active. The preview kind comes from the name's extension or
 * fileKind. A launched effect fetches the file into the local cache, loads it on the IO dispatcher
 * and fills the state for that kind; the body then draws whichever state applies. While the tab is
 * active it goes immersive with a kind-based orientation, and leaving restores the activity's
 * earlier orientation. The user's own orientation choice sets a lock that stops the smart default.
 */
package cn.fennoren.jxkz.client.ui.preview

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.BoardOpenService
import cn.fennoren.jxkz.client.debug.AgentDebugLog
import cn.fennoren.jxkz.client.ui.board.BoardLiteDoc
import cn.fennoren.jxkz.client.ui.board.boardToolsDebugLog
import cn.fennoren.jxkz.client.ui.common.NetworkFormatter
import cn.fennoren.jxkz.client.ui.preview.pdf.PdfTextExtractResult

import java.util.Locale

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Pages rendered and searched per PDF (PdfTextExtractor's own default). */
private const val PdfPageCap = 40

/** The preview kind from the name's extension; fileKind 4 is a PDF, as in AppContainer.isPdfRef. */
internal fun previewKindOf(file: PreviewFileRef): PreviewKind {
    // Takes the text after the last dot, so "a.Notes.PDF" gives "pdf"; a missing name or a name
    // without a dot gives an empty extension.
    val ext = (file.originalFileName ?: "").substringAfterLast('.', "").lowercase(Locale.ROOT)
    return when {
        // PDF is checked first, so fileKind 4 wins over any extension, even ".txt".
        file.fileKind == 4 || ext == "pdf" -> PreviewKind.Pdf
        ext == "cad" || ext == "gcd" || ext == "tvw" -> PreviewKind.BoardLite
        ext == "txt" -> PreviewKind.Text
        else -> PreviewKind.Unsupported
    }
}

/** The user picked an orientation: it holds until the preview closes (smart defaults stop). */
internal fun toggleOrientation(activity: Activity, onUserOrientationLock: () -> Unit, landscape: Boolean) {
    // The lock is raised before the change, so later smart-orientation passes receive it as true.
    onUserOrientationLock()
    // The SENSOR variants still let the device flip between the two landscape, or the two
    // portrait, directions.
    activity.requestedOrientation = if (landscape) {
        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    } else {
        ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
    }
    AgentDebugLog.log(
        "A_orient", "ClientFilePreview.toggleOrientation", "user orientation",
        data = mapOf("landscape" to landscape),
        planPhaseId = "android-ux",
    )
}

/** Puts back the orientation the activity had before the preview; a null one is left alone. */
internal fun restoreOrientation(activity: Activity?, savedOrientation: Int?) {
    if (activity == null || savedOrientation == null) return
    // Writes only when the value differs, so an unchanged orientation is not requested again.
    if (activity.requestedOrientation != savedOrientation) activity.requestedOrientation = savedOrientation
}

/**
 * 单个预览标签：下载（或取缓存）文件后按类型显示板书、PDF 页面或文本。
 * 非激活标签仍保持组合（透明），全屏与方向只在 [active] 时生效。
 */
@Composable
fun ClientFilePreview(
    container: AppContainer,
    file: PreviewFileRef,
    onClose: () -> Unit,
    active: Boolean,
) {
    val ctx = LocalContext.current
    val activity = ctx as? Activity
    // The kind is recomputed only when the name or fileKind changes.
    val kind = remember(file.originalFileName, file.fileKind) { previewKindOf(file) }
    val status = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(true) }
    val boardDoc = remember { mutableStateOf<BoardLiteDoc?>(null) }
    // The holder is not snapshot state; its pages are set before loading turns false, and that
    // flag change is the recomposition that reads them.
    val pdfPagesHolder = remember { PdfPagesHolder() }
    val pdfText = remember { mutableStateOf<PdfTextExtractResult?>(null) }
    val text = remember { mutableStateOf<String?>(null) }
    val userOrientationLock = remember { mutableStateOf(false) }
    val showDocsSwitch = remember { mutableStateOf(false) }

    // The Unit key runs this once per composition, so the rendered bitmaps are handed off for
    // release only when the preview leaves.
    DisposableEffect(Unit) { ClientFilePreviewBitmapDisposable(pdfPagesHolder, this) }
    DisposableEffect(active) {
        // Captured before immersive mode and the smart orientation change it, so the disposable
        // result can put this value back.
        val savedOrientation = activity?.requestedOrientation
        if (active) {
            PreviewImmersive.enter(activity)
            val hint = when (kind) {
                PreviewKind.Pdf -> PreviewKindHint.Pdf
                PreviewKind.BoardLite -> PreviewKindHint.Board
                PreviewKind.Text -> PreviewKindHint.Text
                PreviewKind.Unsupported -> PreviewKindHint.Other
            }
            // The lock is read when the effect runs; after a manual toggle, a later activation
            // passes true here.
            PreviewImmersive.applySmartOrientation(activity, hint, userOrientationLock.value)
        }
        // Its result runs when active changes or the preview is disposed, with the orientation
        // saved for that run.
        ClientFilePreviewDisposable(active, activity, savedOrientation)
    }
    // Keyed on the id, so a new file cancels the running load and starts another.
    LaunchedEffect(file.id) {
        try {
            val out = BoardOpenService(ctx, container)
                .openToCache(file.id, file.originalFileName, ClientFilePreviewStatusCallback(status))
                .localFile
            // Only PDFs and boards are recorded; the flag tells the container which of the two it
            // is.
            if (kind == PreviewKind.Pdf || kind == PreviewKind.BoardLite) {
                container.rememberOpenedPreview(kind == PreviewKind.Pdf, file)
            }
            when (kind) {
                PreviewKind.BoardLite -> boardDoc.value = withContext(Dispatchers.IO) { loadBoardLiteDoc(out) }
                PreviewKind.Pdf -> {
                    // Rendering and text extraction both stop at PdfPageCap, so a 100-page PDF
                    // shows and searches 40 pages.
                    pdfPagesHolder.pages = withContext(Dispatchers.IO) { renderPages(out, PdfPageCap) }
                    val extracted = withContext(Dispatchers.IO) { extractPdfText(ctx, out, PdfPageCap) }
                    pdfText.value = extracted
                    boardToolsDebugLog(
                        "H_PREVIEW", "ClientFilePreview.load", "pdf",
                        mapOf(
                            "pages" to pdfPagesHolder.pages.size,
                            "tokens" to extracted.tokens.size,
                            "first" to extracted.tokens.take(6).joinToString(transform = ClientFilePreviewTextTokenFormatter),
                        ),
                        "preview-open",
                    )
                }
                PreviewKind.Text -> text.value = withContext(Dispatchers.IO) { out.readText() }
                PreviewKind.Unsupported -> Unit
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so an abandoned load is not reported as an open failure.
            throw e
        } catch (e: Throwable) {
            error.value = NetworkFormatter.apiErrorMessage(e)
            boardToolsDebugLog(
                "H_PREVIEW", "ClientFilePreview.load", "fail",
                mapOf("id" to file.id.take(16), "err" to error.value),
                "preview-open",
            )
        } finally {
            // Runs on success, failure and cancellation alike, which ends the spinner and triggers
            // the recomposition that shows the result.
            loading.value = false
        }
    }

    // The switch sheet is composed only while this flag is true.
    if (showDocsSwitch.value) {
        PreviewSwitchSheet(container, ShowDocsSwitchFalse(showDocsSwitch))
    }
    Column(Modifier.fillMaxSize().background(Color.Black)) {
        Row(
            Modifier.fillMaxWidth().background(Color(0xFF0D1117)).padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = InvokeOnClose(onClose)) { Text("关闭", color = Color.White) }
            Text(
                file.originalFileName ?: file.id,
                color = Color(0xFFCFD8DC),
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // Orientation buttons need an Activity; other contexts get none.
            if (activity != null) {
                val onUserOrientationLock = { userOrientationLock.value = true }
                // The button offers the other orientation than the one shown now.
                if (LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    TextButton(onClick = ToggleOrientationPortrait(activity, onUserOrientationLock)) {
                        Text("竖屏", color = Color.White)
                    }
                } else {
                    TextButton(onClick = ToggleOrientationLandscape(activity, onUserOrientationLock)) {
                        Text("横屏", color = Color.White)
                    }
                }
            }
            TextButton(onClick = ShowDocsSwitchTrue(showDocsSwitch)) { Text("文档", color = Color.White) }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            val doc = boardDoc.value
            val content = text.value
            // Branches are checked in order: an error hides everything, then the spinner, then the
            // content. A board with no doc, text with no content, or an unsupported kind falls to
            // the message.
            when {
                error.value.isNotBlank() -> PreviewMessage("打开失败：${error.value}")
                loading.value -> Column(
                    Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator()
                    Text(status.value, color = Color.White, fontSize = 13.sp)
                }
                kind == PreviewKind.BoardLite && doc != null -> BoardLiteCanvas(container, file, doc, active)
                // A PDF shows the scroller even when no pages rendered or no text was extracted.
                kind == PreviewKind.Pdf -> PdfPagesScroller(container, file, pdfPagesHolder.pages, pdfText.value, active)
                kind == PreviewKind.Text && content != null -> Text(
                    content,
                    color = Color(0xFFE0E0E0),
                    fontSize = 14.sp,
                    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
                )
                else -> PreviewMessage("暂不支持预览此类文件")
            }
        }
    }
}

@Composable
private fun PreviewMessage(message: String) {
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(message, color = Color.White, fontSize = 14.sp)
    }
}
