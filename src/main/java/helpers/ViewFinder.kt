package helpers

import android.content.Intent

/** An activity-result contract: turns what an activity returned with input I into an O. */
fun interface ViewFinder<I, O> {
    fun parseResult(data: Intent?, resultCode: Int): O
}
