/*
 * Draws one row of a search-hit list inside a lazy list: the hit's kind and label over a striped
 * or highlighted background, with a thin divider below. The caller owns the selection and passes
 * it in as selectedIndex. A tap does not change it here; it only reports the row index through
 * onPickIndex via a BoardSearchHitsPanelPickAction.
 */
package cn.fennoren.jxkz.client.ui.preview

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class BoardSearchHitsPanelItemContent(
    private val items: List<BoardLiteCanvasSearchHit>,
    private val selectedIndex: Int,
    private val onPickIndex: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws.
        val h = items[index]
        // At most one row matches; a selectedIndex outside the list, such as -1, highlights none.
        val selected = index == selectedIndex
        // Even rows get the lighter stripe, so rows 0 and 2 use 1A1A1A and rows 1 and 3 use
        // 151515; selection overrides both.
        val stripeBg = if (index % 2 == 0) Color(0xFF1A1A1A) else Color(0xFF151515)
        Text(
            "${h.kind} · ${h.label}",
            modifier = Modifier
                .fillMaxWidth()
                .background(if (selected) Color(0xFF263238) else stripeBg)
                .clickable(onClick = BoardSearchHitsPanelPickAction(onPickIndex, index))
                .padding(horizontal = 6.dp, vertical = 7.dp),
            color = if (selected) Color(0xFFFFEB3B) else Color.White,
            fontSize = 11.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        HorizontalDivider(thickness = 0.5.dp, color = Color(0xFF2A2A2A))
    }
}
