/*
 * Click handler that removes the category filter, then reloads the browse list by calling
 * loadBrowse with the shared scope, container and state holders.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableState
import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.LearningCenterPostListItemDto
import kotlinx.coroutines.CoroutineScope

internal class ClearCategoryAndLoad(
  private val categoryFilter: MutableState<String?>,
  private val scope: CoroutineScope,
  private val container: AppContainer,
  private val busy: MutableState<Boolean>,
  private val keyword: MutableState<String>,
  private val status: MutableState<String>,
  private val posts: MutableState<List<LearningCenterPostListItemDto>>,
) : () -> Unit {
  override fun invoke() {
    // The filter is set to null before loadBrowse runs, so the filter state that loadBrowse
    // receives already holds null when it reads it.
    categoryFilter.value = null
    loadBrowse(
      scope = scope,
      container = container,
      busy = busy,
      keyword = keyword,
      categoryFilter = categoryFilter,
      status = status,
      posts = posts,
    )
  }
}
