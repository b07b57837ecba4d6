package app.call;

import app.enrollment.LicenceService;
import com.mirafen.ui.HomeActivity;

// Runs the licence check for the given string and wraps the outcome in a Result.
public final class HomeSessionCoroutine extends m2.h implements s2.p_2 {
    public final HomeActivity activity;
    public final String uri;
    public Object scope;

    public HomeSessionCoroutine(HomeActivity activity, String uri, k2.d continuation) {
        super(continuation);
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public Object invokeSuspend(Object obj) {
        Q2.d.S(obj);
        A2.s_2 coroutineScope = (A2.s_2) this.scope;
        HomeActivity homeActivity = this.activity;
        String str = this.uri;
        Object result;
        // Throwable is caught, not just Exception, so errors as well go through Q2.d.j and come
        // back inside g2.d instead of escaping.
        try {
            result = LicenceService.validate(homeActivity, str);
        } catch (Throwable th) {
            result = Q2.d.j(th);
        }
        return new g2.d(result);
    }

    @Override
    public Object invoke(Object scope, Object continuation) {
        return ((HomeSessionCoroutine) create((A2.s_2) scope, (k2.d) continuation)).invokeSuspend(g2.h.a);
    }

    @Override
    public final k2.d create(Object obj, k2.d continuation) {
        String str = this.uri;
        HomeSessionCoroutine homeCapabilityCoroutine = new HomeSessionCoroutine(this.activity, str, continuation);
        // The scope passed to create is stored on the copy before invokeSuspend runs; most other
        // coroutines in this package drop it.
        homeCapabilityCoroutine.scope = obj;
        return homeCapabilityCoroutine;
    }
}
