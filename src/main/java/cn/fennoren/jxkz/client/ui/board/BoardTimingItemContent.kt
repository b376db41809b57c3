/*
 * Renders one row of a lazy timing list: it looks up the probe item by index, skips blank net
 * names, and draws a numbered, clickable label followed by a thin divider.
 */
package cn.fennoren.jxkz.client.ui.board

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

import cn.fennoren.jxkz.client.data.ProbeListItemDto

/**
 * 时序 Tab 列表行；网络名为空的条目不显示。
 */
internal class BoardTimingItemContent(
    private val items: List<ProbeListItemDto>,
    private val selectedIndex: Int,
    private val onPickIndex: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items; an out-of-range index throws.
        val item = items[index]
        val net = item.netName?.trim().orEmpty()
        // Null, empty or whitespace-only net names emit nothing, not even the divider.
        if (net.isEmpty()) return
        val isSelected = index == selectedIndex
        // Selection colour wins over striping; otherwise even indices get the lighter stripe.
        val rowBg = if (isSelected) Color(0xFF263238) else if (index % 2 == 0) Color(0xFF1A1A1A) else Color(0xFF151515)
        // A positive order is shown as it is; otherwise the 1-based index is used, e.g. order 0 at
        // index 4 shows 5.
        val pos = item.order.takeIf { it > 0 } ?: (index + 1)
        Text(
            text = "$pos. $net",
            color = if (isSelected) Color(0xFFFFEB3B) else Color.White,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .fillMaxWidth()
                .background(rowBg)
                .clickable(onClick = PickIndexAction(onPickIndex, index))
                .padding(horizontal = 6.dp, vertical = 7.dp),
        )
        HorizontalDivider(thickness = 0.5.dp, color = Color(0xFF2A2A2A))
    }
}
