/*
 * Stand-in for the voice chat SDK (a device and a cloud service that can't be had here): a plain
 * holder of the recognize answer, code 102409.
 */
package com.yunva.im.sdk.lib.model.tool;

public class ImAudioRecognizeResp {
    private final int errId;
    private final String errMsg;
    private final String url;
    private final String resultInfo;
    private final String ext;

    public ImAudioRecognizeResp(int errId, String errMsg, String url, String resultInfo, String ext) {
        this.errId = errId;
        this.errMsg = errMsg;
        this.url = url;
        this.resultInfo = resultInfo;
        this.ext = ext;
    }

    public int getErrId() {
        return errId;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public String getUrl() {
        return url;
    }

    public String getResultInfo() {
        return resultInfo;
    }

    public String getExt() {
        return ext;
    }
}
