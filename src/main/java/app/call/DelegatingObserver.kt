/*
 * Adapts a one-argument function to a LiveData Observer by passing each value to it. Wrappers
 * compare by that function, so two wrappers around the same function count as equal.
 */
package app.call

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

// Every kind forwards to the delegate in the same way.
class DelegatingObserver(val delegate: Function1<Any?, Any?>, val kind: Int) : Observer<Any?>, FunctionAdapter {

    override fun getFunctionDelegate(): Function<*> = delegate

    override fun onChanged(value: Any?) {
        delegate.invoke(value)
    }

    override fun equals(other: Any?): Boolean =
        other is Observer<*> &&
        other is FunctionAdapter &&
        functionDelegate == other.functionDelegate

    override fun hashCode(): Int = functionDelegate.hashCode()
}
