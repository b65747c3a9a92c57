/*
 * Coroutine body that sends a text action to the TV currently selected in the manager's paired
 * store. It builds an endpoint from the paired record's host, port, token and key. It then posts a
 * JSON object with "mode" and "text" to the "/text" path through the manager's client and returns
 * what sendJson returns. With no paired TV it returns a 401 "UNAUTHORIZED" RemoteActionResult
 * without sending anything. Any failure, checked or not, is rethrown unchanged.
 */
package app.remote;

import org.json.JSONObject;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class SendTextContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public final String mode;
    public final String text;
    public final DiscoveryManager discoveryManager;

    public SendTextContinuation(DiscoveryManager discoveryManager, String mode, String text, Continuation continuation) {
        super(2, continuation);
        this.discoveryManager = discoveryManager;
        this.mode = mode;
        this.text = text;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Each launch gets a fresh instance bound to the given continuation, copying the captured
        // manager, mode and text.
        SendTextContinuation sendTextContinuation = new SendTextContinuation(this.discoveryManager, this.mode, this.text, continuation);
        return sendTextContinuation;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // The scope argument is only cast; the body runs at once with Unit as its input.
        return ((SendTextContinuation) create((CoroutineScope) p1, (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
            // If the coroutine was resumed with a failure, it is thrown here before any lookup or
            // send.
            ResultKt.throwOnFailure(result);
            PairedTvRecord paired = this.discoveryManager.getPairedStore().getTargetTv();
            if (paired == null) {
                // A 401 result is built locally when no TV is paired, so callers get the same
                // result type as a real response.
                return new RemoteActionResult(401, false, "UNAUTHORIZED", "No paired TV selected.", null, 0L, null, null);
            }
            TvRemoteEndpoint endpoint = new TvRemoteEndpoint(paired.getHost(), paired.getPort(), paired.getToken(), paired.getPairKeyBase64());
            String mode = this.mode;
            String text = this.text;
            RemoteClient remoteClient = this.discoveryManager.getClient();
            // Calling getClass() forces an immediate NullPointerException if the manager has no
            // client.
            remoteClient.getClass();
            JSONObject json = new JSONObject();
            json.put("mode", mode);
            json.put("text", text);
            return remoteClient.sendJson(endpoint, "/text", json);
        } catch (Throwable t) {
            // Exceptions such as JSONException from put are rethrown as they are, not wrapped.
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The generic cast is not checked at runtime, so the original throwable propagates; the
        // RuntimeException return type only lets callers write "throw".
        throw (T) thrown;
    }
}
