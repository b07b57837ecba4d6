package app.call;

import app.enrollment.ApiClient;
import com.mirafen.ui.VoicemailActivity;
import app.calls.VoiceMessage;

// Applies an action to one voicemail via updateVoicemail; returns its result, or null on error.
public final class VoicemailCountCoroutine extends m2.h implements s2.p_2 {
    public final VoicemailActivity activity;
    public final VoiceMessage item;
    public final String query;

    public VoicemailCountCoroutine(VoicemailActivity activity, VoiceMessage item, String query, k2.d continuation) {
        super(continuation);
        this.activity = activity;
        this.item = item;
        this.query = query;
    }

    @Override
    public Object invokeSuspend(Object obj) {
        Q2.d.S(obj);
        Integer num = null;
        try {
            // The action string goes to updateVoicemail with the item's id; any exception yields
            // null, while every int, zero included, is boxed.
            num = new Integer(ApiClient.updateVoicemail(activity, item.id, query));
        } catch (Exception unused) {
        }
        return num;
    }

    @Override
    public Object invoke(Object scope, Object continuation) {
        return ((VoicemailCountCoroutine) create((A2.s_2) scope, (k2.d) continuation)).invokeSuspend(g2.h.a);
    }

    @Override
    public final k2.d create(Object obj, k2.d continuation) {
        // The copy keeps the same item and action string, so a rerun repeats the same update.
        String str = this.query;
        return new VoicemailCountCoroutine(this.activity, item, str, continuation);
    }
}
