package cn.fennoren.jxkz.client.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Content of the sheet's close button.
internal val FileDetailCloseButtonLabel: @Composable RowScope.() -> Unit = { Text("关闭") }
