/*
 * Coroutine body that sends the item's id and the query string to ApiClient.updateVoicemail, then
 * boxes the int result. Any Exception gives a null result instead of being thrown on. create
 * copies the activity, item and query onto a new instance for the given continuation, and invoke
 * runs that copy with Unit.
 */
package app.call;

import app.enrollment.ApiClient;
import com.mirafen.ui.VoicemailActivity;
import app.calls.VoiceMessage;

// Applies an action to one voicemail via updateVoicemail; returns its result, or null on error.
public final class VoicemailCountCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final VoicemailActivity activity;
    public final VoiceMessage item;
    /**
     * Passed unchanged as the third argument of updateVoicemail.
     */
    public final String query;

    public VoicemailCountCoroutine(VoicemailActivity activity, VoiceMessage item, String query, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
        this.item = item;
        this.query = query;
    }

    @Override
    public Object invokeSuspend(Object obj) {
        kotlin.ResultKt.throwOnFailure(obj);
        Integer num = null;
        try {
            // The id is read from the item when the coroutine runs. If an Exception is thrown, the
            // preset null is returned, so null means the update gave no value.
            num = new Integer(ApiClient.updateVoicemail(activity, item.getId(), query));
        } catch (Exception unused) {
        }
        return num;
    }

    @Override
    public Object invoke(Object scope, Object continuation) {
        return ((VoicemailCountCoroutine) create((kotlinx.coroutines.CoroutineScope) scope, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation continuation) {
        String str = this.query;
        return new VoicemailCountCoroutine(this.activity, item, str, continuation);
    }
}
