// Stand-in for EasyImage (pl.aprilapps.easyphotopicker) written from the app's calls.
package pl.aprilapps.easyphotopicker;

import java.io.File;

public class MediaFile {
    private final File file;

    public MediaFile(File file) { this.file = file; }

    public File getFile() { return file; }
}
