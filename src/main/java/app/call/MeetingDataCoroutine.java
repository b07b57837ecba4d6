package app.call;

import app.enrollment.ApiClient;
import com.mirafen.ui.MeetingActivity;

import org.json.JSONObject;

// Fetches the roster of the activity's room, or null on error.
public final class MeetingDataCoroutine extends m2.h implements s2.p_2 {
    public final MeetingActivity activity;

    public MeetingDataCoroutine(MeetingActivity activity, k2.d continuation) {
        super(continuation);
        this.activity = activity;
    }

    @Override
    public Object invokeSuspend(Object obj) {
        Q2.d.S(obj);
        JSONObject jSONObject = null;
        try {
            // roomName is read when the coroutine runs, not when it is built; any exception from
            // fetchRoster yields null.
            jSONObject = ApiClient.fetchRoster(activity, activity.roomName);
        } catch (Exception unused) {
        }
        return jSONObject;
    }

    @Override
    public Object invoke(Object scope, Object continuation) {
        return ((MeetingDataCoroutine) create((A2.s_2) scope, (k2.d) continuation)).invokeSuspend(g2.h.a);
    }

    @Override
    public final k2.d create(Object obj, k2.d continuation) {
        // Only the activity is carried over into the copy.
        return new MeetingDataCoroutine(this.activity, continuation);
    }
}
