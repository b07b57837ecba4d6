package app.launch

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Holds a lifecycle together with a list of observers.
 *
 * @param lifecycle The lifecycle to be observed.
 * @property observers List of observers.
 */
public class LifecycleHolder(
    public val lifecycle: Lifecycle
) {

    /**
     * List of observers.
     */
    public val observers: ArrayList<LifecycleEventObserver> = ArrayList()
}
