/*
 * Suspending wrapper that parses the given file into a board document by delegating to
 * parseBoardLiteDoc.
 */
package cn.fennoren.jxkz.client.ui.preview

import cn.fennoren.jxkz.client.ui.board.BoardLiteDoc
import cn.fennoren.jxkz.client.ui.board.parseBoardLiteDoc

import java.io.File

internal suspend fun loadBoardLiteDoc(out: File): BoardLiteDoc =
    parseBoardLiteDoc(out)
