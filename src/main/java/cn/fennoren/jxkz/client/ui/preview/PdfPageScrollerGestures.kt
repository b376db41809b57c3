/*
 * Runs the per-page PDF pointer handling as a repeating gesture loop, handing selection, keyboard,
 * focus and search state on to pdfPageGestureBlock.
 */
package cn.fennoren.jxkz.client.ui.preview

import android.graphics.Bitmap

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.SoftwareKeyboardController

import cn.fennoren.jxkz.client.ui.preview.pdf.PdfPageSize
import cn.fennoren.jxkz.client.ui.preview.pdf.PdfTextToken

/**
 * The block is built once per call, so every gesture reuses it; state carries between gestures
 * only through the MutableState arguments. awaitEachGesture starts the block again after each
 * gesture ends.
 */
internal suspend fun PointerInputScope.pdfPageScrollerGestures(
    index: Int, tokens: List<PdfTextToken>, pageSizes: List<PdfPageSize>, page: Bitmap,
    selected: MutableState<List<PdfTextToken>>, keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager, searchQuery: MutableState<String>,
    searchVisible: MutableState<Boolean>, searchMsg: MutableState<String>,
) = awaitEachGesture(pdfPageGestureBlock(
    index, tokens, pageSizes, page, selected, keyboardController, focusManager, searchQuery, searchVisible, searchMsg))
