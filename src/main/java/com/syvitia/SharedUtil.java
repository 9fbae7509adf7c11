/*
 * Opens one SharedPreferences store when constructed and declares native getters and setters for a
 * version code, a start count and a restore flag, each of which may throw a checked exception.
 */
package com.syvitia;

import GameKillerApp0.BmGame;
import GameKillerApp0.hidden.Hidden0;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedUtil {
    private final SharedPreferences preferences;

    // The method bodies below are implemented in native code and bound here.
    static {
        BmGame.registerNativesForClass(6, SharedUtil.class);
        Hidden0.special_clinit_6_70(SharedUtil.class);
    }

    public SharedUtil(Context context) {
        // Mode 0 is Context.MODE_PRIVATE, so only this app can read or write the file.
        this.preferences = context.getSharedPreferences("BAfq0*G$", 0);
    }

    public native Integer getVersionCode() throws Exception;

    public native void setVersionCode(int code) throws Exception;

    public native Integer getStartCount() throws Exception;

    public native void setStartCount(int count) throws Exception;

    public native boolean getRestoreFlag() throws Exception;

    public native void setRestoreFlag(boolean flag) throws Exception;
}
