// Stand-in for the COS SDK: temporary keys with their session token.
package com.tencent.qcloud.core.auth;

public class SessionQCloudCredentials extends QCloudLifecycleCredentials {
    final String token;

    public SessionQCloudCredentials(String secretId, String secretKey, String token, long keyDuration) {
        super(secretId, secretKey, keyDuration);
        this.token = token;
    }
}
