package app.call;

import app.enrollment.ApiClient;
import com.mirafen.ui.HomeActivity;

import org.json.JSONObject;

// Fetches the home screen's voicemails, or null on error.
public final class HomeDataFetchCoroutine extends m2.h implements s2.p_2 {
    public final HomeActivity activity;

    public HomeDataFetchCoroutine(HomeActivity activity, k2.d continuation) {
        super(continuation);
        this.activity = activity;
    }

    @Override
    public Object invokeSuspend(Object obj) {
        Q2.d.S(obj);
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
        return ((HomeDataFetchCoroutine) create((A2.s_2) scope, (k2.d) continuation)).invokeSuspend(g2.h.a);
    }

    @Override
    public final k2.d create(Object obj, k2.d continuation) {
        // Only the activity carries over; each create builds a fresh instance bound to the new
        // continuation.
        return new HomeDataFetchCoroutine(this.activity, continuation);
    }
}
