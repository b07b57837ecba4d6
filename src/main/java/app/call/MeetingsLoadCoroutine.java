/*
 * Coroutine body that fetches the roster for the extension of the MeetingRoom it was built with
 * and returns the JSONObject. Exceptions are swallowed and null is returned, so null covers every
 * caught failure. create keeps the same activity and room on a fresh instance for the given
 * continuation, and invoke runs it with Unit.
 */
package app.call;

import app.calls.MeetingRoom;
import app.enrollment.ApiClient;
import com.mirafen.ui.MeetingsActivity;

import org.json.JSONObject;

// Fetches one meeting's roster, or null on error.
public final class MeetingsLoadCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final MeetingsActivity activity;
    public final MeetingRoom item;

    public MeetingsLoadCoroutine(MeetingsActivity activity, MeetingRoom item, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
        this.item = item;
    }

    @Override
    public Object invokeSuspend(Object obj) {
        kotlin.ResultKt.throwOnFailure(obj);
        JSONObject jSONObject = null;
        try {
            // Keys the roster by the room's extension, while MeetingDataCoroutine passes the
            // activity's roomName to the same call.
            jSONObject = ApiClient.fetchRoster(activity, item.getExtension());
        } catch (Exception unused) {
        }
        return jSONObject;
    }

    @Override
    public Object invoke(Object scope, Object continuation) {
        return ((MeetingsLoadCoroutine) create((kotlinx.coroutines.CoroutineScope) scope, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation continuation) {
        return new MeetingsLoadCoroutine(this.activity, item, continuation);
    }
}
