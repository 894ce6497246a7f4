/*
 * Publishes a video, with an optional cover, in three phases on a background thread. First it
 * posts ApplyUploadUGC with the signature and file names to the host in the vod.host system
 * property. Then it uploads the files to the bucket, region and paths that the answer names, using
 * the answer's temporary keys. Last it posts CommitUploadUGC with the answer's vodSessionKey. A
 * step code moves forward with each phase, so any exception ends the run with that phase's failure
 * code in one onPublishComplete. The service built for a run is kept in a shared field so
 * canclePublish can reach it from another thread.
 */
package com.dorrobex.tencentoss.videoupload;

import android.content.Context;

import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.CosXmlServiceConfig;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.model.object.PutObjectRequest;
import com.tencent.qcloud.core.auth.BasicLifecycleCredentialProvider;
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials;
import com.tencent.qcloud.core.auth.SessionQCloudCredentials;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * 发布视频到点播：用签名申请上传，把视频和封面传到申请到的存储桶，再确认上传。
 */
public class TXUGCPublish {
    private final Context mContext;
    private TXUGCPublishTypeDef.ITXVideoPublishListener mListener;
    /**
     * Volatile because the publish thread writes it and canclePublish reads it on the caller's
     * thread; each run replaces it, so a cancel only reaches the latest run's service.
     */
    private volatile CosXmlService mCosXmlService;

    // customKey only tags the caller's uploads in the service's own reports, which are not kept here
    public TXUGCPublish(Context context, String customKey) {
        mContext = context;
    }

    public void setListener(TXUGCPublishTypeDef.ITXVideoPublishListener listener) {
        mListener = listener;
    }

    /**
     * 在后台发布，进度和结果交给监听
     */
    public void publishVideo(final TXUGCPublishTypeDef.TXPublishParam param) {
        // Read once here, so a listener set after publishVideo is called does not reach this run.
        final TXUGCPublishTypeDef.ITXVideoPublishListener listener = mListener;
        new Thread() {
            @Override
            public void run() {
                TXUGCPublishTypeDef.TXPublishResult result = new TXUGCPublishTypeDef.TXPublishResult();
                // Starts at the apply code and is raised before the upload and commit phases; e.g.
                // a cover upload that throws leaves step at PUBLISH_RESULT_UPLOAD_FAILED, so
                // retCode becomes 1002.
                int step = TXUGCPublishTypeDef.PUBLISH_RESULT_APPLY_FAILED;
                try {
                    File video = new File(param.videoPath);
                    // Only the last path segment of each file is sent; coverName is added only
                    // when a cover path is given, and the answer's cover entry is read only then.
                    JSONObject apply = new JSONObject().put("signature", param.signature).put("videoName", video.getName());
                    if (param.coverPath != null) {
                        apply.put("coverName", new File(param.coverPath).getName());
                    }
                    JSONObject data = post("ApplyUploadUGC", apply);

                    step = TXUGCPublishTypeDef.PUBLISH_RESULT_UPLOAD_FAILED;
                    final JSONObject cert = data.getJSONObject("tempCertificate");
                    CosXmlServiceConfig config = new CosXmlServiceConfig.Builder()
                            .isHttps(true)
                            .setAppidAndRegion(data.getString("storageAppId"), data.getString("storageRegion"))
                            .builder();
                    // The key duration is in seconds: expiredTime is read as epoch seconds and the
                    // current time is cut to seconds, so an expiredTime 600 seconds ahead gives
                    // 600; a missing expiredTime counts as 0 and gives a negative duration.
                    mCosXmlService = new CosXmlService(mContext, config, new BasicLifecycleCredentialProvider() {
                        @Override
                        protected QCloudLifecycleCredentials fetchNewCredentials() {
                            return new SessionQCloudCredentials(cert.optString("secretId"), cert.optString("secretKey"),
                                    cert.optString("token"), cert.optLong("expiredTime") - System.currentTimeMillis() / 1000);
                        }
                    });
                    String bucket = data.getString("storageBucket");
                    // upload blocks this thread until the transfer ends, so the video finishes
                    // before the cover starts; only the video's byte counts reach the listener.
                    upload(bucket, data.getJSONObject("video").getString("storagePath"), video.getPath(), new CosXmlProgressListener() {
                        @Override
                        public void onProgress(long complete, long target) {
                            listener.onPublishProgress(complete, target);
                        }
                    });
                    if (param.coverPath != null) {
                        upload(bucket, data.getJSONObject("cover").getString("storagePath"), param.coverPath, null);
                    }

                    step = TXUGCPublishTypeDef.PUBLISH_RESULT_COMMIT_FAILED;
                    // Runs only after both uploads returned without throwing, and carries the same
                    // signature with the vodSessionKey from the apply answer.
                    JSONObject done = post("CommitUploadUGC", new JSONObject().put("signature", param.signature)
                            .put("vodSessionKey", data.getString("vodSessionKey")));
                    result.videoId = done.getString("fileId");
                    result.videoURL = done.getJSONObject("video").getString("url");
                    JSONObject cover = done.optJSONObject("cover");
                    result.coverURL = cover == null ? "" : cover.getString("url");
                    result.retCode = TXUGCPublishTypeDef.PUBLISH_RESULT_OK;
                    result.descMsg = "publish success";
                } catch (Exception e) {
                    // step names the phase that threw and descMsg keeps the exception's class and
                    // message, e.g. a refused connection during apply gives 1001.
                    result.retCode = step;
                    result.descMsg = e.toString();
                }
                // Runs on this background thread after success and failure alike.
                listener.onPublishComplete(result);
            }
        }.start();
    }

