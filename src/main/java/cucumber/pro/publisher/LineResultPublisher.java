/*
 * Publishes per-line test results asynchronously on a pool of five threads, and tags all of them
 * with one random run id created per publisher. Construction places a backup directory under the
 * SCM root, asks the SCM to ignore it, and at once queues any results left there by earlier runs.
 * Each queued task builds its own client with a copy of the SCM, so no client or SCM object is
 * shared between threads. Callers must call finish last, because the executor rejects tasks queued
 * after shutdown.
 */
package cucumber.pro.publisher;

import cucumber.pro.scm.Scm;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class LineResultPublisher {
    /**
     * At most five uploads run at once; further tasks wait in the executor's queue.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(5);
    private final URL baseUrl;
    private final Scm scm;
    private final File lineResultsBackupDir;
    private final String run = UUID.randomUUID().toString();

    public LineResultPublisher(URL baseUrl, Scm scm) {
        this.baseUrl = baseUrl;
        this.scm = scm;
        String results = ".cucumber-pro/results";
        lineResultsBackupDir = new File(scm.getRootDirectory(), results);
        // The SCM is asked to ignore the same root-relative path used for the backup directory
        // above.
        scm.ignore(results);
        publishStoredLineResults();
    }

    public void publishLineResult(final String pathOrFragment, final Integer line, final Status status, final List<Attachment> attachments) {
        executorService.execute(new Runnable() {
            public void run() {
                LineResultPublisherClient lineResultPublisherClient = new LineResultPublisherClient(baseUrl, run, lineResultsBackupDir, scm.copy());
                lineResultPublisherClient.publishLineResult(pathOrFragment, line, status, attachments);
            }
        });
    }

    private void publishStoredLineResults() {
        StoredLineResults storedLineResults = new StoredLineResults(lineResultsBackupDir);
        for (LineResult lineResult : storedLineResults.readStoredResults()) {
            publishLineResultAsync(lineResult);
        }
    }

    private void publishLineResultAsync(final LineResult lineResult) {
        executorService.execute(new Runnable() {
            public void run() {
                LineResultPublisherClient lineResultPublisherClient = new LineResultPublisherClient(baseUrl, run, lineResultsBackupDir, scm.copy());
                lineResultPublisherClient.publishLineResult(lineResult);
            }
        });
    }

    public void finish(long timeoutMillis) throws InterruptedException {
        executorService.shutdown();
        // Waits at most timeoutMillis for queued uploads; tasks still running after that are not
        // cancelled here.
        executorService.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS);
    }
}
