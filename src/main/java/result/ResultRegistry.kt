package result

import android.os.Bundle
import app.launch.ContractWithCallback

/**
 * Per-key state of launched activities: the callback of each started observer, results already
 * parsed, and raw ActivityResults (by key) waiting for their observer to start.
 */
open class ResultRegistry {
    val keyToCallback: MutableMap<String, ContractWithCallback<*, *>> = mutableMapOf()
    val parsedPendingResults: MutableMap<String, Any?> = mutableMapOf()
    val pendingResults: Bundle = Bundle()

    /** Forgets the key: its callback and any result still waiting for it. */
    fun unregister(key: String) {
        keyToCallback.remove(key)
        parsedPendingResults.remove(key)
        pendingResults.remove(key)
    }
}
