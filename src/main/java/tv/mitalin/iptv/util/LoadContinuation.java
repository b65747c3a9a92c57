/*
 * Continuation that stores the resumed result and re-enters AppUpdateManager.download, passing
 * itself. It sets the sign bit of label first.
 */
package tv.mitalin.iptv.util;

public final class LoadContinuation extends T0.c_2 {
    public Object result;
    public int label;
    public final AppUpdateManager loader;

    public LoadContinuation(AppUpdateManager loader, T0.c_2 continuation) {
        super(continuation);
        this.loader = loader;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        result = $result;
        label |= Integer.MIN_VALUE;
        Object value = loader.download(null, null, null, false, null, this);
        // COROUTINE_SUSPENDED passes through unchanged; any other value is wrapped in N0.h_2.
        return value == S0.a_2.COROUTINE_SUSPENDED ? value : new N0.h_2(value);
    }
}
