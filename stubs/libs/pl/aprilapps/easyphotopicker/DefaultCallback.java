// Stand-in for EasyImage (pl.aprilapps.easyphotopicker) written from the app's calls.
// One callback serves both API generations the app uses; EasyImage calls both forms and each
// caller overrides the one it needs.
package pl.aprilapps.easyphotopicker;

import java.io.File;
import java.util.List;

public abstract class DefaultCallback {
    public void onMediaFilesPicked(MediaFile[] imageFiles, MediaSource source) {}

    public void onImagePickerError(Throwable error, MediaSource source) {}

    public void onImagesPicked(List<File> imagesFiles, EasyImage.ImageSource source, int type) {}

    public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {}
}
