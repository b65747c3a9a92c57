/*
 * Keeps the state of WatchRegistry.runWhileCurrent across suspensions: a force flag, old and new
 * values, a KeyedMutexEntry session and a name. invokeSuspend re-enters that method.
 */
package tv.mitalin.iptv.data;

import T0.ContinuationImpl;

public final class WatchStateContinuation extends ContinuationImpl {
    public boolean force;
    public Object result;
    public int state;
    public final WatchRegistry manager;
    public Object newValue;
    public Object oldValue;
    public KeyedMutexEntry session;
    public String name;

    public WatchStateContinuation(WatchRegistry watchRegistry, ContinuationImpl continuation) {
        super(continuation);
        this.manager = watchRegistry;
    }

    @Override
    public final Object invokeSuspend(Object obj) throws WatchStateSupersededException {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        // A WatchStateSupersededException thrown by runWhileCurrent passes through to whoever
        // resumes this frame.
        return this.manager.runWhileCurrent(null, null, null, this);
    }
}
