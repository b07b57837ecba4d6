package app.call;

import app.enrollment.ApiClient;
import com.mirafen.ui.MeetingsActivity;

import org.json.JSONObject;

// Fetches the meeting list, or null on error.
public final class MeetingsFetchCoroutine extends m2.h implements s2.p_2 {
    public final MeetingsActivity activity;

    public MeetingsFetchCoroutine(MeetingsActivity activity, k2.d continuation) {
        super(continuation);
        this.activity = activity;
    }

    @Override
    public Object invokeSuspend(Object obj) {
        Q2.d.S(obj);
        JSONObject jSONObject = null;
        // Any exception from fetchMeetings ends as null, so a null result covers failure.
        try {
            jSONObject = ApiClient.fetchMeetings(activity);
        } catch (Exception unused) {
        }
        return jSONObject;
    }

    @Override
    public Object invoke(Object scope, Object continuation) {
        return ((MeetingsFetchCoroutine) create((A2.s_2) scope, (k2.d) continuation)).invokeSuspend(g2.h.a);
    }

    @Override
    public final k2.d create(Object obj, k2.d continuation) {
        // Only the activity carries over; each create builds a fresh instance for the new
        // continuation.
        return new MeetingsFetchCoroutine(this.activity, continuation);
    }
}
