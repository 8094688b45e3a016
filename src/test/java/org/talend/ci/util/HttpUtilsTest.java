/*
 * Tests HttpUtils' download, getBytes and openStream against a MockWebServer on the loopback
 * address, which start opens fresh for each test and stop shuts down. Responses are queued with
 * enqueue and served in that order, and takeRequest hands back the received requests in the same
 * order so their Authorization or Proxy-Authorization headers can be checked. The proxy tests
 * point the http proxy properties at the mock server and set proxy credential properties, all
 * listed in PROPERTIES so stop can clear them. The timeout test uses a plain ServerSocket instead
 * of the mock server.
 */
package org.talend.ci.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.Credentials;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.apache.commons.io.IOUtils;
import org.apache.maven.plugin.logging.Log;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpUtilsTest {

    // A made-up host, so that the default proxy selector does not bypass the proxy as it does for localhost.
    private static final String PROXIED_URL = "http://repository.invalid/artifact.jar";

    /**
     * Every system property any test here sets; stop clears each of them, including ones a failed
     * assertion left behind.
     */
    private static final String[] PROPERTIES = { "http.proxyHost", "http.proxyPort", "http.proxyUser",
            "http.proxyPassword", "https.proxyUser", "https.proxyPassword" };

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final MockWebServer server = new MockWebServer();

    @Before
    public void start() throws IOException {
        // Port 0 lets the system pick a free port, and server.url later builds URLs with it.
        server.start(InetAddress.getLoopbackAddress(), 0);
    }

    @After
    public void stop() throws IOException {
        // The client is shared between tests, so no proxy setting may outlive its test.
        for (final String property : PROPERTIES) {
            System.clearProperty(property);
        }
        server.shutdown();
    }

    @Test
    public void downloadSavesBodyInNewFolderAndSendsCredentials() throws Exception {
        server.enqueue(new MockResponse().setBody("jar content"));
        // Neither parent directory exists yet, so this checks that download creates them.
        final File target = new File(folder.getRoot(), "missing/dir/artifact.jar");

        // The credentials are passed already Base64-encoded, and the assertion below expects them
        // sent with a "Basic " prefix; the log is null.
        HttpUtils.download(server.url("/artifact.jar").toString(), target, "dXNlcjpwYXNz", null);

        assertEquals("jar content", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        assertEquals("Basic dXNlcjpwYXNz", server.takeRequest().getHeader("Authorization"));
    }

    @Test
    public void getBytesAndOpenStreamReturnBodyWithoutAuthorizationWhenNoCredentials() throws Exception {
        server.enqueue(new MockResponse().setBody("one"));
        server.enqueue(new MockResponse().setBody("two"));
        final String url = server.url("/file").toString();

        assertArrayEquals("one".getBytes(StandardCharsets.UTF_8), HttpUtils.getBytes(url, null, null));
        // An empty credentials string, like null above, must send no Authorization header.
        try (final InputStream stream = HttpUtils.openStream(url, "", null)) {
            assertEquals("two", IOUtils.toString(stream, StandardCharsets.UTF_8));
        }
        // The first request taken came from getBytes, and the next one from openStream.
        assertNull(server.takeRequest().getHeader("Authorization"));
        assertNull(server.takeRequest().getHeader("Authorization"));
    }

    @Test
    public void nonSuccessStatusThrowsAfterOneRequest() {
        server.enqueue(new MockResponse().setResponseCode(404));
        final String url = server.url("/missing").toString();

        final IOException e = assertThrows(IOException.class, () -> HttpUtils.getBytes(url, null, null));

        assertEquals("Unexpected HTTP status 404 for " + url, e.getMessage());
        // A count of one shows that a failing status is not retried.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void proxyChallengeIsAnsweredWithSchemeOrFallbackCredentials() throws Exception {
        useServerAsProxy();
        // The http pass sets http.* properties, which are cleared at the end of the pass, so the
        // https pass, also fetching an http URL, sees only https.* and tests the fallback.
        for (final String scheme : new String[] { "http", "https" }) {
            // An http URL with only the https properties set falls back to them.
            System.setProperty(scheme + ".proxyUser", scheme + "User");
            System.setProperty(scheme + ".proxyPassword", "secret");
            // The 407 challenge should make the client send a second request with
            // Proxy-Authorization; the body comes back only on that second request.
            server.enqueue(new MockResponse().setResponseCode(407));
            server.enqueue(new MockResponse().setBody("through proxy"));

            assertArrayEquals("through proxy".getBytes(StandardCharsets.UTF_8),
                    HttpUtils.getBytes(PROXIED_URL, null, null));
            // The first request goes out without a proxy header, and the retry carries the Basic
            // value built from the properties.
            assertNull(server.takeRequest().getHeader("Proxy-Authorization"));
            assertEquals(Credentials.basic(scheme + "User", "secret"),
                    server.takeRequest().getHeader("Proxy-Authorization"));
            System.clearProperty(scheme + ".proxyUser");
            System.clearProperty(scheme + ".proxyPassword");
        }
    }

    @Test
    public void proxyChallengeIsNotAnsweredAgainOrWithoutUser() throws Exception {
        useServerAsProxy();
        // No proxy user is set yet, so this challenge is not answered.
        server.enqueue(new MockResponse().setResponseCode(407));

        assertThrows(IOException.class, () -> HttpUtils.getBytes(PROXIED_URL, null, null));
        // One request shows the unanswered 407 became an exception without a retry.
        assertEquals(1, server.getRequestCount());

        // Rejected credentials are not sent a second time.
        System.setProperty("http.proxyUser", "user");
        System.setProperty("http.proxyPassword", "wrong");
        server.enqueue(new MockResponse().setResponseCode(407));
        server.enqueue(new MockResponse().setResponseCode(407));
        server.enqueue(new MockResponse().setBody("never sent"));

        final IOException e = assertThrows(IOException.class, () -> HttpUtils.getBytes(PROXIED_URL, null, null));
        assertEquals("Unexpected HTTP status 407 for " + PROXIED_URL, e.getMessage());
        // Three in total: one from the first part, plus the first request and the single
        // credentialed retry here; the queued "never sent" body is never requested.
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void connectTimeoutIsRetriedOnceThenNamesTheRoute() throws Exception {
        final InetAddress loopback = InetAddress.getLoopbackAddress();
        // With a backlog of one, two connections that are never accepted fill the queue, so the
        // next connect is dropped and times out.
        try (final ServerSocket listener = new ServerSocket(0, 1, loopback);
                final Socket first = new Socket(loopback, listener.getLocalPort());
                final Socket second = new Socket(loopback, listener.getLocalPort())) {
            // This URL targets the listener whose queue is already full, so the connect times out.
            final String url = "http://" + loopback.getHostAddress() + ":" + listener.getLocalPort() + "/slow";
            final Log log = mock(Log.class);

            final IOException e = assertThrows(IOException.class, () -> HttpUtils.getBytes(url, null, log));

            // A warning only for attempt 1 shows exactly one retry.
            verify(log).warn("Connection attempt 1 timed out for " + url + "; retrying once");
            // The message is passed as the assertion text so a mismatch shows what came back; "via
            // " precedes the route.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Connect timed out for " + url + " via "));
        }
    }

    private void useServerAsProxy() {
        // Requests to PROXIED_URL then go to the mock server, which answers as the proxy.
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }
}
