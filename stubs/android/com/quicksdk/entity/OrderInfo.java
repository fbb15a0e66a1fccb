/*
 * Stand-in for the channel SDK (sign-in and billing), which can't be had here and is not rebuilt.
 * An order the game hands to Payment.pay; toString gives every field, for the log.
 */
package com.quicksdk.entity;

public class OrderInfo {
    private int amount, count;
    private String callbackUrl, cpOrderID, externalParams, extrasParams, goodsID, goodsName;

    public void setAmount(int v) { amount = v; }
    public void setCount(int v) { count = v; }
    public void setCallbackUrl(String v) { callbackUrl = v; }
    public void setCpOrderID(String v) { cpOrderID = v; }
    public void setExternalParams(String v) { externalParams = v; }
    public void setExtrasParams(String v) { extrasParams = v; }
    public void setGoodsID(String v) { goodsID = v; }
    public void setGoodsName(String v) { goodsName = v; }

    public String getCpOrderID() {
        return cpOrderID;
    }

    @Override
    public String toString() {
        return "amount=" + amount + " count=" + count + " goods=" + goodsID + "/" + goodsName
                + " callback=" + callbackUrl + " cpOrder=" + cpOrderID + " external=" + externalParams
                + " extras=" + extrasParams;
    }
}
