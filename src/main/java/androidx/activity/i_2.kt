/*
 * Carries one of four lifecycle reactions for a ComponentActivity, picked by kind when the
 * observer is built. Kind 0 acts on destroy: it clears a helper field, clears the view-model
 * store, and detaches the report-fully-drawn executor from the decor view. Kind 1 cancels pending
 * input on stop. Kind 2 runs on any event. Kinds 3 and up act only on create, on API 33 or later,
 * and wire the back dispatcher.
 */
package androidx.activity

import android.os.Build
import android.view.View
import android.view.Window
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class i_2(
    val owner: ComponentActivity,
    val kind: Int,
) : LifecycleEventObserver {

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (kind) {
            0 -> {
                if (event != Lifecycle.Event.ON_DESTROY) return
                owner.mContextAwareHelper.b = null
                // The store is left untouched when the destroy is part of a configuration change.
                if (!owner.isChangingConfigurations) {
                    owner.viewModelStore.a()
                }
                // The cast throws if the executor is not an n_2. The executor is removed both as a
                // posted callback and as a draw listener, so the decor view holds neither
                // reference afterwards.
                val executor = owner.mReportFullyDrawnExecutor as n_2
                val activity = executor.d
                activity.window.decorView.removeCallbacks(executor)
                activity.window.decorView.viewTreeObserver.removeOnDrawListener(executor)
            }
            1 -> {
                if (event != Lifecycle.Event.ON_STOP) return
                val window: Window? = owner.window
                // peekDecorView returns null instead of creating a decor view, so an activity
                // stopped before it had a view does nothing here.
                val decorView: View? = window?.peekDecorView()
                decorView?.cancelPendingInputEvents()
            }
            2 -> {
                // There is no event check, so the first event delivered triggers this. The
                // observer then hands itself to owner.lifecycle.b.
                owner.ensureViewModelStore()
                owner.lifecycle.b(this)
            }
            else -> {
                // Every kind other than 0 to 2, negatives included, lands here.
                if (event != Lifecycle.Event.ON_CREATE || Build.VERSION.SDK_INT < 33) return
                val dispatcher = owner.mOnBackPressedDispatcher
                // This cast throws if the observed owner is not a ComponentActivity.
                val source = source as ComponentActivity
                dispatcher.e = k_2.a(source)
                dispatcher.b(dispatcher.g)
            }
        }
    }
}
