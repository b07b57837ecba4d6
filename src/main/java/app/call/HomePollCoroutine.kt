/*
 * One poll step that runs two suspending calls in turn, so the directory merge starts only after
 * the own badge update has returned.
 */
package app.call

import com.mirafen.ui.HomeActivity
import kotlinx.coroutines.CoroutineScope

/**
 * One run of the home screen's 20 s poll (HomeCallPollRunnable launches it): the own presence
 * badge, then the colleagues' presence merged into the directory.
 */
class HomePollCoroutine(private val activity: HomeActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        updatePresenceStatus(activity)
        mergeDirectoryPresence(activity)
    }
}
