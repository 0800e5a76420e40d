/*
 * Blocking HTTP GET helpers: both public calls go through request(), which fetches the URL and
 * either buffers the body as a UTF-8 string or streams it to a file, with optional percentage
 * progress. Status code and message come back in an HttpUtilResponse in every case.
 */
package org.zenveren.demo.util;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.zenveren.demo.mapi.StatusCode;

public class HttpUtil {

    public interface DownloadProgressListener {
        void downloadProgress(double percentageComplete);
    }

    public static HttpUtilResponse httpGet(String url) {
        return request(url, null, null);
    }

    public static HttpUtilResponse httpDownload(String url, String savePath, DownloadProgressListener listener) {
        return request(url, savePath, listener);
    }

    // Reads the answer into content, or into the file at savePath; a failed connection answers CLIENT_ERROR.
    private static HttpUtilResponse request(String url, String savePath, DownloadProgressListener listener) {
        HttpUtilResponse response = new HttpUtilResponse();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            response.statusCode = connection.getResponseCode();
            response.statusMessage = connection.getResponseMessage();
            // Any status other than StatusCode.SUCCESS returns at once, with no body read and
            // content left null.
            if (response.statusCode != StatusCode.SUCCESS)
                return response;
            // This is -1 when the server sends no length, and progress is then not reported.
            long total = connection.getContentLength();
            OutputStream out = savePath == null ? new ByteArrayOutputStream() : new FileOutputStream(savePath);
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    done += len;
                    // Percent of the announced length: 2500 of 10000 bytes gives 25.0.
                    if (listener != null && total > 0)
                        listener.downloadProgress(100.0 * done / total);
                }
            } finally {
                // Closes the file or buffer even when reading fails.
                out.close();
            }
            if (savePath == null)
                response.content = ((ByteArrayOutputStream) out).toString("UTF-8");
        } catch (IOException e) {
            // Read and write failures also land here, so a partly written file can remain at
            // savePath.
            response.statusCode = StatusCode.CLIENT_ERROR;
            response.statusMessage = e.getMessage();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return response;
    }

    public static String getReasonMessage(int statusCode, String statusMessage) {
        // For example, 404 and "Not Found" give "Request failed (404): Not Found".
        return "Request failed (" + statusCode + "): " + statusMessage;
    }
}
