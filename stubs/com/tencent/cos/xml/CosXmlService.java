// Stand-in for the COS SDK: each bucket is a folder <filesDir>/cos/<region>/<bucket>-<appid>.
package com.tencent.cos.xml;

import android.content.Context;

import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.model.object.GetObjectRequest;
import com.tencent.cos.xml.model.object.PutObjectRequest;
import com.tencent.qcloud.core.auth.BasicLifecycleCredentialProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * This stub keeps each object as a file under the app's files directory and copies it on its own
 * thread, unlike the COS SDK, which sends each transfer over the network to the bucket's endpoint.
 */
public class CosXmlService {
    private final CosXmlServiceConfig config;
    private final BasicLifecycleCredentialProvider provider;
    private final File regionDir;
    private final Set<Thread> running = new HashSet<Thread>();

    public CosXmlService(Context context, CosXmlServiceConfig config, BasicLifecycleCredentialProvider provider) {
        this.config = config;
        this.provider = provider;
        regionDir = new File(context.getFilesDir(), "cos/" + config.region);
    }

    public void putObjectAsync(PutObjectRequest request, CosXmlResultListener listener) {
        transfer(request, true, listener);
    }

    public void getObjectAsync(GetObjectRequest request, CosXmlResultListener listener) {
        transfer(request, false, listener);
    }

    // running copies stop and fail
    public void cancelAll() {
        synchronized (running) {
            for (Thread thread : running) {
                thread.interrupt();
            }
        }
    }

    private void transfer(final CosXmlRequest request, final boolean upload, final CosXmlResultListener listener) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                File object = new File(regionDir, request.bucket + "-" + config.appid + "/" + request.cosPath);
                File local = new File(request.path);
                try {
                    // Credentials are fetched here but their values are neither checked nor used,
                    // while the SDK signs its requests with them.
                    provider.getCredentials();
                    if (!upload && !object.isFile()) {
                        throw new CosXmlServiceException("NoSuchKey: " + request.cosPath);
                    }
                    copy(upload ? local : object, upload ? object : local, request.getProgressListener());
                    CosXmlResult result = new CosXmlResult();
                    result.accessUrl = (config.isHttps ? "https://" : "http://") + request.bucket + "-" + config.appid
                            + ".cos." + config.region + ".myqcloud.com/" + request.cosPath;
                    listener.onSuccess(request, result);
                } catch (CosXmlServiceException e) {
                    listener.onFail(request, null, e);
                } catch (Exception e) {
                    listener.onFail(request, new CosXmlClientException(e.toString()), null);
                } finally {
                    synchronized (running) {
                        running.remove(this);
                    }
                }
            }
        };
        synchronized (running) {
            running.add(thread);
        }
        thread.start();
    }

    private static void copy(File from, File to, CosXmlProgressListener progress) throws IOException {
        long total = from.length();
        long done = 0;
        to.getParentFile().mkdirs();
        InputStream in = new FileInputStream(from);
        OutputStream out = new FileOutputStream(to);
        try {
            byte[] buf = new byte[64 * 1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new IOException("cancelled");
                }
                out.write(buf, 0, len);
                done += len;
                if (progress != null) {
                    progress.onProgress(done, total);
                }
            }
        } catch (IOException e) {
            // a failed copy leaves no part behind
            out.close();
            to.delete();
            throw e;
        } finally {
            in.close();
            out.close();
        }
    }
}
