/*
 * Composable that emits one Text with the fixed label 关闭 inside a RowScope.
 */
package cn.fennoren.jxkz.client.ui.board

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 维修案例面板关闭按钮的文字。 */
@Composable
internal fun RowScope.BoardRepairCasesCloseLabel() {
    Text("关闭")
}
