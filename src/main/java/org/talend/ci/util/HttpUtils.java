/*
 * Performs HTTP GET requests through one lazily built OkHttp client shared across the process.
 * download, getBytes and openStream all go through execute. execute builds the request, adds a
 * Basic Authorization header when credentials are given and turns any non-2xx status into an
 * IOException. It makes up to two attempts, retrying after a one-second pause only when the
 * failure is a connect timeout. The shared client answers proxy challenges with credentials read
 * from JVM proxy system properties.
 */
package org.talend.ci.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.List;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.logging.Log;

public final class HttpUtils {

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(60);

    private static final Duration IO_TIMEOUT = Duration.ofSeconds(120);

    private static final Duration CALL_TIMEOUT = Duration.ofMinutes(5);

    private static final Duration CONNECT_RETRY_DELAY = Duration.ofSeconds(1);

    private static final int MAX_CONNECT_ATTEMPTS = 2;

    /**
     * Volatile so the double-checked locking in getClient publishes a fully built client to other
     * threads. The proxy authenticator keeps the Log of whichever call built the client, so later
     * callers' Log arguments are not used for proxy messages.
     */
    private static volatile OkHttpClient sharedClient;

    private HttpUtils() {
    }

    public static OkHttpClient getClient(final Log log) {
        if (sharedClient == null) {
            synchronized (HttpUtils.class) {
                if (sharedClient == null) {
                    sharedClient = new OkHttpClient.Builder().connectTimeout(CONNECT_TIMEOUT).readTimeout(IO_TIMEOUT)
                            .writeTimeout(IO_TIMEOUT).callTimeout(CALL_TIMEOUT).retryOnConnectionFailure(true)
                            .proxyAuthenticator((route, response) -> {
                                // Lower-cased request scheme, for example "https", selects which
                                // proxy properties are read first.
                                final String protocol = response.request().url().scheme().toLowerCase();

                                final String proxyUser = proxyProperty(protocol, "proxyUser");
                                // Returning null tells OkHttp not to answer the challenge, so the
                                // proxy's 407 response is passed on.
                                if (StringUtils.isBlank(proxyUser)) {
                                    return null;
                                }
                                // Credentials were already sent and the proxy challenged again, so
                                // stop rather than resend the same rejected credentials.
                                if (response.request().header("Proxy-Authorization") != null) {
                                    return null;
                                }

                                // Can be an empty string when no password property is set.
                                final String proxyPassword = proxyProperty(protocol, "proxyPassword");
                                if (log != null) {
                                    log.debug("Providing proxy credentials for user: " + proxyUser);
                                }

                                return response.request().newBuilder()
                                        .header("Proxy-Authorization", Credentials.basic(proxyUser, proxyPassword))
                                        .build();
                            }).build();
                }
            }
        }
        return sharedClient;
    }

    public static void download(final String url, final File target, final String base64Credentials, final Log log)
            throws IOException {
        try (final Response response = execute(url, base64Credentials, log)) {
            final ResponseBody body = response.body();
            if (body == null) {
                throw new IOException("Empty response body from " + url);
            }
            // Streams the body to disk instead of buffering it, so large files do not need to fit
            // in memory.
            FileUtils.copyInputStreamToFile(body.byteStream(), target);
        }
    }

    public static byte[] getBytes(final String url, final String base64Credentials, final Log log) throws IOException {
        try (final Response response = execute(url, base64Credentials, log)) {
            final ResponseBody body = response.body();
            if (body == null) {
                throw new IOException("Empty response body from " + url);
            }
            // Reads the whole body into memory before the response is closed.
            return body.bytes();
        }
    }

    public static InputStream openStream(final String url, final String base64Credentials, final Log log)
            throws IOException {
        // The response is already closed here, so the returned stream holds no network connection
        // and reads only buffered bytes.
        return new ByteArrayInputStream(getBytes(url, base64Credentials, log));
    }

