/*
 * Sends one line result as JSON by POST to a results endpoint built from the SCM name and head
 * revision. If the upload fails, it writes the JSON to a numbered file in a local backup directory
 * instead. A result built from a source path is first made project-relative. A result read back
 * from the backup directory carries its file, which is deleted once the upload succeeds. All
 * instances share static state: the request headers, a flag that limits stack traces to the first
 * failure, and the counter that names backup files.
 */
package cucumber.pro.publisher;

import cucumber.pro.scm.Scm;
import cucumber.runtime.CucumberException;
import cucumber.runtime.Env;
import cucumber.runtime.io.URLOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/*
 * This class isn't thread safe. Create a new one per thread.
 */
class LineResultPublisherClient {
    /**
     * Built once when the class loads, so the token read from the environment stays fixed for the
     * life of the process.
     */
    private static final Map<String, String> HEADERS = new HashMap<String, String>() {{
        put("Accept", "application/json");
        put("Content-Type", "application/json");
        put("Authorization", "token " + new Env("cucumber-pro").get("GITHUB_TOKEN"));
    }};
    private static AtomicBoolean ERROR_PRINTED = new AtomicBoolean();
    private final URL baseUrl;
    private final File resultBackupDir;
    private final String run;

    final URL resultsUrl;
    final Scm scm;
    /**
     * Backup files are named from this counter, one step per stored result: seeded from the clock
     * at class load, files are 1797542077524.json, 1797542077525.json. Shared by all clients and
     * stepped atomically, so each stored result gets a file of its own.
     */
    private static final AtomicLong BACKUP_COUNTER = new AtomicLong(System.currentTimeMillis());

    public LineResultPublisherClient(URL baseUrl, String run, File resultBackupDir, Scm scm) {
        this.baseUrl = baseUrl;
        this.scm = scm;
        this.run = run;
        // Must run after scm is assigned, because the URL is built from its name and head
        // revision.
        resultsUrl = getResultsUrl();
        this.resultBackupDir = resultBackupDir;
        if (!resultBackupDir.exists()) {
            this.resultBackupDir.mkdirs();
        }
    }

    private URL getResultsUrl() {
        try {
            // Resolved against baseUrl by standard URL rules, so a base path without a trailing
            // slash loses its last segment.
            return new URL(baseUrl, "api/" + scm.getName() + "/" + scm.getHeadRevision() + "/results");
        } catch (MalformedURLException e) {
            throw new CucumberException(e);
        }
    }

    String relativePathFromProjectRoot(String pathOrFragment) {
        File file = new File(pathOrFragment);
        // The separator added to the root stops a sibling such as /repo2/x from matching root
        // /repo; with root /repo, /repo/features/a.feature becomes features/a.feature before it
        // goes to the SCM.
        if (file.isFile() && file.isAbsolute() && file.getAbsolutePath().startsWith(scm.getRootDirectory().getAbsolutePath() + File.separator)) {
            String relativePathFromRoot = file.getAbsolutePath().substring(scm.getRootDirectory().getAbsolutePath().length() + 1);
            return scm.relativePathFromRoot(relativePathFromRoot);
        } else {
            // Relative paths, fragments, non-files and paths outside the root are passed to the
            // SCM unchanged.
            return scm.relativePathFromRoot(pathOrFragment);
        }
    }

    public void publishLineResult(final String pathOrFragment, final Integer line, final Status status, List<Attachment> attachments) {
        LineResult lineResult = new LineResult(run, relativePathFromProjectRoot(pathOrFragment), line, status, attachments);
        publishLineResult(lineResult);
    }

    public void publishLineResult(LineResult lineResult) {
        String json = GsonHelper.GSON.toJson(lineResult);
        try {
            writeResult(json, new URLOutputStream(resultsUrl, "POST", HEADERS, 201));
            // Only results read back from backup have a source; deleting that file keeps the next
            // startup from sending them again.
            if(lineResult.getSource() != null) {
                lineResult.getSource().delete();
            }
        } catch (IOException publicationFailed) {
            printErrorOnce(publicationFailed);
            // A result that already came from a backup file stays in that file and is not stored a
            // second time.
            if(lineResult.getSource() == null) {
                try {
                    File file = new File(resultBackupDir, String.valueOf(BACKUP_COUNTER.getAndIncrement()) + ".json");
                    System.err.format("Storing result in %s\n", file.getPath());
                    writeResult(json, new URLOutputStream(file.toURI().toURL()));
                } catch (IOException fileStorageFailed) {
                    // Something is really wrong, let's crash and burn.
                    throw new CucumberException("FATAL: Failed to publish and then failed to store result locally.", fileStorageFailed);
                }
            }
        }
    }

    private void printErrorOnce(IOException publicationFailed) {
        // getAndSet lets exactly one failure, across all threads and instances, print its stack
        // trace.
        if(!ERROR_PRINTED.getAndSet(true)) {
            publicationFailed.printStackTrace();
        }
    }

    private void writeResult(String json, OutputStream out) throws IOException {
        OutputStreamWriter writer = new OutputStreamWriter(out, Charset.forName("utf-8"));
        try {
            writer.write(json);
            writer.flush();
        } finally {
            // Closing the writer also closes the wrapped stream, even when the write throws.
            writer.close();
        }
    }
}
