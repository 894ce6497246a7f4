// Stand-in for the COS SDK: long-lived keys used for a short time each.
package com.tencent.qcloud.core.auth;

public class ShortTimeCredentialProvider extends BasicLifecycleCredentialProvider {
    private final QCloudLifecycleCredentials credentials;

    public ShortTimeCredentialProvider(String secretId, String secretKey, long keyDuration) {
        credentials = new QCloudLifecycleCredentials(secretId, secretKey, keyDuration);
    }

    @Override
    protected QCloudLifecycleCredentials fetchNewCredentials() {
        return credentials;
    }
}
