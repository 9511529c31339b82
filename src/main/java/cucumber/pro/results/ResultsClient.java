/*
 * Reports test results to a server over a WebSocket session whose connection starts in the
 * constructor and completes in the background. Each send method first waits for that connection
 * through getEndpoint, then hands a message object to the JSON encoder or sends raw bytes, and
 * returns a ResponseFuture. Server replies arrive through onMessage, which fills a queue shared by
 * every ResponseFuture, so a caller reads replies by calling get on any returned future.
 */
package cucumber.pro.results;

import cucumber.pro.results.metadata.Metadata;
import cucumber.pro.results.metadata.StackTrace;
import cucumber.pro.results.metadata.TestCaseResult;
import cucumber.pro.results.metadata.TestStepResult;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.websocket.ClientEndpoint;
import javax.websocket.DeploymentException;
import javax.websocket.OnMessage;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import org.glassfish.tyrus.client.ClientManager;
import org.glassfish.tyrus.core.HandshakeException;

@ClientEndpoint(
        encoders = { JsonEncoder.class },
        decoders = { JsonDecoder.class }
)
public class ResultsClient implements MetadataApi {
    // Bounds how long each send waits for the connection to finish opening; 15000 ms is 15
    // seconds.
    private static final long TIMEOUT_MILLIS = 15000L;
    private final Future<Session> sessionFuture;
    // Responses wait here until some caller takes one through get, so isDone sees a waiting one.
    // Responses are not matched to requests: whichever ResponseFuture calls get first receives
    // the next one.
    private final BlockingQueue<Response> responseQueue = new LinkedBlockingQueue<Response>();
    private final URI uri;

    public ResultsClient(URI uri) throws URISyntaxException, IOException, DeploymentException {
        this.uri = uri;
        ClientManager client = ClientManager.createClient();
        // The call returns at once, so a refused or failed connection is not reported here but at
        // the first send, when getEndpoint reads this future.
        sessionFuture = client.asyncConnectToServer(this, uri);
    }

    @Override
    public Future<Response> sendHeader(String repoUrl, String rev, String branch, String group) {
        // The asynchronous send's own result is not awaited; the returned future only reads the
        // next server reply from the queue.
        getEndpoint().sendObject(
                new Header(repoUrl, rev, branch, group)
        );
        return new ResponseFuture();
    }

    @Override
    public Future<Response> sendTestStepResult(String path, int location, Status status) {
        getEndpoint().sendObject(new TestStepResult(path, location, status));
        return new ResponseFuture();
    }

    @Override
    public Future<Response> sendTestCaseResult(String path, int location, Status status) {
        getEndpoint().sendObject(new TestCaseResult(path, location, status));
        return new ResponseFuture();
    }

    @Override
    public Future<Response> sendStackTrace(String path, int location, String stackTrace) {
        getEndpoint().sendObject(new StackTrace(path, location, stackTrace));
        return new ResponseFuture();
    }

    @Override
    public Future<Response> sendMetadata(String path, int location, String mimeType) {
        getEndpoint().sendObject(new Metadata(path, location, mimeType));
        return new ResponseFuture();
    }

    @Override
    public Future<Response> sendBinary(byte[] attachment) {
        // ByteBuffer.wrap shares the caller's array instead of copying it.
        getEndpoint().sendBinary(ByteBuffer.wrap(attachment));
        return new ResponseFuture();
    }

    // Called by every send, so each send blocks up to the timeout until the session exists. A
    // failed handshake is unwrapped from ExecutionException and DeploymentException: a message
    // containing 401 or 403 becomes a readable error naming the URI's query, and any other
    // handshake failure is rethrown as is. Timeouts, interrupts and other failures surface as a
    // RuntimeException wrapping the cause.
    private RemoteEndpoint.Async getEndpoint() {
        try {
            Session session = sessionFuture.get(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            if (session == null) throw new RuntimeException("Couldn't connect to " + uri);
            return session.getAsyncRemote();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof DeploymentException) {
                DeploymentException de = (DeploymentException) e.getCause();
                if (de.getCause() instanceof HandshakeException) {
                    HandshakeException he = (HandshakeException) de.getCause();
                    if (he.getMessage().contains("401")) {
                        throw new RuntimeException("Couldn't authenticate user: " + uri.getQuery());
                    } else if (he.getMessage().contains("403")) {
                        throw new RuntimeException("Access denied: " + uri.getQuery());
                    } else {
                        throw he;
                    }
                }
                throw new RuntimeException(e);
            }
            throw new RuntimeException(e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // The JsonDecoder has already turned the incoming message into a Response; the queue is
    // unbounded, so put does not block.
    @OnMessage
    public void onMessage(Response response) throws InterruptedException {
        responseQueue.put(response);
    }

    // Holds no state of its own, so every instance reads from the same shared queue.
    private class ResponseFuture implements Future<Response> {
        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isCancelled() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isDone() {
            // True whenever any reply is waiting, even one that another future's get will take
            // first.
            return !responseQueue.isEmpty();
        }

        @Override
        public Response get() throws InterruptedException, ExecutionException {
            return responseQueue.take();
        }

        @Override
        public Response get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            // On timeout poll returns null, so this method returns null rather than throwing
            // TimeoutException.
            return responseQueue.poll(timeout, unit);
        }
    }
}
