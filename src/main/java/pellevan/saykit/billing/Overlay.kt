/*
 * Shows and hides a view over an activity's content. Showing runs the hide step first, because
 * Android throws when a view that still has a parent is added again. A null view stops after that
 * step.
 */
package pellevan.saykit.billing

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT

internal class DispatcherHolder(val contexts: BillingComponent)

/** Puts [view] over the activity's content, detached first from any parent it has. */
internal class OverlayShowTask(val host: DispatcherHolder, val view: View?, val activity: Activity) {
    operator fun invoke() {
        OverlayHideTask(host, view)()
        activity.addContentView(view ?: return, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }
}

internal class OverlayHideTask(val host: DispatcherHolder, val view: View?) {
    operator fun invoke() {
        (view?.parent as? ViewGroup)?.removeView(view)
    }
}
