// Stand-in for EasyImage (pl.aprilapps.easyphotopicker) written from the app's calls: the
// instance (Builder) API and the older static API.
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class EasyImage {
    public enum ImageSource { GALLERY, DOCUMENTS, CAMERA }

    private static final int REQ_CAMERA = 0x3A01, REQ_GALLERY = 0x3A02, REQ_DOCUMENTS = 0x3A03, REQ_CHOOSER = 0x3A04;
    private static final String PREFS = "easyimage", KEY_FILE = "camera_file", KEY_TYPE = "type", KEY_FOLDER = "folder", KEY_COPY = "copy";

    private static String sFolderName = "EasyImage";
    private static boolean sCopyTaken, sCopyPicked, sMultiple;
    /** Kept for results handed in without an activity (a detached fragment's getActivity()). */
    private static Context sAppContext;

    private final Context context;
    private final String folderName;
    private final boolean copyToGallery, multiple;

    private EasyImage(Context context, String folderName, boolean copyToGallery, boolean multiple) {
        this.context = sAppContext = context.getApplicationContext();
        this.folderName = folderName;
        this.copyToGallery = copyToGallery;
        this.multiple = multiple;
    }

    public static class Builder {
        private final Context context;
        private String folderName = "EasyImage";
        private boolean copy, multiple;

        public Builder(Context context) { this.context = context; }

        public Builder setCopyImagesToPublicGalleryFolder(boolean copy) { this.copy = copy; return this; }

        public Builder setFolderName(String folderName) { this.folderName = folderName; return this; }

        public Builder allowMultiple(boolean multiple) { this.multiple = multiple; return this; }

        public EasyImage build() { return new EasyImage(context, folderName, copy, multiple); }
    }

    /** Settings for the static API. */
    public static class Configuration {
        public Configuration setImagesFolderName(String name) { sFolderName = name; return this; }

        public Configuration setCopyTakenPhotosToPublicGalleryAppFolder(boolean copy) { sCopyTaken = copy; return this; }

        public Configuration setCopyPickedImagesToPublicGalleryAppFolder(boolean copy) { sCopyPicked = copy; return this; }

        public Configuration setAllowMultiplePickInGallery(boolean multiple) { sMultiple = multiple; return this; }
    }

    public static Configuration configuration(Context context) {
        sAppContext = context.getApplicationContext();
        return new Configuration();
    }

    // ---- instance API ----

    public void openCameraForImage(Activity activity) { startCamera(activity, null, 0, folderName, copyToGallery); }

    public void openCameraForImage(Fragment fragment) { startCamera(null, fragment, 0, folderName, copyToGallery); }

    public void openGallery(Activity activity) { start(activity, null, galleryIntent(multiple), REQ_GALLERY, 0, folderName, copyToGallery); }

    public void openGallery(Fragment fragment) { start(null, fragment, galleryIntent(multiple), REQ_GALLERY, 0, folderName, copyToGallery); }

    public void openDocuments(Activity activity) { start(activity, null, documentsIntent(multiple), REQ_DOCUMENTS, 0, folderName, copyToGallery); }

    public void openDocuments(Fragment fragment) { start(null, fragment, documentsIntent(multiple), REQ_DOCUMENTS, 0, folderName, copyToGallery); }

    /** Instance form; Java callers resolve to the static form, which does the same work. */
    public void handleActivityResult(int requestCode, int resultCode, Intent data, Object activity, DefaultCallback callback) {
        handle(requestCode, resultCode, data, context, callback);
    }

    // ---- static API ----

    public static void openCameraForImage(Fragment fragment, int type) { startCamera(null, fragment, type, sFolderName, sCopyTaken); }

    public static void openGallery(Fragment fragment, int type) { start(null, fragment, galleryIntent(sMultiple), REQ_GALLERY, type, sFolderName, sCopyPicked); }

    public static void openDocuments(Fragment fragment, int type) { start(null, fragment, documentsIntent(sMultiple), REQ_DOCUMENTS, type, sFolderName, sCopyPicked); }

    public static void openChooserWithDocuments(Fragment fragment, String title, int type) {
        openChooser(fragment, documentsIntent(sMultiple), title, type);
    }

    public static void openChooserWithGallery(Fragment fragment, String title, int type) {
        openChooser(fragment, galleryIntent(sMultiple), title, type);
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, DefaultCallback callback) {
        handle(requestCode, resultCode, data, activity != null ? activity : sAppContext, callback);
    }

    // ---- work ----

    private static Intent galleryIntent(boolean multiple) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        return intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
    }

    private static Intent documentsIntent(boolean multiple) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        return intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
    }

    private static Context ctx(Activity activity, Fragment fragment) {
        return activity != null ? activity : fragment.requireContext();
    }

    /** Remembers the caller's settings with the request, so a result handled after a restart uses them too. */
    private static void start(Activity activity, Fragment fragment, Intent intent, int request, int type, String folder, boolean copy) {
        prefs(ctx(activity, fragment)).edit().putInt(KEY_TYPE, type).putString(KEY_FOLDER, folder).putBoolean(KEY_COPY, copy).apply();
        if (activity != null) activity.startActivityForResult(intent, request);
        else fragment.startActivityForResult(intent, request);
    }

    /** Creates the file the camera writes to, in the app's cache, and remembers its path. */
    private static Intent cameraIntent(Context context) {
        File dir = new File(context.getCacheDir(), "EasyImage");
        dir.mkdirs();
        File file = new File(dir, "ei_" + System.currentTimeMillis() + ".jpg");
        prefs(context).edit().putString(KEY_FILE, file.getAbsolutePath()).apply();
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.setClipData(ClipData.newRawUri("", uri));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    private static void startCamera(Activity activity, Fragment fragment, int type, String folder, boolean copy) {
        start(activity, fragment, cameraIntent(ctx(activity, fragment)), REQ_CAMERA, type, folder, copy);
    }

    private static void openChooser(Fragment fragment, Intent picker, String title, int type) {
        Intent chooser = Intent.createChooser(picker, title)
                .putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent(fragment.requireContext())});
        start(null, fragment, chooser, REQ_CHOOSER, type, sFolderName, sCopyPicked || sCopyTaken);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void handle(int requestCode, int resultCode, Intent data, Context context, DefaultCallback callback) {
        if (requestCode < REQ_CAMERA || requestCode > REQ_CHOOSER) return;
        SharedPreferences prefs = prefs(context);
        int type = prefs.getInt(KEY_TYPE, 0);
        String folder = prefs.getString(KEY_FOLDER, "EasyImage");
        boolean copyToGallery = prefs.getBoolean(KEY_COPY, false);
        String cameraPath = prefs.getString(KEY_FILE, null);
        boolean picked = data != null && (data.getData() != null || data.getClipData() != null);
        boolean camera = requestCode == REQ_CAMERA || (requestCode == REQ_CHOOSER && !picked);
        MediaSource source = camera ? MediaSource.CAMERA_IMAGE : requestCode == REQ_GALLERY ? MediaSource.GALLERY : MediaSource.DOCUMENTS;
        ImageSource oldSource = camera ? ImageSource.CAMERA : requestCode == REQ_GALLERY ? ImageSource.GALLERY : ImageSource.DOCUMENTS;
        // A result other than RESULT_OK reaches no callback in this stub, unlike EasyImage, whose
        // DefaultCallback has an onCanceled method that the library calls for a cancelled pick;
        // here the only effect is that the camera's pending file is deleted.
        if (resultCode != Activity.RESULT_OK) {
            if (camera && cameraPath != null) new File(cameraPath).delete();
            return;
        }
        try {
            List<File> files = new ArrayList<>();
            if (camera) {
                File file = cameraPath == null ? null : new File(cameraPath);
                if (file == null || file.length() == 0) throw new IOException("The camera returned no photo");
                files.add(file);
                if (copyToGallery) copyToGallery(file, folder);
            } else {
                List<Uri> uris = new ArrayList<>();
                ClipData clip = data.getClipData();
                if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
                else uris.add(data.getData());
                File dir = new File(context.getCacheDir(), "EasyImage");
                dir.mkdirs();
                for (int i = 0; i < uris.size(); i++) {
                    String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uris.get(i)));
                    File file = new File(dir, "ei_" + System.currentTimeMillis() + "_" + i + "." + (ext == null ? "jpg" : ext));
                    InputStream in = context.getContentResolver().openInputStream(uris.get(i));
                    if (in == null) throw new IOException("Cannot read " + uris.get(i));
                    copy(in, file);
                    files.add(file);
                    if (copyToGallery) copyToGallery(file, folder);
                }
            }
            MediaFile[] mediaFiles = new MediaFile[files.size()];
            for (int i = 0; i < mediaFiles.length; i++) mediaFiles[i] = new MediaFile(files.get(i));
            callback.onMediaFilesPicked(mediaFiles, source);
            callback.onImagesPicked(files, oldSource, type);
        } catch (Exception e) {
            callback.onImagePickerError(e, source);
            callback.onImagePickerError(e, oldSource, type);
        }
    }

    private static void copy(InputStream in, File target) throws IOException {
        try (InputStream input = in; OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
    }

    /** Puts a copy in the public Pictures/<folder>; failures leave the picked file as it is. */
    private static void copyToGallery(File file, String folder) {
        try {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder);
            if (dir.isDirectory() || dir.mkdirs()) copy(new FileInputStream(file), new File(dir, file.getName()));
        } catch (Exception ignored) {
        }
    }
}
