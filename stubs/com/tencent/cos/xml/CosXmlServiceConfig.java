// Stand-in for the COS SDK: where a CosXmlService keeps its buckets.
package com.tencent.cos.xml;

public class CosXmlServiceConfig {
    boolean isHttps;
    String appid;
    String region;

    public static class Builder {
        private final CosXmlServiceConfig config = new CosXmlServiceConfig();

        public Builder isHttps(boolean isHttps) {
            config.isHttps = isHttps;
            return this;
        }

        public Builder setAppidAndRegion(String appid, String region) {
            config.appid = appid;
            return setRegion(region);
        }

        public Builder setRegion(String region) {
            config.region = region;
            return this;
        }

        /**
         * The flag is ignored in this stub, while the COS SDK uses it to turn on its debug
         * logging.
         */
        public Builder setDebuggable(boolean debuggable) {
            return this;
        }

        public CosXmlServiceConfig builder() {
            return config;
        }
    }
}
