package app.call;

import app.enrollment.LicenceService;
import com.mirafen.ui.HomeActivity;

// Runs the licence check for the given string and wraps the outcome in a Result.
public final class HomeSessionCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final HomeActivity activity;
    public final String uri;
    public Object scope;

    public HomeSessionCoroutine(HomeActivity activity, String uri, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public Object invokeSuspend(Object obj) {
        kotlin.ResultKt.throwOnFailure(obj);
        kotlinx.coroutines.CoroutineScope coroutineScope = (kotlinx.coroutines.CoroutineScope) this.scope;
        HomeActivity homeActivity = this.activity;
        String str = this.uri;
        Object result;
        // Throwable is caught, not just Exception, so errors as well go through createFailure and come
        // back inside a Result instead of escaping.
        try {
            result = LicenceService.validate(homeActivity, str);
        } catch (Throwable th) {
            result = kotlin.ResultKt.createFailure(th);
        }
        return LicenceCheckKt.resultOf(result);
    }

    @Override
    public Object invoke(Object scope, Object continuation) {
        return ((HomeSessionCoroutine) create((kotlinx.coroutines.CoroutineScope) scope, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation continuation) {
        String str = this.uri;
        HomeSessionCoroutine homeCapabilityCoroutine = new HomeSessionCoroutine(this.activity, str, continuation);
        // The scope passed to create is stored on the copy before invokeSuspend runs; most other
        // coroutines in this package drop it.
        homeCapabilityCoroutine.scope = obj;
        return homeCapabilityCoroutine;
    }
}
