/*
 * Ties one result registration, identified by key, to a lifecycle so that its callback is present
 * in the registry only while the owner is started. On ON_START it puts the contract and callback
 * into keyToCallback and delivers any result that came in while it was absent. ON_STOP removes
 * only that map entry and keeps the registration. ON_DESTROY unregisters the key altogether.
 */
package app.launch

import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.os.BundleCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import result.ResultRegistry

public class RegistryLifecycleObserver<I, O>(
    public val registry: ResultRegistry,
    public val key: String,
    public val callback: ActivityResultCallback<O>,
    public val contract: ActivityResultContract<I, O>,
) : LifecycleEventObserver {

    /**
     * Called when the state of the lifecycle changes.
     *
     * @param source The lifecycle owner that triggered the state change.
     * @param event The event that triggered the state change.
     */
    override fun onStateChanged(
        source: LifecycleOwner,
        event: Lifecycle.Event,
    ) {
        if (Lifecycle.Event.ON_START == event) {
            registry.keyToCallback[key] = ContractWithCallback<I, O>(contract, callback)
            // An already parsed result is handed over as is, and it is removed from the map before
            // the callback runs.
            if (registry.parsedPendingResults.containsKey(key)) {
                @Suppress("DEPRECATION") val pendingResult = registry.parsedPendingResults.get(key)
                registry.parsedPendingResults.remove(key)
                callback.onActivityResult(pendingResult as O)
            }
            // A raw ActivityResult kept in the pendingResults Bundle is first parsed through the
            // contract; a parsed result and a raw result can both be delivered on the same start.
            @Suppress("DEPRECATION")
            val activityResult =
                BundleCompat.getParcelable(
                        registry.pendingResults,
                        key, ActivityResult::class.java,
                    )
            if (activityResult != null) {
                registry.pendingResults.remove(key)
                callback.onActivityResult(
                    contract.parseResult(
                        activityResult.resultCode,
                        activityResult.data,
                    )
                )
            }
            return
        }
        if (Lifecycle.Event.ON_STOP == event) {
            registry.keyToCallback.remove(key)
            return
        }
        if (Lifecycle.Event.ON_DESTROY == event) {
            registry.unregister(key)
            return
        }
    }
}
