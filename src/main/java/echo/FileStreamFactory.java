/*
 * Opens a FileOutputStream that truncates the given file; AppUpdater writes its downloads through
 * it.
 */
package echo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class FileStreamFactory {
    public FileOutputStream openOutput(File file) throws FileNotFoundException {
        return new FileOutputStream(file);
    }
}
