/*
 * Suspending action object that clears the container's session store; the coroutine scope it
 * receives goes unused.
 */
package cn.fennoren.jxkz.client.ui.me

import cn.fennoren.jxkz.client.data.AppContainer
import kotlinx.coroutines.CoroutineScope

internal class ClearSessionAction(
    private val container: AppContainer,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        container.sessionStore.clear()
    }
}
