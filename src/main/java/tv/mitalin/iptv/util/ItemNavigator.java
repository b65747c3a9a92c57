package tv.mitalin.iptv.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class ItemNavigator {

    public static N0.f_2 findNext(ArrayList grouping, int which, int owner) {
        List filtered = O0.l_2.V0(grouping, B1.m_2.j(new a1.l_2[]{ErrorSelector.firstOfPair, ErrorSelector.secondOfPair}));

        int index = -1;

        for (int i = 0; i < filtered.size(); i++) {
            N0.f_2 item = (N0.f_2) filtered.get(i);

            // Only the first match counts; the result is the element after it in filtered.
            if (((Number) item.e).intValue() == which && ((Number) item.f).intValue() == owner) {
                index = i;
                break;
            }
        }

        // No pair with this which and owner gives null.
        if (index < 0) {
            return null;
        }

        return (N0.f_2) O0.l_2.B0(filtered, index + 1);
    }

    public static final Set allowedTypes = O0.H_2.f0(new String[]{"series", "tv"});

}
