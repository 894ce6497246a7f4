/*
 * Holds the result codes, the input and output records of TXUGCPublish.publishVideo and its
 * listener interface; retCode is 0 on success or the code of the phase that threw.
 */
package com.dorrobex.tencentoss.videoupload;

/**
 * 视频发布的参数、结果和回调
 */
public class TXUGCPublishTypeDef {
    public static final int PUBLISH_RESULT_OK = 0;
    /**
     * 1001 to 1003 follow the three phases in order: apply, upload to the bucket, commit.
     */
    public static final int PUBLISH_RESULT_APPLY_FAILED = 1001;
    public static final int PUBLISH_RESULT_UPLOAD_FAILED = 1002;
    public static final int PUBLISH_RESULT_COMMIT_FAILED = 1003;

    public static class TXPublishParam {
        public String signature;
        public String videoPath;
        public String coverPath;
    }

    public static class TXPublishResult {
        public int retCode;
        public String descMsg;
        public String videoId;
        public String videoURL;
        public String coverURL;
    }

    public interface ITXVideoPublishListener {
        /**
         * Fed only by the video upload's byte counts; the cover's upload reports none.
         */
        void onPublishProgress(long uploadBytes, long totalBytes);

        void onPublishComplete(TXPublishResult result);
    }
}
