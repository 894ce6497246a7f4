// Stand-in for the COS SDK: keys that last a number of seconds.
package com.tencent.qcloud.core.auth;

public class QCloudLifecycleCredentials {
    final String secretId;
    final String secretKey;
    final long keyDuration;

    public QCloudLifecycleCredentials(String secretId, String secretKey, long keyDuration) {
        this.secretId = secretId;
        this.secretKey = secretKey;
        this.keyDuration = keyDuration;
    }
}
