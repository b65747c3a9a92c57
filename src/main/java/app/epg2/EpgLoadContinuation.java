package app.epg2;

import java.util.List;
import java.util.Map;

import app.tracking.DispatchLambda;

/**
 * Filters channels through ChannelCategoryFilter with the category, then through a DispatchLambda
 * carrying the query and lookup.
 */
public final class EpgLoadContinuation extends T0.i_2 implements a1.p_2 {
    public final List items;
    public final String category;
    public final String query;
    public final Object lookup;
    public EpgLoadContinuation(List channels, String category, String query, Map lookup, R0.d_2 completion) {
        super(2, completion);
        this.items = channels;
        this.category = category;
        this.query = query;
        this.lookup = lookup;



    }

    @Override
    public final R0.d_2 create(Object obj, R0.d_2 completion) {
        // create rebuilds from the stored arguments, so every run starts from the same inputs.
        return new EpgLoadContinuation(this.items, this.category, this.query, (Map) this.lookup, completion);
    }
    @Override
    public final Object invoke(Object p1, Object p2) {
        Object result = ((EpgLoadContinuation) create((j1.B_2) p1, (R0.d_2) p2)).invokeSuspend(N0.n_2.a);
        return result;
    }
    @Override
    public final Object invokeSuspend(Object result) {
        S0.a_2 cs = S0.a_2.COROUTINE_SUSPENDED;
        B1.m_2.Q(result);
        O0.k base = O0.l_2.q0(items);
        h1.g_2 byCategory = h1.l_2.j0(base, new ChannelCategoryFilter(this.category,0));
        h1.g_2 byQuery = h1.l_2.j0(byCategory, new DispatchLambda(this.query, 7, this.lookup));
        // with no category and no query, only the first 500 channels are taken
        if(this.category==null && this.query.length()==0)
        {return h1.l_2.q0(h1.l_2.p0(byQuery,500));}
        else
        {return h1.l_2.q0(byQuery);}

    }
}
