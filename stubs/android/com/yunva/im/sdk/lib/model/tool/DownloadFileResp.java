/*
 * Stand-in for the voice chat SDK (a device and a cloud service that can't be had here): a plain
 * holder of the download answer, code 102419.
 */
package com.yunva.im.sdk.lib.model.tool;

public class DownloadFileResp {
    private final int result;
    private final String msg;
    private final String filename;
    private final String fileid;

    public DownloadFileResp(int result, String msg, String filename, String fileid) {
        this.result = result;
        this.msg = msg;
        this.filename = filename;
        this.fileid = fileid;
    }

    public int getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }

    /** Absolute path of the local copy. */
    public String getFilename() {
        return filename;
    }

    public String getFileid() {
        return fileid;
    }
}
