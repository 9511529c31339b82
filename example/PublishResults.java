// Plays the caller's part: publishes a few line results for feature files under <root>.
// Run after the build: java -cp "target/classes:$(cat target/classpath)" example/PublishResults.java <baseUrl> <root>
import cucumber.pro.publisher.Attachment;
import cucumber.pro.publisher.LineResultPublisher;
import cucumber.pro.publisher.Status;
import cucumber.pro.scm.Scm;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

public class PublishResults {
    /**
     * Expects the results server's base URL in args[0] and a root folder in args[1]; with fewer
     * arguments the array access throws before anything is created.
     */
    public static void main(String[] args) throws Exception {
        // Made absolute so the feature paths built from it and passed to publishLineResult below
        // are absolute too.
        File root = new File(args[1]).getAbsoluteFile();
        File features = new File(root, "features");
        features.mkdirs();
        File login = new File(features, "login.feature");
        File search = new File(features, "search.feature");
        // createNewFile leaves an existing file alone, so running the example again keeps whatever
        // the feature files already hold.
        login.createNewFile();
        search.createNewFile();

        LineResultPublisher publisher = new LineResultPublisher(new URL(args[0]), new FolderScm(root));
        publisher.publishLineResult(login.getPath(), 3, Status.passed, Collections.<Attachment>emptyList());
        // Only the failed result carries an attachment, one plain-text message; the other two pass
        // an empty list rather than null.
        publisher.publishLineResult(login.getPath(), 8, Status.failed,
                Collections.singletonList(new Attachment("Expected welcome page".getBytes(StandardCharsets.UTF_8), "text/plain")));
        publisher.publishLineResult(search.getPath(), 5, Status.pending, Collections.<Attachment>emptyList());
        publisher.finish(10000);
    }

    /**
     * Minimal Scm over a plain folder: copy() hands back the same object, the name and head
     * revision are fixed, and relativePathFromRoot returns paths unchanged.
     */
    static class FolderScm implements Scm {
        private final File root;

        FolderScm(File root) {
            this.root = root;
        }

        public File getRootDirectory() {
            return root;
        }

        public void ignore(String path) {
            System.out.println("Ignore " + path);
        }

        public Scm copy() {
            return this;
        }

        public String getName() {
            return "example";
        }

        public String getHeadRevision() {
            return "1";
        }

        public String relativePathFromRoot(String path) {
            return path;
        }
    }
}
