/*
 * Runs an overlay show or hide task for the host on the main dispatcher from the host's coroutine
 * contexts.
 */
package pellevan.saykit.billing

import android.app.Activity
import android.view.View
import kotlinx.coroutines.withContext

internal class MainDispatchLambda(
    val host: DispatcherHolder,
) {
  private val contexts get() = host.contexts

  suspend operator fun invoke(show: Boolean, activity: Activity?, view: View?): Unit = with(contexts.coroutineContexts) {
      withContext(mainDispatcher.value) {
          // A show request with a null activity runs the hide task instead.
          if (show && activity != null) OverlayShowTask(host, view, activity)()
          else OverlayHideTask(host, view)()
      }
  }
}
