/*
 * Stand-in for the voice chat SDK (a device and a cloud service that can't be had here): a plain
 * holder of the record answer, code 102402.
 */
package com.yunva.im.sdk.lib.model.tool;

public class ImAudioRecordResp {
    private final long time;
    private final String strfilepath;
    private final String ext;

    public ImAudioRecordResp(long time, String strfilepath, String ext) {
        this.time = time;
        this.strfilepath = strfilepath;
        this.ext = ext;
    }

    /** Length of the record in ms. */
    public long getTime() {
        return time;
    }

    public String getStrfilepath() {
        return strfilepath;
    }

    public String getExt() {
        return ext;
    }
}
