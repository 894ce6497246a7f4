package com.dorrobex.tencentoss;

import android.text.TextUtils;

import com.dorrobex.tencentoss.videoupload.TXUGCPublish;
import com.dorrobex.tencentoss.videoupload.TXUGCPublishTypeDef;
import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.CosXmlServiceConfig;
import com.tencent.cos.xml.common.Region;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.model.object.GetObjectRequest;
import com.tencent.cos.xml.model.object.PutObjectRequest;
import com.tencent.qcloud.core.auth.BasicLifecycleCredentialProvider;
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials;
import com.tencent.qcloud.core.auth.SessionQCloudCredentials;
import com.tencent.qcloud.core.auth.ShortTimeCredentialProvider;
import com.tencent.qcloud.core.common.QCloudClientException;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.EnumSet;

import org.json.JSONException;
import org.json.JSONObject;

public class TencentOSSModule extends UZModule {
    /**
     * Storage client shared by uploadFile and downloadFile; null until initUploadService succeeds
     * and again after onClean, and initUploadService refuses to replace a non-null one.
     */
    private CosXmlService cosXmlService;
    /**
     * Video publisher created by the first uploadMp4File call and reused until onClean;
     * cancleUploadMp4 reports an error while it is null.
     */
    private TXUGCPublish mTxugcPublish;

    public TencentOSSModule(UZWebView webView) {
        super(webView);
    }

    /**
     * {
     * signature: string,
     * videoPath: string,
     * coverImagePath: string,
     * customKey: string
     * }
     *
     * @param moduleContext
     */
    public void jsmethod_uploadMp4File(UZModuleContext moduleContext) {
        // Each failed check replies through error with status false and a msg, then returns before
        // any upload starts; signature is checked before the other arguments are read.
        String signature = moduleContext.optString("signature");
        if (TextUtils.isEmpty(signature)) {
            JSONObject info = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(info, "status", false);
            setJSONObject(err, "msg", "signature is not null");
            moduleContext.error(info, err, true);
            return;
        }
        String videoPath = moduleContext.optString("videoPath");
        String coverImagePath = moduleContext.optString("coverImagePath");
        // customKey falls back to "customID" when the caller leaves it out.
        String customKey = moduleContext.optString("customKey", "customID");
        if (TextUtils.isEmpty(videoPath)) {
            JSONObject info = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(info, "status", false);
            setJSONObject(err, "msg", "videoPath is not null");
            moduleContext.error(info, err, true);
            return;
        }

        //视频地址兼容
        if (videoPath.startsWith("fs://") || videoPath.startsWith("widget://")) {
            videoPath = makeRealPath(videoPath);
        }
        File videofile = getRealPath(videoPath);
        if (videofile == null || !videofile.exists()) {
            JSONObject info = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(info, "status", false);
            setJSONObject(err, "msg", "videoPath file is not find");
            moduleContext.error(info, err, true);
            return;
        }

        //图片地址兼容
        File coverfile = null;
        // The cover is optional: a blank path leaves coverfile null, and a path whose file does
        // not exist is skipped at the coverPath check below instead of failing the call.
        if (!TextUtils.isEmpty(coverImagePath)) {
            coverImagePath = UZUtility.makeRealPath(coverImagePath, getWidgetInfo());
            coverfile = getRealPath(coverImagePath);
        }

        // The publisher is created only once, so the customKey of the first call stays bound for
        // later uploads; each call's progress and result events go to its own context.
        if (mTxugcPublish == null) {
            mTxugcPublish = new TXUGCPublish(context(), customKey);
        }
        mTxugcPublish.setListener(new MyITXVideoPublishListener(moduleContext));
        // 初始化发布参数
        TXUGCPublishTypeDef.TXPublishParam param = new TXUGCPublishTypeDef.TXPublishParam();
        // 签名
        param.signature = signature;
        param.videoPath = videofile.getPath();
        if (coverfile != null && coverfile.exists()) {
            // 可选,视频封面
            param.coverPath = coverfile.getPath();
        }
        // publishVideo starts the upload; progress and completion arrive later through the
        // listener set above, not as a return value here.
        mTxugcPublish.publishVideo(param);
    }


    /**
     * 取消上传mp4文件
     *
     * @param moduleContext
     */
    public void jsmethod_cancleUploadMp4(UZModuleContext moduleContext) {
        if (mTxugcPublish == null) {
            JSONObject info = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(info, "status", false);
            setJSONObject(err, "msg", "uploadFile not start");
            moduleContext.error(info, err, true);
            return;
        }
        // Cancels the current task but keeps the publisher, and reports status true whether or not
        // an upload was running.
        mTxugcPublish.canclePublish();
        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        moduleContext.success(ret, true);
    }

