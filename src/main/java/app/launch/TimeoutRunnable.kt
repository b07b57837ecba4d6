package app.launch

/** Receives a launched activity's parsed result. */
fun interface TimeoutRunnable<O> {
    fun onResult(result: O)
}
