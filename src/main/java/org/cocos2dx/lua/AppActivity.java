/*
 * Passes the game activity's resume, pause, stop and destroy callbacks on to PlatformSDK, handing
 * it this activity each time; running the engine and everything else is inherited from
 * Cocos2dxActivity.
 */
package org.cocos2dx.lua;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game activity: the engine runs the Lua scripts here. Its lifecycle is passed on to the SDK
 * through PlatformSDK.
 */
public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onResume() {
        super.onResume();
        PlatformSDK.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PlatformSDK.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        PlatformSDK.onStop(this);
    }

    @Override
    protected void onDestroy() {
        // Unlike the other three callbacks, the SDK is told before the engine's own teardown runs
        // rather than after it.
        PlatformSDK.onDestroy(this);
        super.onDestroy();
    }
}
