/*
 * A hand-written suspend lambda for one presence update that carries the activity, the state and
 * the message. invoke builds a fresh copy through create and runs invokeSuspend at once.
 * invokeSuspend never suspends, so the blocking request happens on the caller's thread. The
 * server's JSON reply, or null on failure, comes back as invoke's result.
 */
package app.call;

import app.enrollment.ApiClient;
import com.mirafen.ui.HomeActivity;

import org.json.JSONObject;

// Sends two strings via sendPresenceForContext; returns the JSON reply, or null on error.
public final class SendPresenceCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final HomeActivity activity;
    public final String state;
    public final String message;

    public SendPresenceCoroutine(HomeActivity activity, String state, String message, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
        this.state = state;
        this.message = message;
    }

    @Override
    public Object invokeSuspend(Object obj) {
        // Rethrows only when resumed with a failed Result; invoke always passes Unit.
        kotlin.ResultKt.throwOnFailure(obj);
        JSONObject jSONObject = null;
        // Any exception from sendPresenceForContext ends as a null result instead of propagating
        // to the caller.
        try {
            jSONObject = ApiClient.sendPresenceForContext(activity, state, message);
        } catch (Exception unused) {
        }
        return jSONObject;
    }

    @Override
    public Object invoke(Object scope, Object continuation) {
        // A fresh instance per call, so this object's own continuation is never used for the run.
        return ((SendPresenceCoroutine) create((kotlinx.coroutines.CoroutineScope) scope, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation continuation) {
        // The copy keeps both strings and the activity but takes the new continuation, so a
        // restarted run sends the same arguments.
        return new SendPresenceCoroutine(this.activity, this.state, this.message, continuation);
    }
}
