/*
 * Coroutine body that calls ApiClient.fetchRoster with the activity and its roomName, then returns
 * the JSONObject. Any Exception from the fetch is swallowed and null is returned, so callers must
 * treat null as failure instead of catching. create builds a fresh instance on the given
 * continuation, and invoke runs it with Unit.
 */
package app.call;

import app.enrollment.ApiClient;
import com.mirafen.ui.MeetingActivity;

import org.json.JSONObject;

// Fetches the roster of the activity's room, or null on error.
public final class MeetingDataCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final MeetingActivity activity;

    public MeetingDataCoroutine(MeetingActivity activity, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
    }

    @Override
    public Object invokeSuspend(Object obj) {
        kotlin.ResultKt.throwOnFailure(obj);
        JSONObject jSONObject = null;
        try {
            // roomName is read when the coroutine runs, not when it is built, so a change made
            // between launch and run is picked up.
            jSONObject = ApiClient.fetchRoster(activity, activity.roomName);
        } catch (Exception unused) {
        }
        return jSONObject;
    }

    @Override
    public Object invoke(Object scope, Object continuation) {
        return ((MeetingDataCoroutine) create((kotlinx.coroutines.CoroutineScope) scope, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation continuation) {
        return new MeetingDataCoroutine(this.activity, continuation);
    }
}
