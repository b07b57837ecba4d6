package app.call;

import app.enrollment.LicenceService;
import com.mirafen.ui.LicenceActivity;

// Validates the licence and wraps the outcome in a Result.
public final class LicenceCheckCoroutine extends m2.h implements s2.p_2 {
    public final LicenceActivity activity;
    public final String licenceKey;
    public Object scope;

    public LicenceCheckCoroutine(LicenceActivity activity, String licenceKey, k2.d continuation) {
        super(continuation);
        this.activity = activity;
        this.licenceKey = licenceKey;
    }

    @Override
    public Object invokeSuspend(Object obj) {
        Q2.d.S(obj);
        A2.s_2 coroutineScope = (A2.s_2) this.scope;
        LicenceActivity licenceActivity = this.activity;
        String str = this.licenceKey;
        Object result;
        try {
            // Catching Throwable rather than Exception means errors too reach Q2.d.j, so the
            // outcome always comes back wrapped in g2.d.
            result = LicenceService.validate(licenceActivity, str);
        } catch (Throwable th) {
            result = Q2.d.j(th);
        }
        return new g2.d(result);
    }

    @Override
    public Object invoke(Object scope, Object continuation) {
        return ((LicenceCheckCoroutine) create((A2.s_2) scope, (k2.d) continuation)).invokeSuspend(g2.h.a);
    }

    @Override
    public final k2.d create(Object obj, k2.d continuation) {
        String str = this.licenceKey;
        LicenceCheckCoroutine licenceValidationCoroutine = new LicenceCheckCoroutine(this.activity, str, continuation);
        // Stores the scope argument of create on the new instance, where invokeSuspend reads it.
        licenceValidationCoroutine.scope = obj;
        return licenceValidationCoroutine;
    }
}
