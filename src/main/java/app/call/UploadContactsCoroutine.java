/*
 * Coroutine body that passes the activity and the list it was built with to
 * ApiClient.uploadContacts, then boxes the int it returns. An Exception leaves the result null, so
 * callers see either the boxed int or null. create puts the same activity and list on a new
 * instance for the given continuation, and invoke runs it with Unit.
 */
package app.call;

import app.enrollment.ApiClient;
import com.mirafen.ui.HomeActivity;

import java.util.List;

// Uploads the given list via uploadContacts and returns its count, or null on error.
public final class UploadContactsCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final HomeActivity activity;
    /**
     * A raw List passed through unchanged; create hands the same reference to each copy.
     */
    public final List items;

    public UploadContactsCoroutine(HomeActivity activity, List items, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
        this.items = items;
    }

    @Override
    public Object invokeSuspend(Object obj) {
        kotlin.ResultKt.throwOnFailure(obj);
        Integer num = null;
        try {
            // Boxing is needed because invokeSuspend returns Object. For example, a return of 3
            // yields Integer 3, while a thrown Exception leaves num null.
            num = new Integer(ApiClient.uploadContacts(activity, items));
        } catch (Exception unused) {
        }
        return num;
    }

    @Override
    public Object invoke(Object scope, Object continuation) {
        return ((UploadContactsCoroutine) create((kotlinx.coroutines.CoroutineScope) scope, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation continuation) {
        List list = this.items;
        return new UploadContactsCoroutine(this.activity, list, continuation);
    }
}
