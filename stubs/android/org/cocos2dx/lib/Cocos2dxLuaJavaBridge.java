/*
 * Stand-in for the Cocos2d-x engine's Lua bridge: no Lua VM stands behind it. Every string sent
 * to a Lua function handle is logged under TAG as "<handle>:<value>", where tests and the start
 * read it.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {
    public static final String TAG = "Cocos2dxLua";

    /**
     * Only logs and returns 0; Cocos2d-x calls the Lua function.
     */
    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        Log.i(TAG, luaFunctionId + ":" + value);
        return 0;
    }
}
