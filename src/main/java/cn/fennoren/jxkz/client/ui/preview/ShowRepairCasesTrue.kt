/*
 * Sets showRepairCases to true; nothing here ever sets it back to false.
 */
package cn.fennoren.jxkz.client.ui.preview

import androidx.compose.runtime.MutableState

class ShowRepairCasesTrue(
    private val showRepairCases: MutableState<Boolean>
): Function0<Unit> {
  override operator fun invoke() {
    showRepairCases.value = true
  }
}
