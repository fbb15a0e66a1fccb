/*
 * Stand-in for the channel SDK (sign-in and billing), which can't be had here and is not rebuilt.
 * Billing: the order is logged and always answered unpaid (onFailed); nothing here pays.
 */
package com.quicksdk;

import android.app.Activity;
import android.util.Log;

import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;

public class Payment {
    private static final Payment instance = new Payment();

    public static Payment getInstance() {
        return instance;
    }

    public void pay(Activity activity, OrderInfo orderInfo, GameRoleInfo roleInfo) {
        Log.i(Sdk.TAG, "pay " + orderInfo + " role: " + roleInfo);
        QuickSDK.getInstance().getPayNotifier().onFailed("-1", "unpaid", orderInfo.getCpOrderID());
    }
}
