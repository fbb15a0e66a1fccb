/*
 * Checks two paths through AppActivity under Robolectric: a string pushed toward Lua arrives
 * tagged with the listener handle set just before it, and the activity's lifecycle reaches the
 * SDK's log in order.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;

import com.quicksdk.Sdk;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    @Test
    public void lifecycleReachesTheSdkAndPushReachesTheListenerSet() throws Exception {
        ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
        LuaJavaBridge.setPlatfromListener(5);
        LuaJavaBridge.pushPlatformFunc("hello|1");
        Phone.settle(0);
        // Phone.lua formats each delivery as "<handle>:<value>", here handle 5 and the pushed
        // string.
        assertEquals(Arrays.asList("5:hello|1"), Phone.lua());
        game.pause().stop().destroy();
        // setup() created and resumed the activity, which supplies the single onResume before the
        // pause, stop and destroy the controller drives.
        assertEquals(Arrays.asList("onResume", "onPause", "onStop", "onDestroy"), Phone.log(Sdk.TAG));
    }
}