    @Override
    protected void onClean() {
        super.onClean();
        //如果上传文件在进行中，取消上传
        if (mTxugcPublish != null) {
            mTxugcPublish.canclePublish();
            // Clearing both fields makes later calls see the module as fresh: the next MP4 upload
            // builds a new publisher and initUploadService accepts a new configuration.
            mTxugcPublish = null;
        }
        //取消所有进行中的上传和下载
        if (cosXmlService != null) {
            cosXmlService.cancelAll();
            cosXmlService = null;
        }
    }


    /**
     * Credential provider for temporary keys: each fetch builds SessionQCloudCredentials from the
     * same id, key, token and duration given at construction, so a refresh returns the same token
     * again.
     */
    private class MyCredentialProvider extends BasicLifecycleCredentialProvider {
        private String mSecretId;
        private String mSecretKey;
        private String mToken;
        private int mKeyDuration;

        public MyCredentialProvider(String secretId, String secretKey, String token, int keyDuration) {
            this.mSecretId = secretId;
            this.mSecretKey = secretKey;
            this.mToken = token;
            this.mKeyDuration = keyDuration;
        }

        @Override
        protected QCloudLifecycleCredentials fetchNewCredentials() throws QCloudClientException {
            return new SessionQCloudCredentials(mSecretId, mSecretKey, mToken, mKeyDuration);
        }

    }

