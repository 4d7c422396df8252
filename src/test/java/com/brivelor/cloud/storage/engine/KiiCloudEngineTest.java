/*
 * Tests KiiCloudEngine against a JDK HttpServer that is started once for the class on a free
 * loopback port. Each request's path is the status the server answers with. The server echoes the
 * Authorization header as the body, so a test can read back which bearer setAuthBearer attached.
 * The tests cover a success, the exception class each refusal status maps to, and a chunk download
 * written at an offset.
 */
package com.brivelor.cloud.storage.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.exception.app.BadRequestException;
import com.brivelor.cloud.storage.exception.app.ConflictException;
import com.brivelor.cloud.storage.exception.app.ForbiddenException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.exception.app.UnauthorizedException;
import com.brivelor.cloud.storage.exception.app.UndefinedException;
import com.brivelor.cloud.storage.resumabletransfer.impl.DownloaderCommonLogic;
import com.brivelor.cloud.storage.resumabletransfer.impl.FileModifiedException;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The engine against a server that answers GET /STATUS with that status, an ETag, and the request's
 * Authorization header as the body.
 */
public class KiiCloudEngineTest {

    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which request() reads back through
        // getAddress().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // String.valueOf turns a missing header into the text "null" instead of failing.
            byte[] body = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("ETag", "etag-1");
            // A path of "/404" gives substring "404" and so status 404; passing the body length
            // makes the response fixed-length.
            exchange.sendResponseHeaders(
                    Integer.parseInt(exchange.getRequestURI().getPath().substring(1)), body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        // stop(0) returns without waiting for open exchanges.
        server.stop(0);
    }

    private static HttpGet request(int status) {
        HttpGet request = new HttpGet(
                "http://127.0.0.1:" + server.getAddress().getPort() + "/" + status);
        // Sets the header from the user logged in at that moment, so each test logs in before it
        // builds a request.
        KiiCloudEngine.setAuthBearer(request);
        return request;
    }

    @Test
    public void successGivesBodyEtagAndLengthWithTheUsersBearer() throws Exception {
        // "Bearer token-1" is 14 bytes, so the expected content length is "14".
        KiiUser.loginWithToken("engine-user", "token-1");
        ApiResponse response = KiiCloudEngine.httpRequest(request(200));
        assertEquals("Bearer token-1", response.body);
        assertEquals("etag-1", response.eTag);
        assertEquals("14", response.contentLength);
    }

    @Test
    public void eachRefusalGivesItsException() throws Exception {
        // LinkedHashMap keeps the insertion order, so the statuses are checked from 400 up; 500
        // has no class of its own and maps to UndefinedException.
        Map<Integer, Class<?>> expected = new LinkedHashMap<Integer, Class<?>>();
        expected.put(400, BadRequestException.class);
        expected.put(401, UnauthorizedException.class);
        expected.put(403, ForbiddenException.class);
        expected.put(404, NotFoundException.class);
        expected.put(409, ConflictException.class);
        expected.put(500, UndefinedException.class);
        for (Map.Entry<Integer, Class<?>> status : expected.entrySet()) {
            try {
                KiiCloudEngine.httpRequest(request(status.getKey()));
                fail("no exception for " + status.getKey());
            } catch (Exception e) {
                // Compares exact classes, so a subclass of the expected exception fails this
                // check.
                assertEquals(status.getValue(), e.getClass());
            }
        }
    }

    @Test
    public void chunkDownloadWritesAtTheOffsetAndRefusesAModifiedBody() throws Exception {
        KiiUser.loginWithToken("engine-user", "abc");
        File file = File.createTempFile("chunk", ".bin");
        Files.write(file.toPath(), "0123456789".getBytes(StandardCharsets.UTF_8));
        // At offset 2 the file keeps "01", and the 10-byte body "Bearer abc" is written from index
        // 2 on. The file grows from 10 to 12 bytes, and every old byte after index 1 is replaced.
        ApiResponse response = KiiCloudEngine.downloadFileByChunkRequest(
                file.getAbsolutePath(), request(206), 2, new DownloaderCommonLogic());
        assertEquals("etag-1", response.eTag);
        assertArrayEquals("01Bearer abc".getBytes(StandardCharsets.UTF_8),
                Files.readAllBytes(file.toPath()));
        try {
            // A 412 answer makes the download throw FileModifiedException, even at offset 0.
            KiiCloudEngine.downloadFileByChunkRequest(file.getAbsolutePath(), request(412), 0,
                    new DownloaderCommonLogic());
            fail();
        } catch (FileModifiedException expected) {
        }
    }
}
