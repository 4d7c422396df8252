/*
 * A stand-in for the cloud storage service, which can not be had here. It keeps holders, their
 * bodies and their upload sessions in memory and answers the requests the SDK sends, under any
 * base URL path:
 *   POST .../buckets/B/objects                       a new holder: {"objectID": ID}
 *   HEAD, GET .../objects/ID/body                    the body (GET takes Range and If-Match)
 *   POST .../objects/ID/body/uploads                 an upload session for {"clientHash": H}
 *   HEAD .../objects/ID/body/uploads/U               the session, ETag H
 *   PUT  .../objects/ID/body/uploads/U/data          bytes at Content-Range, if-match H
 *   POST .../objects/ID/body/uploads/U/status/committed   the uploaded bytes become the body
 * Every request needs an "Authorization: Bearer TOKEN" header. Run alone: java CloudServiceStub.java PORT
 */
package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudServiceStub {

    private static final Pattern CREATE = Pattern.compile("^(.*/buckets/[^/]+)/objects$");
    private static final Pattern BODY = Pattern.compile(
            "^(.*/buckets/[^/]+/objects/[^/]+)/body(/uploads(?:/([^/]+)(/data|/status/committed)?)?)?$");
    private static final Pattern CLIENT_HASH = Pattern.compile("\"clientHash\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern CONTENT_RANGE = Pattern.compile("^bytes=(\\d+)-(\\d+)/(\\d+)$");
    private static final Pattern RANGE = Pattern.compile("^bytes=(\\d+)-(\\d+)$");

    private static class Holder {
        byte[] body;
        String etag;
        final Map<String, Upload> uploads = new HashMap<>();
    }

    private static class Upload {
        final String clientHash;
        byte[] data;
        final BitSet received = new BitSet();

        Upload(String clientHash) {
            this.clientHash = clientHash;
        }
    }

    private final Map<String, Holder> holders = new HashMap<>();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        CloudServiceStub stub = new CloudServiceStub();
        server.createContext("/", exchange -> {
            try {
                stub.handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Cloud service stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() == 7) {
            send(ex, 401, "{\"errorCode\":\"UNAUTHORIZED\"}");
            return;
        }
        Matcher create = CREATE.matcher(path);
        if (create.matches() && method.equals("POST")) {
            String id = UUID.randomUUID().toString();
            holders.put(create.group(1) + "/objects/" + id, new Holder());
            send(ex, 201, "{\"objectID\":\"" + id + "\"}");
            return;
        }
        Matcher m = BODY.matcher(path);
        Holder holder = m.matches() ? holders.get(m.group(1)) : null;
        if (holder == null) {
            send(ex, 404, "{\"errorCode\":\"OBJECT_NOT_FOUND\"}");
        } else if (m.group(2) == null) {
            body(ex, method, holder);
        } else if (m.group(3) == null && method.equals("POST")) {
            Matcher hash = CLIENT_HASH.matcher(read(ex));
            if (!hash.find()) {
                send(ex, 400, "{\"errorCode\":\"CLIENT_HASH_MISSING\"}");
                return;
            }
            String uploadId = UUID.randomUUID().toString();
            holder.uploads.put(uploadId, new Upload(hash.group(1)));
            send(ex, 201, "{\"uploadID\":\"" + uploadId + "\"}");
        } else {
            Upload upload = m.group(3) == null ? null : holder.uploads.get(m.group(3));
            if (upload == null) {
                send(ex, 404, "{\"errorCode\":\"UPLOAD_NOT_FOUND\"}");
            } else if (m.group(4) == null && method.equals("HEAD")) {
                ex.getResponseHeaders().set("ETag", upload.clientHash);
                ex.sendResponseHeaders(200, -1);
            } else if ("/data".equals(m.group(4)) && method.equals("PUT")) {
                data(ex, upload);
            } else if ("/status/committed".equals(m.group(4)) && method.equals("POST")) {
                if (upload.data == null || upload.received.cardinality() < upload.data.length) {
                    send(ex, 409, "{\"errorCode\":\"UPLOAD_INCOMPLETE\"}");
                    return;
                }
                holder.body = upload.data;
                holder.etag = UUID.randomUUID().toString();
                holder.uploads.remove(m.group(3));
                ex.getResponseHeaders().set("ETag", holder.etag);
                ex.sendResponseHeaders(204, -1);
            } else {
                send(ex, 405, "{\"errorCode\":\"METHOD_NOT_ALLOWED\"}");
            }
        }
    }

    private void body(HttpExchange ex, String method, Holder holder) throws IOException {
        if (holder.body == null) {
            send(ex, 404, "{\"errorCode\":\"BODY_NOT_FOUND\"}");
            return;
        }
        ex.getResponseHeaders().set("ETag", holder.etag);
        if (method.equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(holder.body.length));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        if (!method.equals("GET")) {
            send(ex, 405, "{\"errorCode\":\"METHOD_NOT_ALLOWED\"}");
            return;
        }
        String ifMatch = ex.getRequestHeaders().getFirst("If-Match");
        if (ifMatch != null && !ifMatch.equals(holder.etag)) {
            send(ex, 412, "{\"errorCode\":\"OBJECT_VERSION_IS_STALE\"}");
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher r = range == null ? null : RANGE.matcher(range);
        if (r == null || !r.matches()) {
            send(ex, 200, holder.body);
            return;
        }
        int start = Integer.parseInt(r.group(1));
        int end = Math.min(Integer.parseInt(r.group(2)), holder.body.length - 1);
        if (start > end) {
            send(ex, 416, "{\"errorCode\":\"RANGE_NOT_SATISFIABLE\"}");
            return;
        }
        ex.getResponseHeaders().set("Content-Range",
                "bytes " + start + "-" + end + "/" + holder.body.length);
        send(ex, 206, Arrays.copyOfRange(holder.body, start, end + 1));
    }

    private void data(HttpExchange ex, Upload upload) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        Matcher r = range == null ? null : CONTENT_RANGE.matcher(range);
        byte[] bytes = ex.getRequestBody().readAllBytes();
        if (r == null || !r.matches()) {
            send(ex, 400, "{\"errorCode\":\"INVALID_CONTENT_RANGE\"}");
            return;
        }
        if (!upload.clientHash.equals(ex.getRequestHeaders().getFirst("If-Match"))) {
            send(ex, 412, "{\"errorCode\":\"CLIENT_HASH_MISMATCH\"}");
            return;
        }
        int start = Integer.parseInt(r.group(1));
        int end = Integer.parseInt(r.group(2));
        int total = Integer.parseInt(r.group(3));
        if (upload.data == null) {
            upload.data = new byte[total];
        }
        if (end + 1 - start != bytes.length || end >= upload.data.length) {
            send(ex, 400, "{\"errorCode\":\"INVALID_CONTENT_RANGE\"}");
            return;
        }
        System.arraycopy(bytes, 0, upload.data, start, bytes.length);
        upload.received.set(start, end + 1);
        ex.sendResponseHeaders(204, -1);
    }

    private static String read(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        send(ex, status, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
