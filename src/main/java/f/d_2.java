/*
 * Lifecycle observer that ties one keyed callback to a registry's lifecycle. On start it registers
 * the callback with its contract under the key and hands over any result waiting for that key. On
 * stop it unregisters the callback, and on destroy it asks the registry to drop the key.
 */
package f;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.LinkedHashMap;

public final class d_2 implements LifecycleEventObserver {

    public final i_2 e;
    public final String f;
    public final b_2 g;
    public final g.a_2 h;

    public d_2(i_2 registry, String key, b_2 callback, g.a_2 contract) {
        this.e = registry;
        this.f = key;
        this.g = callback;
        this.h = contract;
    }

    @Override
    public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        i_2 registry = this.e;
        String key = this.f;
        b_2 callback = this.g;
        g.a_2 contract = this.h;

        if (Lifecycle.Event.ON_START == event) {
            registry.e.put(key, new e_2(contract, callback));

            LinkedHashMap pendingResults = registry.f_3;
            // Each entry is removed before the callback runs, so a waiting result is delivered
            // only once. A pending result is delivered before a bundle-saved one.
            if (pendingResults.containsKey(key)) {
                Object pendingResult = pendingResults.get(key);
                pendingResults.remove(key);
                callback.a(pendingResult);
            }

            Bundle savedBundle = registry.g;
            a_2 savedResult = (a_2) B1.d_2.t(key, savedBundle);
            if (savedResult != null) {
                savedBundle.remove(key);
                int resultCode = savedResult.e;
                // A saved entry is converted through the contract, from its stored data and result
                // code, before it is delivered.
                callback.a(contract.c(savedResult.f, resultCode));
            }
        } else if (Lifecycle.Event.ON_STOP == event) {
            registry.e.remove(key);
        } else if (Lifecycle.Event.ON_DESTROY == event) {
            registry.e(key);
        }
    }
}
