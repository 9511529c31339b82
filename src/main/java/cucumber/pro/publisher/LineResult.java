package cucumber.pro.publisher;

import java.io.File;
import java.util.List;

/**
 * The result of one line, as sent to the results server and stored when it can't be sent.
 */
class LineResult {
    private final String run;
    private final String path;
    private final Integer line;
    private final Status status;
    private final List<Attachment> attachments;
    /**
     * The stored file a replayed result was read from; not part of the JSON.
     */
    private transient File source;

    LineResult(String run, String path, Integer line, Status status, List<Attachment> attachments) {
        this.run = run;
        this.path = path;
        this.line = line;
        this.status = status;
        this.attachments = attachments;
    }

    File getSource() {
        return source;
    }

    void setSource(File source) {
        this.source = source;
    }
}
