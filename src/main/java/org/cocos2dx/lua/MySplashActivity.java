/*
 * Shows a white splash screen, then opens UpdateActivity and finishes itself, so Back cannot
 * return to the splash.
 */
package org.cocos2dx.lua;

import android.content.Intent;
import android.graphics.Color;

import com.quicksdk.QuickSdkSplashActivity;

public class MySplashActivity extends QuickSdkSplashActivity {

	public int getBackgroundColor()
	{
	     return Color.WHITE;
	}

    public void onSplashStop() {
        Intent intent = new Intent(this, UpdateActivity.class );
        startActivity( intent );
        finish();
    }
}
