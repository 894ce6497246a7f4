// Stand-in for the COS SDK: what a finished transfer gives back.
package com.tencent.cos.xml.model;

public class CosXmlResult {
    public String accessUrl;
}
