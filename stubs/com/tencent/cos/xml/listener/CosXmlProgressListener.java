// Stand-in for the COS SDK: hears how far a transfer is.
package com.tencent.cos.xml.listener;

public interface CosXmlProgressListener {
    void onProgress(long complete, long target);
}
