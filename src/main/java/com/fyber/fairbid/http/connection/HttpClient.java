/*
 * Performs one blocking HTTP request per HttpConnection, on whatever executor trigger is given. A
 * Builder collects the URL and the optional user agent provider, body provider and response
 * handler; build wraps the builder itself, and run reads its fields only when it executes. run
 * opens the connection, writes the body if there is one, then reads the status, the first value of
 * each header and the body, and passes them to the handler. Any exception along the way goes to
 * onError instead.
 */
package com.fyber.fairbid.http.connection;

import androidx.annotation.NonNull;

import com.fyber.fairbid.http.requests.PostBodyProvider;
import com.fyber.fairbid.http.requests.UserAgentProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executor;

/**
 * HTTP requests made on an executor: a POST when given a body, else a GET; the status, headers
 * (looked up ignoring case) and body, or the error, go to the response handler.
 */
public final class HttpClient {
    /**
     * Used for both the connect and the read timeout, so a stalled request ends in an exception
     * that reaches onError.
     */
    public static final int TIMEOUT_MILLIS = 10000;

    /**
     * onResponse gets every status the server answers with, including 4xx and 5xx; onError gets
     * any exception thrown while connecting, writing or reading.
     */
    public interface ResponseHandler {
        void onResponse(int statusCode, @NonNull Map<String, String> headers, @NonNull String body);

        void onError(@NonNull Exception exception);
    }

    public static Builder createHttpConnectionBuilder(@NonNull String url) {
        return new Builder(url);
    }

    public static class Builder {
        final String url;
        ResponseHandler responseHandler;
        PostBodyProvider postBodyProvider;
        UserAgentProvider userAgentProvider;

        Builder(String url) {
            this.url = url;
        }

        public Builder withResponseHandler(ResponseHandler responseHandler) {
            this.responseHandler = responseHandler;
            return this;
        }

        public Builder withPostBodyProvider(PostBodyProvider postBodyProvider) {
            this.postBodyProvider = postBodyProvider;
            return this;
        }

        public Builder withUserAgentProvider(UserAgentProvider userAgentProvider) {
            this.userAgentProvider = userAgentProvider;
            return this;
        }

        public HttpConnection build() {
            return new HttpConnection(this);
        }
    }

    public static class HttpConnection implements Runnable {
        final Builder request;

        HttpConnection(Builder request) {
            this.request = request;
        }

        /**
         * Only queues run; the handler is then called on the executor's thread, not the caller's.
         */
        public void trigger(@NonNull Executor executor) {
            executor.execute(this);
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            try {
                // The cast means a URL whose connection is not an HttpURLConnection throws
                // ClassCastException, which ends in onError.
                connection = (HttpURLConnection) new URL(this.request.url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                if (this.request.userAgentProvider != null) {
                    connection.setRequestProperty("User-Agent", this.request.userAgentProvider.getUserAgent());
                }
                // A body provider switches the request to POST; without one the connection keeps
                // its default GET.
                if (this.request.postBodyProvider != null) {
                    byte[] body = this.request.postBodyProvider.getBody();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", this.request.postBodyProvider.getContentType());
                    // Fixed-length streaming sends the body's byte count as Content-Length and
                    // streams instead of buffering, so exactly body.length bytes must be written.
                    connection.setFixedLengthStreamingMode(body.length);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body);
                    }
                }
                int statusCode = connection.getResponseCode();
                // Case-insensitive ordering lets "content-type" and "Content-Type" find the same
                // entry.
                Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    // The null key holds the HTTP status line and is skipped; a repeated header
                    // keeps only its first value.
                    if (header.getKey() != null && !header.getValue().isEmpty()) {
                        headers.put(header.getKey(), header.getValue().get(0));
                    }
                }
                // From 400 up the body comes from the error stream, since getInputStream throws
                // for such statuses.
                String body = read(statusCode < 400 ? connection.getInputStream() : connection.getErrorStream());
                if (this.request.responseHandler != null) {
                    this.request.responseHandler.onResponse(statusCode, headers, body);
                }
            } catch (Exception e) {
                if (this.request.responseHandler != null) {
                    this.request.responseHandler.onError(e);
                }
            } finally {
                // Runs on success and failure alike; connection is still null only when building
                // the URL or opening the connection failed.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Reads the whole stream as UTF-8 and closes it; a null stream, which getErrorStream
         * returns when there is no error body, gives an empty string.
         */
        private static String read(InputStream in) throws IOException {
            if (in == null) {
                return "";
            }
            try (InputStream stream = in) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = stream.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        }
    }
}
