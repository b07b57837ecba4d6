package app.call;

import app.enrollment.ApiClient;
import com.mirafen.ui.HomeActivity;

import org.json.JSONObject;

// Sends two strings via sendPresenceForContext; returns the JSON reply, or null on error.
public final class HomeFetchCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final HomeActivity activity;
    public final String query;
    public final String filter;

    public HomeFetchCoroutine(HomeActivity activity, String query, String filter, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
        this.query = query;
        this.filter = filter;
    }

    @Override
    public Object invokeSuspend(Object obj) {
        kotlin.ResultKt.throwOnFailure(obj);
        JSONObject jSONObject = null;
        // Any exception from sendPresenceForContext ends as a null result instead of propagating
        // to the caller.
        try {
            jSONObject = ApiClient.sendPresenceForContext(activity, query, filter);
        } catch (Exception unused) {
        }
        return jSONObject;
    }

    @Override
    public Object invoke(Object scope, Object continuation) {
        return ((HomeFetchCoroutine) create((kotlinx.coroutines.CoroutineScope) scope, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation continuation) {
        // The copy keeps both strings and the activity but takes the new continuation, so a
        // restarted run sends the same arguments.
        String str = this.query;
        String str2 = this.filter;
        return new HomeFetchCoroutine(this.activity, str, str2, continuation);
    }
}