    private static Response execute(final String url, final String base64Credentials, final Log log)
            throws IOException {
        final Request.Builder requestBuilder = new Request.Builder().url(url).get();
        if (!StringUtils.isEmpty(base64Credentials)) {
            requestBuilder.header("Authorization", "Basic " + base64Credentials);
        }
        final Request request = requestBuilder.build();

        // With two attempts, a first connect timeout logs, sleeps one second and tries again, and
        // a second one ends in connectionTimeout.
        for (int attempt = 1; attempt <= MAX_CONNECT_ATTEMPTS; attempt++) {
            try {
                final Response response = getClient(log).newCall(request).execute();
                if (!response.isSuccessful()) {
                    final int code = response.code();
                    // Closed here because the caller never receives this response and so cannot
                    // close it.
                    response.close();
                    throw new IOException("Unexpected HTTP status " + code + " for " + url);
                }
                return response;
            } catch (final SocketTimeoutException e) {
                // Read, write or call timeouts are rethrown unchanged and never retried.
                if (!isConnectTimeout(e)) {
                    throw e;
                }
                if (attempt == MAX_CONNECT_ATTEMPTS) {
                    throw connectionTimeout(url, e, log);
                }
                logRetry(url, attempt, log);
                pauseBeforeRetry();
            }
        }

        // Reached only if MAX_CONNECT_ATTEMPTS is below one, since every loop iteration otherwise
        // returns or throws.
        throw new IOException("Unable to execute request for " + url);
    }

    private static boolean isConnectTimeout(final SocketTimeoutException exception) {
        // Walks the whole cause chain, matching the message case-insensitively; a null message
        // just fails to match.
        for (Throwable cause = exception; cause != null; cause = cause.getCause()) {
            if (StringUtils.containsIgnoreCase(cause.getMessage(), "connect timed out")) {
                return true;
            }
        }
        return false;
    }

    private static String proxyProperty(final String targetScheme, final String property) {
        // For an https request, reads https.proxyUser first and then http.proxyUser; if neither is
        // set, the result is "".
        final String value = System.getProperty(targetScheme + "." + property);
        if (StringUtils.isNotBlank(value)) {
            return value;
        }
        final String fallbackScheme = "https".equals(targetScheme) ? "http" : "https";
        return System.getProperty(fallbackScheme + "." + property, "");
    }

    private static IOException connectionTimeout(final String url, final SocketTimeoutException cause,
            final Log log) {
        // Names the proxy chosen for the URL so the warning shows which route timed out.
        final String message = "Connect timed out for " + url + " via " + configuredProxy(url);
        if (log != null) {
            log.warn(message + "; verify proxy reachability and proxy settings");
        }
        return new IOException(message, cause);
    }

    private static String configuredProxy(final String url) {
        try {
            // Only the first proxy returned is reported. Any failure, including a malformed URL or
            // a missing default selector, falls back to "DIRECT" so building the message cannot
            // throw.
            final List<Proxy> proxies = ProxySelector.getDefault().select(new URI(url));
            if (proxies == null || proxies.isEmpty()) {
                return "DIRECT";
            }
            final Proxy proxy = proxies.get(0);
            // Produces text such as "HTTP" followed by the proxy's socket address.
            return proxy.type() + " " + proxy.address();
        } catch (final URISyntaxException | RuntimeException e) {
            return "DIRECT";
        }
    }

    private static void logRetry(final String url, final int attempt, final Log log) {
        if (log != null) {
            log.warn("Connection attempt " + attempt + " timed out for " + url + "; retrying once");
        }
    }

    private static void pauseBeforeRetry() throws IOException {
        try {
            Thread.sleep(CONNECT_RETRY_DELAY.toMillis());

        } catch (final InterruptedException e) {
            // Restores the interrupt flag so code higher up can still see the interruption after
            // it is wrapped in an IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while retrying connection", e);
        }
    }
}
