/*
 * Composable button label that reads draftId state, so it recomposes whenever a draft id is set or
 * cleared.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DraftButtonLabel(
  private val draftId: MutableState<String?>,
) {
  @Composable
  operator fun invoke(outlinedButtonScope: RowScope) {
    // A null draftId shows "save draft"; any non-null id shows "update draft".
    Text(if (draftId.value == null) "保存草稿" else "更新草稿")
  }
}
