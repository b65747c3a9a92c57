/*
 * Keeps the working state of AccountApiClient.loadPreferences across suspensions: the context,
 * SharedPreferences, an ordered entries map with its iterator, the index, the key fields and a
 * flag. invokeSuspend re-enters loadPreferences.
 */
package tv.mitalin.iptv.data;

import android.content.Context;
import android.content.SharedPreferences;

import T0.ContinuationImpl;

import java.util.Iterator;
import java.util.LinkedHashMap;

public final class PrefsLoadContinuation extends ContinuationImpl {
    /**
     * A mutable working slot, separate from owner, which is the fixed client whose loadPreferences
     * is resumed.
     */
    public AccountApiClient api;
    public Context context;
    public boolean flag;
    public LinkedHashMap entries;
    public Iterator iterator;
    public int index;
    public String name;
    public String key;
    public String currentKey;
    public SharedPreferences prefs;
    public Object result;
    public int state;
    public final AccountApiClient owner;

    public PrefsLoadContinuation(AccountApiClient accountApiClient, ContinuationImpl continuation) {
        super(continuation);
        this.owner = accountApiClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        // Nulls and false are passed; on resume the fields of this object carry the state.
        return this.owner.loadPreferences(null, null, false, this);
    }
}
