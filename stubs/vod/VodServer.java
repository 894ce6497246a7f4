// Stand-in for the VOD upload service on 127.0.0.1: apply gives a session, commit turns it into a file.
package vod;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class VodServer {
    public static HttpServer start(int port) throws IOException {
        final Map<String, JSONObject> sessions = new ConcurrentHashMap<String, JSONObject>();
        final AtomicLong fileIds = new AtomicLong();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v3/index.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, Object> answer = new HashMap<String, Object>();
                try {
                    // The body is read without any signature or secret check, unlike the real VOD
                    // upload service, which only accepts signed requests.
                    JSONObject body = new JSONObject(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
                    JSONObject data;
                    if ("Action=ApplyUploadUGC".equals(exchange.getRequestURI().getQuery())) {
                        data = apply(body, String.valueOf(fileIds.incrementAndGet()));
                        sessions.put(data.getString("vodSessionKey"), data);
                    } else {
                        data = commit(sessions.remove(body.getString("vodSessionKey")));
                    }
                    answer.put("code", 0);
                    answer.put("data", data);
                } catch (Exception e) {
                    answer.put("code", 10008);
                    answer.put("message", String.valueOf(e.getMessage()));
                }
                byte[] bytes = new JSONObject(answer).toString().getBytes("UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        return server;
    }

    private static JSONObject apply(JSONObject body, String fileId) throws Exception {
        String folder = "/" + fileId + "/";
        // The storage app id, bucket and region are fixed, and the secret key and token are random
        // UUIDs, so unlike the real service's temporary certificate they grant no access to any
        // real storage.
        JSONObject data = new JSONObject()
                .put("fileId", fileId)
                .put("storageAppId", "1300000001")
                .put("storageBucket", "vodugc")
                .put("storageRegion", "ap-guangzhou")
                .put("vodSessionKey", UUID.randomUUID().toString())
                .put("video", new JSONObject().put("storagePath", folder + body.getString("videoName")))
                .put("tempCertificate", new JSONObject()
                        .put("secretId", "tmp" + fileId)
                        .put("secretKey", UUID.randomUUID().toString())
                        .put("token", UUID.randomUUID().toString())
                        .put("expiredTime", System.currentTimeMillis() / 1000 + 3600));
        if (body.has("coverName")) {
            data.put("cover", new JSONObject().put("storagePath", folder + body.getString("coverName")));
        }
        return data;
    }

    private static JSONObject commit(JSONObject session) throws Exception {
        if (session == null) {
            throw new IllegalArgumentException("unknown vodSessionKey");
        }
        String host = "https://" + session.getString("storageBucket") + "-" + session.getString("storageAppId") + ".vod2.myqcloud.com";
        JSONObject data = new JSONObject()
                .put("fileId", session.getString("fileId"))
                .put("video", new JSONObject().put("url", host + session.getJSONObject("video").getString("storagePath")));
        JSONObject cover = session.optJSONObject("cover");
        if (cover != null) {
            data.put("cover", new JSONObject().put("url", host + cover.getString("storagePath")));
        }
        return data;
    }
}
