/*
 * Tests LineResultPublisher against a local HttpServer on a free port, or against a URL where
 * nothing listens, and checks what reaches the server and what is left under .cucumber-pro/results
 * in the Scm root. Each test builds a TestScm over JUnit's temporary folder, publishes line
 * results, then calls finish, and only then asserts. The server handler records every request and
 * its JSON body into the shared synchronized lists, and stopServer shuts the server down after
 * each test. The replay test chains three publishers over one Scm root.
 */
package cucumber.pro.publisher;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import cucumber.pro.scm.Scm;
import cucumber.runtime.CucumberException;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LineResultPublisherTest {
    private static final List<Attachment> NO_ATTACHMENTS = Collections.emptyList();

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Synchronized because the server handler adds to these lists on HttpServer threads while the
     * test thread reads them.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<JsonObject> bodies = Collections.synchronizedList(new ArrayList<JsonObject>());
    private HttpServer server;

    @After
    public void stopServer() {
        // Null in tests that never start a server.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void publishesLineResultToResultsUrlOfHeadRevision() throws Exception {
        TestScm scm = new TestScm(temp.getRoot());
        File feature = new File(temp.newFolder("features"), "a.feature");
        feature.createNewFile();
        byte[] screenshot = {1, 2, 3};

        // The server answers 201, which these tests treat as a successful publish, unlike the 500
        // used further down.
        LineResultPublisher publisher = new LineResultPublisher(startServer(201), scm);
        publisher.publishLineResult(feature.getAbsolutePath(), 3, Status.failed, Collections.singletonList(new Attachment(screenshot, "image/png")));
        publisher.finish(10000);

        // Expected request: a POST to /api/<scm name>/<head revision>/results, here repo and
        // abc123 from TestScm, with a token Authorization header and a JSON body.
        assertEquals(Collections.singletonList("POST /api/repo/abc123/results token test-token application/json"), requests);
        JsonObject json = bodies.get(0);
        assertFalse(json.get("run").getAsString().isEmpty());
        // The feature is published by absolute path but expected in the JSON relative to the temp
        // root.
        assertEquals("features/a.feature", json.get("path").getAsString());
        assertEquals(3, json.get("line").getAsInt());
        assertEquals("failed", json.get("status").getAsString());
        JsonObject attachment = json.getAsJsonArray("attachments").get(0).getAsJsonObject();
        assertEquals("image/png", attachment.get("mimeType").getAsString());
        // Gson writes a byte[] as a JSON array of numbers by default, so decoding with the same
        // Gson gives back 1, 2, 3.
        assertArrayEquals(screenshot, GsonHelper.GSON.fromJson(attachment.get("data"), byte[].class));
        assertTrue(storedFiles(scm).isEmpty());
    }

    @Test
    public void storesEachResultThatCannotBePublishedInAFileOfItsOwn() throws Exception {
        TestScm scm = new TestScm(temp.getRoot());

        LineResultPublisher publisher = new LineResultPublisher(urlWithNoServer(), scm);
        // Fifty results to an unreachable URL must give fifty separate files, while ignore is
        // called only once, with the results folder.
        for (int line = 1; line <= 50; line++) {
            publisher.publishLineResult("features/a.feature", line, Status.passed, NO_ATTACHMENTS);
        }
        publisher.finish(10000);

        assertEquals(50, storedFiles(scm).size());
        assertEquals(Collections.singletonList(".cucumber-pro/results"), scm.ignored);
    }

    @Test
    public void storesResultWhenServerDoesNotAnswerCreated() throws Exception {
        TestScm scm = new TestScm(temp.getRoot());

        LineResultPublisher publisher = new LineResultPublisher(startServer(500), scm);
        publisher.publishLineResult("features/a.feature", 1, Status.passed, NO_ATTACHMENTS);
        publisher.finish(10000);

        // One recorded request shows the 500 was actually received; the result is still stored.
        assertEquals(1, requests.size());
        assertEquals(1, storedFiles(scm).size());
    }

    @Test
    public void replaysStoredResultWhenNextPublisherStartsAndDeletesItOnceSent() throws Exception {
        TestScm scm = new TestScm(temp.getRoot());
        LineResultPublisher offline = new LineResultPublisher(urlWithNoServer(), scm);
        offline.publishLineResult("features/a.feature", 7, Status.pending, NO_ATTACHMENTS);
        offline.finish(10000);
        List<String> stored = storedFiles(scm);
        assertEquals(1, stored.size());

        // Still offline: the stored file must survive the failed replay with its name unchanged.
        new LineResultPublisher(urlWithNoServer(), scm).finish(10000);
        assertEquals(stored, storedFiles(scm));

        new LineResultPublisher(startServer(201), scm).finish(10000);
        assertEquals(1, requests.size());
        assertEquals(7, bodies.get(0).get("line").getAsInt());
        assertTrue(storedFiles(scm).isEmpty());
    }

    @Test(expected = CucumberException.class)
    public void unparsableStoredResultRaisesCucumberException() throws Exception {
        File results = new File(temp.getRoot(), ".cucumber-pro/results");
        results.mkdirs();
        // A non-JSON file in the results folder; the test expects the constructor itself to throw,
        // so stored results are read when a publisher is created.
        Files.write(new File(results, "1.json").toPath(), "not json".getBytes(StandardCharsets.UTF_8));

        new LineResultPublisher(urlWithNoServer(), new TestScm(temp.getRoot()));
    }

    private URL startServer(int responseCode) throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 selects the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                    + " " + exchange.getRequestHeaders().getFirst("Authorization")
                    + " " + exchange.getRequestHeaders().getFirst("Content-Type"));
            // Every request body is parsed as JSON before the response is sent.
            bodies.add(GsonHelper.GSON.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(responseCode, -1);
            exchange.close();
        });
        server.start();
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private static URL urlWithNoServer() throws IOException {
        // Binds a free loopback port and closes it at once, so the returned URL names a port with
        // nothing listening on it.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        socket.close();
        return new URL("http://127.0.0.1:" + socket.getLocalPort() + "/");
    }

    private static List<String> storedFiles(Scm scm) {
        String[] names = new File(scm.getRootDirectory(), ".cucumber-pro/results").list();
        // File.list returns null when the folder does not exist, which is the case when nothing
        // was ever stored, so that counts as empty.
        return names == null ? Collections.<String>emptyList() : Arrays.asList(names);
    }

    /**
     * copy() returns this, so paths passed to ignore through any copy end up in the one list the
     * test inspects.
     */
    private static class TestScm implements Scm {
        private final File root;
        private final List<String> ignored = new ArrayList<String>();

        TestScm(File root) {
            this.root = root;
        }

        public File getRootDirectory() {
            return root;
        }

        public void ignore(String path) {
            ignored.add(path);
        }

        public Scm copy() {
            return this;
        }

        public String getName() {
            return "repo";
        }

        public String getHeadRevision() {
            return "abc123";
        }

        public String relativePathFromRoot(String path) {
            return path;
        }
    }
}
