// Stand-in for the COS SDK: the regions a bucket can live in.
package com.tencent.cos.xml.common;

public enum Region {
    AP_Beijing("ap-beijing"),
    AP_Guangzhou("ap-guangzhou"),
    AP_Shanghai("ap-shanghai"),
    AP_Chengdu("ap-chengdu"),
    AP_Hongkong("ap-hongkong");

    private final String region;

    Region(String region) {
        this.region = region;
    }

    public String getRegion() {
        return region;
    }
}
