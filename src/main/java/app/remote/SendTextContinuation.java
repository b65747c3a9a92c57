package app.remote;

import org.json.JSONObject;

import app.coroutines.ArityLambda;
import app.coroutines.types.TwoArgFunction;
import app.kotlin.AppHelpers;
import app.model.UnitObject;

/**
 * Coroutine body that posts a mode and a text to the "/text" path of the currently selected paired
 * TV.
 */
public final class SendTextContinuation extends ArityLambda implements TwoArgFunction {
    public final String mode;
    public final String text;
    public final DiscoveryManager discoveryManager;

    public SendTextContinuation(DiscoveryManager discoveryManager, String mode, String text, R0.d_2 continuation) {
        super(2, continuation);
        this.discoveryManager = discoveryManager;
        this.mode = mode;
        this.text = text;
    }

    @Override
    public final R0.d_2 create(Object obj, R0.d_2 continuation) {
        SendTextContinuation sendTextContinuation = new SendTextContinuation(this.discoveryManager, this.mode, this.text, continuation);
        return sendTextContinuation;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // Each invoke builds a fresh copy, so separate runs share no state.
        return ((SendTextContinuation) create((j1.B_2) p1, (R0.d_2) p2)).invokeSuspend(UnitObject.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            S0.a_2 coroutineSingletons = S0.a_2.COROUTINE_SUSPENDED;
            // A failure carried in result from the previous step is rethrown before any work is
            // done.
            AppHelpers.throwIfFailure(result);
            PairedTvRecord paired = this.discoveryManager.pairedStore.getSelected();
            if (paired == null) {
                // With no selected TV, this returns a 401 UNAUTHORIZED result and makes no
                // request.
                return new RemoteActionResult(401, false, "UNAUTHORIZED", "No paired TV selected.", 0L, null, null, 240);
            }
            TvRemoteEndpoint endpoint = new TvRemoteEndpoint(paired.host, paired.port, paired.token, paired.pairKeyBase64);
            String mode = this.mode;
            String text = this.text;
            RemoteClient remoteClient = this.discoveryManager.client;
            // getClass() throws NullPointerException if client is null, and does so before the
            // JSON is built.
            remoteClient.getClass();
            JSONObject json = new JSONObject();
            // The body is {"mode": mode, "text": text}. A null value leaves that key out, because
            // JSONObject.put with null removes the key.
            json.put("mode", mode);
            json.put("text", text);
            return remoteClient.sendJson(endpoint, "/text", json);
        } catch (Throwable t) {
            // Any Throwable, including the checked JSONException, is rethrown unchanged.
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
