/*
 * Coroutine body that calls ApiClient.fetchMeetings for the activity and returns the resulting
 * JSONObject. An Exception leaves the preset null as the result, so null stands for any caught
 * failure, while Errors are not caught. create makes a new instance tied to the given
 * continuation, and invoke runs it with Unit.
 */
package app.call;

import app.enrollment.ApiClient;
import com.mirafen.ui.MeetingsActivity;

import org.json.JSONObject;

// Fetches the meeting list, or null on error.
public final class MeetingsFetchCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final MeetingsActivity activity;

    public MeetingsFetchCoroutine(MeetingsActivity activity, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
    }

    @Override
    public Object invokeSuspend(Object obj) {
        // A failed resume value is rethrown here, before any fetch starts.
        kotlin.ResultKt.throwOnFailure(obj);
        JSONObject jSONObject = null;
        try {
            jSONObject = ApiClient.fetchMeetings(activity);
        } catch (Exception unused) {
        }
        return jSONObject;
    }

    @Override
    public Object invoke(Object scope, Object continuation) {
        return ((MeetingsFetchCoroutine) create((kotlinx.coroutines.CoroutineScope) scope, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation continuation) {
        return new MeetingsFetchCoroutine(this.activity, continuation);
    }
}
