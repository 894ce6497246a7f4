// Stand-in for the COS SDK: a download into a local file.
package com.tencent.cos.xml.model.object;

import com.tencent.cos.xml.model.CosXmlRequest;

public class GetObjectRequest extends CosXmlRequest {
    public GetObjectRequest(String bucket, String cosPath, String savePath) {
        super(bucket, cosPath, savePath);
    }
}
