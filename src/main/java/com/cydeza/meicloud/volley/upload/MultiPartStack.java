/*
 * Handles only MultiPartRequest instances; every other request goes to HurlStack. For a multipart
 * request it opens its own HttpURLConnection and forces POST, using the request timeout for both
 * connect and read. It copies the request and extra headers, sets Content-Type to the fixed
 * boundary, streams the body through writeBody, and wraps the status, headers and response stream
 * into Volley's HttpResponse. writeBody writes all string parts first, then each file in turn,
 * then the closing boundary.
 */
package com.cydeza.meicloud.volley.upload;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HurlStack that sends MultiPartRequest requests as a multipart/form-data POST of their string and
 * file parts; other requests go through HurlStack unchanged.
 */
public class MultiPartStack extends HurlStack {
    /**
     * The same constant appears in the Content-Type header and in every separator in writeBody, so
     * the two always match.
     */
    static final String BOUNDARY = "----MeiCloudMultiPartBoundary";

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        if (!(request instanceof MultiPartRequest)) {
            return super.executeRequest(request, additionalHeaders);
        }
        HttpURLConnection connection = createConnection(new URL(request.getUrl()));
        connection.setConnectTimeout(request.getTimeoutMs());
        connection.setReadTimeout(request.getTimeoutMs());
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        // Copied into a new map so that additionalHeaders win on equal keys without changing the
        // request's own map.
        Map<String, String> headers = new HashMap<String, String>(request.getHeaders());
        headers.putAll(additionalHeaders);
        for (Map.Entry<String, String> e : headers.entrySet()) {
            connection.setRequestProperty(e.getKey(), e.getValue());
        }
        // Set after the loop, so any Content-Type from the headers is replaced by the multipart
        // one.
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        OutputStream out = connection.getOutputStream();
        writeBody((MultiPartRequest) request, out);
        // The body must be completely written and the stream closed before getResponseCode, which
        // waits for the server's reply.
        out.close();

        int code = connection.getResponseCode();
        List<Header> responseHeaders = new ArrayList<Header>();
        for (Map.Entry<String, List<String>> e : connection.getHeaderFields().entrySet()) {
            // HttpURLConnection lists the status line under a null key; skipping it gives every
            // Header a name.
            if (e.getKey() != null) {
                for (String value : e.getValue()) {
                    responseHeaders.add(new Header(e.getKey(), value));
                }
            }
        }
        // For 4xx and 5xx codes getInputStream throws, so the error stream is returned instead; it
        // can be null when the server sends no body.
        InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        return new HttpResponse(code, responseHeaders, connection.getContentLength(), in);
    }

    static void writeBody(MultiPartRequest request, OutputStream out) throws IOException {
        Map<String, String> strings = request.getStringUploads();
        if (strings != null) {
            for (Map.Entry<String, String> e : strings.entrySet()) {
                // Each field is a boundary line, a disposition header, a blank line, the value and
                // CRLF. Key "uid" with value "7" becomes the boundary line, Content-Disposition:
                // form-data; name="uid", an empty line, then 7.
                out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                        + "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes("UTF-8"));
            }
        }
        Map<String, File> files = request.getFileUploads();
        if (files != null) {
            for (Map.Entry<String, File> e : files.entrySet()) {
                out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                        + "\"; filename=\"" + e.getValue().getName()
                        + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                // File bytes are copied raw in 8KB chunks, and the file stream is closed even when
                // a read or write fails.
                InputStream in = new FileInputStream(e.getValue());
                try {
                    byte[] buf = new byte[8192];
                    int n;
                    // read returns -1 at end of file, which ends the loop.
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    in.close();
                }
                out.write("\r\n".getBytes("UTF-8"));
            }
        }
        // A boundary followed by "--" closes the body.
        out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
    }
}
