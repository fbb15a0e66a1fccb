/*
 * Stand-in for the voice chat SDK (a device and a cloud service that can't be had here): a plain
 * holder of the binding (login) answer, code 69635.
 */
package com.yunva.im.sdk.lib.model.login;

public class ImThirdLoginResp {
    private final int result;
    private final String describe;

    public ImThirdLoginResp(int result, String describe) {
        this.result = result;
        this.describe = describe;
    }

    public int getResult() {
        return result;
    }

    public String getDescribe() {
        return describe;
    }
}
