package app.call;

import app.enrollment.ApiClient;
import com.mirafen.ui.HomeActivity;

import org.json.JSONObject;

// Sends two strings via sendPresenceForContext; returns the JSON reply, or null on error.
public final class HomeFetchCoroutine extends m2.h implements s2.p_2 {
    public final HomeActivity activity;
    public final String query;
    public final String filter;

    public HomeFetchCoroutine(HomeActivity activity, String query, String filter, k2.d continuation) {
        super(continuation);
        this.activity = activity;
        this.query = query;
        this.filter = filter;
    }

    @Override
    public Object invokeSuspend(Object obj) {
        Q2.d.S(obj);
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
        return ((HomeFetchCoroutine) create((A2.s_2) scope, (k2.d) continuation)).invokeSuspend(g2.h.a);
    }

    @Override
    public final k2.d create(Object obj, k2.d continuation) {
        // The copy keeps both strings and the activity but takes the new continuation, so a
        // restarted run sends the same arguments.
        String str = this.query;
        String str2 = this.filter;
        return new HomeFetchCoroutine(this.activity, str, str2, continuation);
    }
}