    /**
     * {
     * appid: string,
     * region: string,
     * isHttps: boolean,
     * secretId:string,
     * secretKey:string,
     * keyDuration: int,
     * token: string
     * }
     *
     * @param moduleContext
     */
    public void jsmethod_initUploadService(UZModuleContext moduleContext) {
        // A second init is rejected until onClean has cleared the client, so changing region or
        // keys needs a clean first.
        if (cosXmlService != null) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "已经初始化");
            moduleContext.error(ret, err, true);
            return;
        }

        String appid = moduleContext.optString("appid");
        String regionStr = moduleContext.optString("region");
        String secretId = moduleContext.optString("secretId");
        String secretKey = moduleContext.optString("secretKey");
        // keyDuration defaults to 600 and isHttps to true when absent; token may be empty and
        // selects the credential mode below.
        int keyDuration = moduleContext.optInt("keyDuration", 600);
        boolean isHttps = moduleContext.optBoolean("isHttps", true);
        String token = moduleContext.optString("token");
        if (TextUtils.isEmpty(appid) ||
                TextUtils.isEmpty(secretId) ||
                TextUtils.isEmpty(secretKey) ||
                TextUtils.isEmpty(regionStr)) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "appid,secretId,region or secretKey is null");
            moduleContext.error(ret, err, true);
            return;
        }

        // The region is matched case-insensitively against the SDK's Region values, and any
        // unmatched name falls back to the Beijing region. Example: "AP-Guangzhou" becomes
        // "ap-guangzhou" and is used only if some Region reports exactly that string.
        regionStr = regionStr.toLowerCase();
        String regionTemp = Region.AP_Beijing.getRegion();
        for (Region region : EnumSet.allOf(Region.class)) {
            if (region.getRegion().equals(regionStr)) {
                regionTemp = region.getRegion();
                break;
            }
        }

        //创建 CosXmlServiceConfig 对象，根据需要修改默认的配置参数
        CosXmlServiceConfig serviceConfig = new CosXmlServiceConfig.Builder()
                .isHttps(isHttps)
                .setAppidAndRegion(appid, regionTemp)
                .setRegion(regionTemp)
                .setDebuggable(false)
                .builder();

        // An empty token means long-term keys signed by ShortTimeCredentialProvider with
        // keyDuration; a non-empty token selects the session provider defined above.
        if (TextUtils.isEmpty(token)) {
            /*永久密钥*/
            ShortTimeCredentialProvider shortTimeCredentialProvider = new ShortTimeCredentialProvider(secretId, secretKey, keyDuration);
            cosXmlService = new CosXmlService(context(), serviceConfig, shortTimeCredentialProvider);
        } else {
            //临时密钥
            MyCredentialProvider credentialProvider = new MyCredentialProvider(secretId,
                    secretKey, token, keyDuration);
            cosXmlService = new CosXmlService(context(), serviceConfig, credentialProvider);
        }

        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        moduleContext.success(ret, true);
    }


    /**
     * Forwards publisher events to the context of the uploadMp4File call that set it; progress
     * events pass false and the completion event passes true to success.
     */
    class MyITXVideoPublishListener implements TXUGCPublishTypeDef.ITXVideoPublishListener {
        private UZModuleContext moduleContext;

        public MyITXVideoPublishListener(UZModuleContext moduleContext) {
            this.moduleContext = moduleContext;
        }

        @Override
        public void onPublishProgress(long uploadBytes, long totalBytes) {
            // The multiplication is done in long before the cast, and integer division truncates:
            // 512 of 2048 bytes gives 25, 2047 of 2048 gives 99.
            int progress = (int) (uploadBytes * 100 / totalBytes);
            JSONObject ret = new JSONObject();
            setJSONObject(ret, "status", true);
            setJSONObject(ret, "evenType", "Progress");
            setJSONObject(ret, "progress", progress);
            moduleContext.success(ret, false);
        }

        @Override
        public void onPublishComplete(TXUGCPublishTypeDef.TXPublishResult result) {
            // retCode and descMsg are copied whatever their values, so a failed publish still
            // arrives with status true and evenType Complete; callers must read retCode to tell
            // the outcome.
            JSONObject obj = new JSONObject();
            setJSONObject(obj, "retCode", result.retCode);
            setJSONObject(obj, "descMsg", result.descMsg);
            setJSONObject(obj, "videoId", result.videoId);
            setJSONObject(obj, "videoURL", result.videoURL);
            setJSONObject(obj, "coverURL", result.coverURL);

            JSONObject ret = new JSONObject();
            setJSONObject(ret, "status", true);
            setJSONObject(ret, "evenType", "Complete");
            setJSONObject(ret, "upload", obj);
            moduleContext.success(ret, true);
        }

    }

    /**
     * {
     * bucketName: string,
     * cosPath: string,
     * srcPath: string
     * }
     *
     * @param moduleContext
     */
    public void jsmethod_uploadFile(UZModuleContext moduleContext) {
        // Requires initUploadService to have run first; the message text is the same one
        // downloadFile uses.
        if (cosXmlService == null) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "未初始化下载服务");
            moduleContext.error(ret, err, true);
            return;
        }

        String bucketName = moduleContext.optString("bucketName");
        String cosPath = moduleContext.optString("cosPath");
        String srcPath = moduleContext.optString("srcPath");
        if (TextUtils.isEmpty(bucketName) || TextUtils.isEmpty(cosPath) || TextUtils.isEmpty(srcPath)) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "bucketName、 cosPath or srcPath  is null");
            moduleContext.error(ret, err, true);
            return;
        }
        if (srcPath.startsWith("fs://") || srcPath.startsWith("widget://")) {
            srcPath = UZUtility.makeRealPath(srcPath, getWidgetInfo());
        }
        File file = getRealPath(srcPath);
        if (file == null || !file.exists()) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "srcPath file is not find");
            moduleContext.error(ret, err, true);
            return;
        }
        // The request carries the resolved local path, and both the progress listener and the
        // result listener report to this call's context.
        PutObjectRequest putObjectRequest = new PutObjectRequest(bucketName, cosPath, file.getPath());
        putObjectRequest.setProgressListener(new MyQCloudProgressListener(moduleContext));
        cosXmlService.putObjectAsync(putObjectRequest, new MyCosXmlResultListener(moduleContext, "upload"));

        // onStart is sent once the task has been queued; onProgress and then onSuccess or onFail
        // follow through the listeners on the same context, all with false as the second argument.
        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        setJSONObject(ret, "evenType", "onStart");
        moduleContext.success(ret, false);
    }


    /**
     * {
     * bucketName: string,
     * cosPath: string,
     * savePath: string
     * }
     *
     * @param moduleContext
     */
    public void jsmethod_downloadFile(UZModuleContext moduleContext) {
        if (cosXmlService == null) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "未初始化下载服务");
            moduleContext.error(ret, err, true);
            return;
        }

        String bucketName = moduleContext.optString("bucketName");
        String cosPath = moduleContext.optString("cosPath");
        String savePath = moduleContext.optString("savePath");
        if (TextUtils.isEmpty(bucketName) || TextUtils.isEmpty(cosPath) || TextUtils.isEmpty(savePath)) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "bucketName, cosPath or savePath is null");
            moduleContext.error(ret, err, true);
            return;
        }

        String realSavePath = savePath;
        if (savePath.startsWith("fs://") || savePath.startsWith("widget://")) {
            realSavePath = UZUtility.makeRealPath(savePath, getWidgetInfo());
        }

        // An existing file at the target path is deleted first; delete's result is not checked, so
        // a file that cannot be removed stays in place.
        File file = new File(realSavePath);
        if (file.exists()) {
            file.delete();
        }

        GetObjectRequest getObjectRequest = new GetObjectRequest(bucketName, cosPath, realSavePath);
        getObjectRequest.setProgressListener(new MyQCloudProgressListener(moduleContext));
        // Unlike upload, the success reply for a download carries no AccessUrl, only evenType
        // onSuccess.
        cosXmlService.getObjectAsync(getObjectRequest, new MyCosXmlResultListener(moduleContext, "download"));

        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        setJSONObject(ret, "evenType", "onStart");
        moduleContext.success(ret, false);
    }

    class MyQCloudProgressListener implements CosXmlProgressListener {
        private UZModuleContext moduleContext;

        public MyQCloudProgressListener(UZModuleContext moduleContext) {
            this.moduleContext = moduleContext;
        }

        @Override
        public void onProgress(long complete, long target) {
            // Computed in double: 1 of 3 bytes gives 33.333…, sent as the string "33.33" by the
            // 0.00 pattern, unlike the integer percentage of the video publisher.
            double progress = (double) complete * 100 / target;

            JSONObject ret = new JSONObject();
            setJSONObject(ret, "status", true);
            setJSONObject(ret, "evenType", "onProgress");
            DecimalFormat decimalFormat = new DecimalFormat("0.00");
            String format = decimalFormat.format((float) progress);
            setJSONObject(ret, "progress", format);
            moduleContext.success(ret, false);

        }
    }

    /**
     * mType is "upload" or "download" as passed by the two jsmethods; only "upload" adds the
     * object's AccessUrl to the success reply.
     */
    class MyCosXmlResultListener implements CosXmlResultListener {
        private UZModuleContext moduleContext;
        private String mType;

        public MyCosXmlResultListener(UZModuleContext moduleContext, String type) {
            this.moduleContext = moduleContext;
            this.mType = type;
        }

        @Override
        public void onSuccess(CosXmlRequest request, CosXmlResult result) {
            JSONObject ret = new JSONObject();
            setJSONObject(ret, "status", true);
            setJSONObject(ret, "evenType", "onSuccess");
            if ("upload".equals(mType)) {
                setJSONObject(ret, "AccessUrl", result.accessUrl);
            }
            moduleContext.success(ret, false);
        }

        @Override
        public void onFail(CosXmlRequest request, CosXmlClientException clientException, CosXmlServiceException serviceException) {
            JSONObject ret = new JSONObject();
            setJSONObject(ret, "status", true);
            setJSONObject(ret, "evenType", "onFail");
            // Failures are reported with status true and evenType onFail; the client exception's
            // message is preferred, and the service exception is read only when there is no client
            // exception.
            if (clientException != null) {
                setJSONObject(ret, "Message", clientException.getMessage());
            } else {
                setJSONObject(ret, "Message", serviceException.getMessage());
            }
            moduleContext.success(ret, false);
        }
    }

    /**
     * 把路径转换为本地文件。assets 中的文件会复制到缓存目录，文件名强转小写。
     *
     * @param path 文件路径
     * @return 本地文件，路径为空或复制失败时为 null
     */
    public File getRealPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File file = null;
        if (path.contains("android_asset")) {
            String fileName = path.substring(path.lastIndexOf('/') + 1, path.length());
            fileName = fileName.toLowerCase();
            file = new File(UZUtility.getExternalCacheDir(), fileName);
            if (!file.exists()) {
                try {
                    InputStream is = UZUtility.guessInputStream(path);
                    if (is != null) {
                        copy(is, file);
                    }
                } catch (Exception e) {
                    // A failed copy drops its partial file and returns null, but a null stream
                    // returns the not-yet-created file, which callers then see as missing.
                    file.delete();
                    return null;
                }
            }
        } else if (path.contains("file://")) {
            file = new File(substringAfter(path, "file://"));
        } else {
            file = new File(path);
        }
        return file;
    }

    /**
     * Copies in 1 KB chunks until read returns -1; the nested finally closes the output stream
     * even if closing the input throws, and any exception propagates to getRealPath.
     */
    private void copy(InputStream is, File file) throws Exception {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            if (!file.exists()) {
                file.createNewFile();
            }
            byte[] buf = new byte[1024];
            int len = 0;
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } finally {
                if (fos != null) {
                    fos.close();
                }
            }
        }
    }

    /**
     * Null or empty input is returned as is, a null or absent separator yields the empty string,
     * otherwise the text after its first occurrence is returned.
     */
    public static String substringAfter(String str, String separator) {
        if (isEmpty(str)) {
            return str;
        }
        if (separator == null) {
            return "";
        }
        int pos = str.indexOf(separator);
        if (pos == -1) {
            return "";
        }
        return str.substring(pos + separator.length());
    }

    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }


    /**
     * Puts the pair into the object, skipping an empty key; a JSONException is only printed,
     * leaving that key absent from the reply.
     */
    private void setJSONObject(JSONObject object, String key, Object value) {
        if (TextUtils.isEmpty(key)) return;
        try {
            object.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
