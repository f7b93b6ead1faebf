/*
 * Runs MultiPartStack against a local JDK HttpServer. A MultiPartStringRequest with one string
 * part and one file part is executed, and the handler records the Content-Type header and the
 * whole body. Both are then compared byte for byte with the layout built from
 * MultiPartStack.BOUNDARY. The server binds port 0 so that the OS picks a free port, and it is
 * stopped in finally even when an assertion fails.
 */
package com.cydeza.meicloud.volley.upload;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.toolbox.HttpResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The log upload posts a multipart/form-data body with its string and file parts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MultiPartStackTest {
    @Test
    public void postsMultipartBody() throws Exception {
        // An array lets the anonymous handler hand back the header (index 0) and the body (index
        // 1). The handler fills it before it sends the response, so both are set by the time
        // executeRequest returns.
        final String[] seen = new String[2];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                seen[0] = ex.getRequestHeaders().getFirst("Content-Type");
                InputStream in = ex.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                // The loop stops when read returns -1 at the end of the request body.
                for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
                seen[1] = body.toString("UTF-8");
                // 2 is the exact byte length of the ok written next, because sendResponseHeaders
                // fixes the response length before any body bytes are sent.
                ex.sendResponseHeaders(200, 2);
                ex.getResponseBody().write("ok".getBytes("UTF-8"));
                ex.close();
            }
        });
        server.start();
        try {
            // createTempFile adds random characters between the prefix and the suffix, so the
            // expected filename below is taken from log.getName() rather than written out.
            File log = File.createTempFile("android_1_", ".log");
            FileOutputStream out = new FileOutputStream(log);
            out.write("line1\nline2".getBytes("UTF-8"));
            out.close();
            MultiPartStringRequest request = new MultiPartStringRequest(Request.Method.POST,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/upload", null, null);
            request.addStringUpload("uid", "42");
            request.addFileUpload("upfile", log);

            // The empty map adds no extra headers to the request.
            HttpResponse response = new MultiPartStack().executeRequest(request, Collections.<String, String>emptyMap());

            assertEquals(200, response.getStatusCode());
            String b = MultiPartStack.BOUNDARY;
            assertEquals("multipart/form-data; boundary=" + b, seen[0]);
            // Parts keep the order in which they were added, string part first. Every line ends in
            // CRLF, and the file part carries the file's name and application/octet-stream. The
            // closing delimiter is the boundary with -- on both sides.
            assertEquals("--" + b + "\r\nContent-Disposition: form-data; name=\"uid\"\r\n\r\n42\r\n"
                    + "--" + b + "\r\nContent-Disposition: form-data; name=\"upfile\"; filename=\"" + log.getName()
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\nline1\nline2\r\n"
                    + "--" + b + "--\r\n", seen[1]);
        } finally {
            server.stop(0);
        }
    }
}