    /**
     * 取消正在进行的上传
     */
    public void canclePublish() {
        // Null until a run has reached its upload phase, so a cancel before that does nothing.
        if (mCosXmlService != null) {
            mCosXmlService.cancelAll();
        }
    }

    /**
     * Turns the callback-based putObjectAsync into a blocking call: the result listener puts the
     * result or the exception into a one-slot queue, the calling thread waits on it, and an
     * exception is rethrown so publishVideo's catch sees it. mCosXmlService must be set first.
     */
    private void upload(String bucket, String cosPath, String path, CosXmlProgressListener progress) throws Exception {
        final BlockingQueue<Object> outcome = new ArrayBlockingQueue<Object>(1);
        PutObjectRequest request = new PutObjectRequest(bucket, cosPath, path);
        request.setProgressListener(progress);
        mCosXmlService.putObjectAsync(request, new CosXmlResultListener() {
            @Override
            public void onSuccess(CosXmlRequest request, CosXmlResult result) {
                outcome.add(result);
            }

            @Override
            public void onFail(CosXmlRequest request, CosXmlClientException clientException, CosXmlServiceException serviceException) {
                // The client exception wins when both are given.
                outcome.add(clientException != null ? clientException : serviceException);
            }
        });
        // Waits without a time limit for one of the two listener calls.
        Object done = outcome.take();
        if (done instanceof Exception) {
            throw (Exception) done;
        }
    }

    /**
     * Posts the JSON body to the action's URL and returns the answer's data object, throwing when
     * the answer is not JSON, its code is missing or not 0, or data is missing.
     */
    private static JSONObject post(String action, JSONObject body) throws Exception {
        // The property lets tests point the posts at a local server; without it the default host
        // is used.
        String host = System.getProperty("vod.host", "https://vod2.qcloud.com");
        HttpURLConnection connection = (HttpURLConnection) new URL(host + "/v3/index.php?Action=" + action).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        OutputStream out = connection.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
        // The \A delimiter makes next() return the whole answer as one token.
        Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
        JSONObject answer = new JSONObject(scanner.hasNext() ? scanner.next() : "");
        scanner.close();
        // E.g. {code:0, data:{...}} returns that data, while {code:1, message:'x'} for
        // ApplyUploadUGC throws an IOException reading 'ApplyUploadUGC: x'.
        if (answer.optInt("code", -1) != 0) {
            throw new IOException(action + ": " + answer.optString("message"));
        }
        return answer.getJSONObject("data");
    }
}
