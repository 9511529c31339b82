/*
 * Loads each result that a failed upload left as a .json file in the backup directory, so that
 * each can be sent again.
 */
package cucumber.pro.publisher;

import cucumber.runtime.CucumberException;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

class StoredLineResults {
    private final File resultBackupDir;

    public StoredLineResults(File resultBackupDir) {
        this.resultBackupDir = resultBackupDir;
    }

    public List<LineResult> readStoredResults() {
        File[] resultFiles = resultBackupDir.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.isFile() && file.getName().endsWith(".json");
            }
        });
        // listFiles returns null when the directory is missing or cannot be read, and that case
        // yields an empty list.
        if(resultFiles == null) {
            resultFiles = new File[0];
        }
        List<LineResult> results = new ArrayList<LineResult>(resultFiles.length);
        for (File resultFile : resultFiles) {
            try (FileReader reader = new FileReader(resultFile)) {
                LineResult lineResult = GsonHelper.GSON.fromJson(reader, LineResult.class);
                // The file is attached so the client can delete it after a successful upload.
                lineResult.setSource(resultFile);
                results.add(lineResult);
            } catch (FileNotFoundException e) {
                throw new CucumberException(e);
            } catch (Exception e) {
                System.err.println("Failed to parse JSON in " + resultFile);
                throw new CucumberException(e);
            }

        }
        return results;
    }

}
