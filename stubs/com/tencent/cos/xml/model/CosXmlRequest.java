// Stand-in for the COS SDK: one object of a bucket and the local file it goes to or comes from.
package com.tencent.cos.xml.model;

import com.tencent.cos.xml.listener.CosXmlProgressListener;

public class CosXmlRequest {
    public final String bucket;
    public final String cosPath;
    public final String path;
    private CosXmlProgressListener progressListener;

    protected CosXmlRequest(String bucket, String cosPath, String path) {
        this.bucket = bucket;
        this.cosPath = cosPath;
        this.path = path;
    }

    public void setProgressListener(CosXmlProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public CosXmlProgressListener getProgressListener() {
        return progressListener;
    }
}
