/*
 * Renders one row of a PDF search-hit list: the hit at the given index shows its page and preview,
 * and tapping the row reports that index through onPickIndex. The selected row gets a
 * yellow-on-slate highlight, while other rows alternate between two dark shades by even or odd
 * index.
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
import cn.fennoren.jxkz.client.ui.preview.pdf.PdfTextSearchHit

internal class PdfSearchHitItem(
    private val items: List<PdfTextSearchHit>,
    private val selectedIndex: Int,
    private val onPickIndex: (Int) -> Unit,
) {
    @Composable
    fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // Reads the list by position, so index must lie within items.
        val h = items[index]
        val active = index == selectedIndex
        // pageIndex is 0-based, so a hit with pageIndex 2 reads as page 3; long text stops at two
        // lines with an ellipsis.
        Text(
            text = "第${h.pageIndex + 1}页 · ${h.preview}",
            modifier = Modifier
                .fillMaxWidth()
                .background(if (active) Color(0xFF263238) else if (index % 2 == 0) Color(0xFF1A1A1A) else Color(0xFF151515))
                .clickable(onClick = PickIndexAction(onPickIndex, index))
                .padding(horizontal = 6.dp, vertical = 7.dp),
            color = if (active) Color(0xFFFFEB3B) else Color.White,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            fontSize = 11.sp,
        )
        HorizontalDivider(color = Color(0xFF2A2A2A), thickness = 0.5.dp)
    }
}
