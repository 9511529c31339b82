package cucumber.pro.scm;

import java.io.File;

/**
 * The source repository the results belong to. The library's caller hands one in; the publisher
 * uses a copy() per task.
 */
public interface Scm {
    File getRootDirectory();

    void ignore(String path);

    Scm copy();

    String getName();

    String getHeadRevision();

    String relativePathFromRoot(String path);
}
