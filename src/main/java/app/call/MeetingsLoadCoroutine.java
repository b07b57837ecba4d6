package app.call;

import app.calls.ContactEntry;
import app.enrollment.ApiClient;
import com.mirafen.ui.MeetingsActivity;

import org.json.JSONObject;

// Fetches one meeting's roster, or null on error.
public final class MeetingsLoadCoroutine extends m2.h implements s2.p_2 {
    public final MeetingsActivity activity;
    public final ContactEntry item;

    public MeetingsLoadCoroutine(MeetingsActivity activity, ContactEntry item, k2.d continuation) {
        super(continuation);
        this.activity = activity;
        this.item = item;
    }

    @Override
    public Object invokeSuspend(Object obj) {
        Q2.d.S(obj);
        JSONObject jSONObject = null;
        try {
            // The room name comes from the entry given at construction, not from the activity; any
            // exception yields null.
            jSONObject = ApiClient.fetchRoster(activity, item.roomName);
        } catch (Exception unused) {
        }
        return jSONObject;
    }

    @Override
    public Object invoke(Object scope, Object continuation) {
        return ((MeetingsLoadCoroutine) create((A2.s_2) scope, (k2.d) continuation)).invokeSuspend(g2.h.a);
    }

    @Override
    public final k2.d create(Object obj, k2.d continuation) {
        // The copy reuses the same entry object, so it fetches the same room.
        return new MeetingsLoadCoroutine(this.activity, item, continuation);
    }
}
