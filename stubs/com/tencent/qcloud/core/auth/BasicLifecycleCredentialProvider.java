// Stand-in for the COS SDK: hands keys to a CosXmlService.
package com.tencent.qcloud.core.auth;

import com.tencent.qcloud.core.common.QCloudClientException;

public abstract class BasicLifecycleCredentialProvider {
    protected abstract QCloudLifecycleCredentials fetchNewCredentials() throws QCloudClientException;

    public QCloudLifecycleCredentials getCredentials() throws QCloudClientException {
        // Fetches anew on every call, unlike the SDK, which reuses unexpired credentials.
        return fetchNewCredentials();
    }
}
