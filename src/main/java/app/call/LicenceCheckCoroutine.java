/*
 * Coroutine body that runs LicenceService.validate for the key it was built with and hands the
 * value, or a failure made from the caught Throwable, to LicenceCheckKt.resultOf. create copies
 * the activity and key into a new instance bound to the given continuation and stores the scope
 * object. invoke then runs invokeSuspend on that copy with Unit. validate is a plain call with no
 * suspension point, so it runs on whatever dispatcher launched the coroutine.
 */
package app.call;

import app.enrollment.LicenceService;
import com.mirafen.ui.LicenceActivity;

// Validates the licence and wraps the outcome in a Result.
public final class LicenceCheckCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final LicenceActivity activity;
    public final String licenceKey;
    public Object scope;

    public LicenceCheckCoroutine(LicenceActivity activity, String licenceKey, kotlin.coroutines.Continuation continuation) {
        // Arity 2 matches Function2, which takes the scope and the continuation.
        super(2, continuation);
        this.activity = activity;
        this.licenceKey = licenceKey;
    }

    @Override
    public Object invokeSuspend(Object obj) {
        // Rethrows if the resume value is a failure; from invoke it is Unit, so this check passes.
        kotlin.ResultKt.throwOnFailure(obj);
        kotlinx.coroutines.CoroutineScope coroutineScope = (kotlinx.coroutines.CoroutineScope) this.scope;
        LicenceActivity licenceActivity = this.activity;
        String str = this.licenceKey;
        Object result;
        try {
            // Catching Throwable rather than Exception means errors too reach createFailure, so the
            // outcome always comes back wrapped in a Result.
            result = LicenceService.validate(licenceActivity, str);
        } catch (Throwable th) {
            result = kotlin.ResultKt.createFailure(th);
        }
        return LicenceCheckKt.resultOf(result);
    }

    @Override
    public Object invoke(Object scope, Object continuation) {
        return ((LicenceCheckCoroutine) create((kotlinx.coroutines.CoroutineScope) scope, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation continuation) {
        String str = this.licenceKey;
        LicenceCheckCoroutine licenceValidationCoroutine = new LicenceCheckCoroutine(this.activity, str, continuation);
        // The scope goes on the fresh copy, because invokeSuspend reads it from that copy.
        licenceValidationCoroutine.scope = obj;
        return licenceValidationCoroutine;
    }
}
