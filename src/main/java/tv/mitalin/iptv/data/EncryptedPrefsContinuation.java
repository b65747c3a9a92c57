/*
 * Saves the state of a suspended SettingsSync.syncChannels call: several strings, a
 * SharedPreferences, a LinkedHashMap and an int stay in fields between resumptions. invokeSuspend
 * stores the resumed value, sets the sign bit of label and calls syncChannels again with null
 * arguments and this object.
 */
package tv.mitalin.iptv.data;

import android.content.SharedPreferences;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;

import javax.crypto.NoSuchPaddingException;

public final class EncryptedPrefsContinuation extends T0.c_2 {
    public SettingsSync L$0;
    public String L$1;
    public String L$2;
    public SharedPreferences L$3;
    public String L$4;
    public String L$5;
    public LinkedHashMap L$6;
    public int I$0;
    public Object result;
    public int label;
    public final SettingsSync this$0;

    @Override
    public final Object invokeSuspend(Object obj) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.syncChannels(null, null, this);
    }

    public EncryptedPrefsContinuation(SettingsSync settingsSync, T0.c_2 continuation) {
        super(continuation);
        this.this$0 = settingsSync;
    }
}
