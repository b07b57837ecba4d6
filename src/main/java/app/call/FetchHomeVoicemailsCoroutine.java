/*
 * A hand-written suspend lambda that makes one blocking voicemail request for the home screen.
 * invoke builds a fresh copy through create and runs invokeSuspend at once. invokeSuspend never
 * suspends, so the request runs on the caller's thread, and the JSON reply or null comes back
 * directly as invoke's result.
 */
package app.call;

import app.enrollment.ApiClient;
import com.mirafen.ui.HomeActivity;

import org.json.JSONObject;

// Fetches the home screen's voicemails, or null on error.
public final class FetchHomeVoicemailsCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final HomeActivity activity;

    public FetchHomeVoicemailsCoroutine(HomeActivity activity, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
    }

    @Override
    public Object invokeSuspend(Object obj) {
        // Rethrows only when resumed with a failed Result; invoke always passes Unit, so this
        // passes straight through there.
        kotlin.ResultKt.throwOnFailure(obj);
        JSONObject jSONObject = null;
        // Any exception from fetchVoicemails ends as a null result instead of reaching the caller.
        try {
            jSONObject = ApiClient.fetchVoicemails(activity);
        } catch (Exception unused) {
        }
        return jSONObject;
    }

    @Override
    public Object invoke(Object scope, Object continuation) {
        // The scope argument is cast but create does not use it.
        return ((FetchHomeVoicemailsCoroutine) create((kotlinx.coroutines.CoroutineScope) scope, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation continuation) {
        // Only the activity carries over; each create builds a fresh instance bound to the new
        // continuation.
        return new FetchHomeVoicemailsCoroutine(this.activity, continuation);
    }
}
