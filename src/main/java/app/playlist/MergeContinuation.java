/*
 * Continuation for the static ChannelKeyUtils.merge. On resume it records the value in result,
 * sets the sign bit of label and re-enters merge with null and false in place of the middle
 * arguments, passing itself.
 */
package app.playlist;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import tv.mitalin.iptv.data.db.PlaylistEntity;

public final class MergeContinuation extends ContinuationImpl {
    /**
     * Nothing in this class sets the L$ and Z$ fields; any values they hold are written by code
     * outside it and stay on this object between resumes.
     */
    public Object L$0;
    public Object L$1;
    public List L$2;
    public List L$3;
    public List L$4;
    public Map L$5;
    public Map L$6;
    public Map L$7;
    public Iterator L$8;
    public Map L$9;
    public PlaylistEntity L$10;
    public Collection L$11;
    public boolean Z$0;
    public Object result;
    public int label;
    public final ChannelKeyUtils this$0;

    public MergeContinuation(ChannelKeyUtils repository, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = repository;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // merge is static, so the repository goes in as the first argument instead of being the
        // call target.
        return ChannelKeyUtils.merge(this.this$0, null, false, this);
    }
}
