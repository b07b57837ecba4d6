package app.call;

import app.enrollment.ApiClient;
import com.mirafen.ui.HomeActivity;

import java.util.List;

// Uploads the given list via uploadContacts and returns its count, or null on error.
public final class HomeCountCoroutine extends m2.h implements s2.p_2 {
    public final HomeActivity activity;
    public final List items;

    public HomeCountCoroutine(HomeActivity activity, List items, k2.d continuation) {
        super(continuation);
        this.activity = activity;
        this.items = items;
    }

    @Override
    public Object invokeSuspend(Object obj) {
        Q2.d.S(obj);
        Integer num = null;
        try {
            // An exception from uploadContacts yields null, while any int result, zero included,
            // is boxed, so null alone signals failure.
            num = new Integer(ApiClient.uploadContacts(activity, items));
        } catch (Exception unused) {
        }
        return num;
    }

    @Override
    public Object invoke(Object scope, Object continuation) {
        return ((HomeCountCoroutine) create((A2.s_2) scope, (k2.d) continuation)).invokeSuspend(g2.h.a);
    }

    @Override
    public final k2.d create(Object obj, k2.d continuation) {
        // The list is passed by reference, so changes made to it before the run are seen by the
        // upload.
        List list = this.items;
        return new HomeCountCoroutine(this.activity, list, continuation);
    }
}
