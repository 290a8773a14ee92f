/*
 * Picture step of a work order flow: the user adds photos from the camera, gallery, documents or a
 * hand-drawn sketch, sees them in a list, and must reach a minimum count before leaving the step.
 * All images of the worksheet live in one list on MainActivity.edit. Each picture step owns a
 * range of positions in that list: it starts at the sum of getPictureParameter2 over earlier
 * picture steps and is as long as this step's own getPictureParameter2. New images take the first
 * free position in the range. resetPhotosAdapter rebuilds the list from that range and shows or
 * hides the add action in the menu that setMenu stores.
 */
package com.cyrebex.fragments.flowsteps;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.stepstone.stepper.VerificationError;
import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.adapters.PhotosAdapter;
import com.cyrebex.custom.EmptyRecyclerView;
import com.cyrebex.custom.ToastHelper;
import com.cyrebex.custom.permission.Nammu;
import com.cyrebex.custom.permission.PermissionCallback;
import com.cyrebex.data.Helper;
import com.cyrebex.extensions.StorageUtilKt;
import com.cyrebex.fragments.CyrebexView;
import com.cyrebex.objects.FlowStep;
import com.cyrebex.objects.Worksheet;
import com.cyrebex.objects.WorksheetImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;
import pl.aprilapps.easyphotopicker.MediaFile;
import pl.aprilapps.easyphotopicker.MediaSource;

public class PictureStepFragment extends BaseStepFragment {
    /**
     * Built in onCreateView and used both to open the camera, gallery or documents and to decode
     * results in onActivityResult, so all of those paths need the view created first.
     */
    private EasyImage easyImage;
    @BindView(R.id.recyclerViewPhotos) EmptyRecyclerView mRecyclerViewPhotos;
    /**
     * Step options menu set through setMenu; resetPhotosAdapter shows or hides its items.
     */
    Menu menu;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_step_pictures, container, false);
        ButterKnife.bind(this, v);

        // Hands the layout's emptyView to the recycler for the case with no photos in range.
        mRecyclerViewPhotos.setEmptyView(v.findViewById(R.id.emptyView));

        // Nested scrolling is switched off for the photo list.
        ViewCompat.setNestedScrollingEnabled(mRecyclerViewPhotos,false);

        // allowMultiple(true) lets one pick return several files. Each file is stored by
        // onPhotoReturned in its own position until the range is full.
        easyImage = new EasyImage.Builder(mActivity)
                .setCopyImagesToPublicGalleryFolder(StorageUtilKt.getImageCopyToExternalStorage())
                .setFolderName(StorageUtilKt.getImageStorageDir())
                .allowMultiple(true)
                .build();

        return v;
    }

    /**
     * Stores the options menu of this step and refreshes the photo list.
     *
     * @param menu Options menu for this step
     */
    public void setMenu(Menu menu) {
        this.menu = menu;
        // Refreshing here applies the menu visibility rules now that a menu is available.
        resetPhotosAdapter();
    }

    /**
     * Handles a selected item of the step's options menu.
     *
     * @param item The menu item that was selected.
     */
    @Override
    public void onStepOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add_photo:
                pickPhoto(); // Get photo via Easy image helper
                break;
        }
    }
    public void pickPhoto() {
        // The order of these four items fixes the indexes 0 to 3 that the click handler below
        // switches on.
        final CharSequence[] items = {getString(R.string.picture_camera), getString(R.string.picture_gallery), getString(R.string.picture_documents), getString(R.string.picture_sketch)}; // What kind of source to pick from

        AlertDialog alert = new AlertDialog.Builder(mActivity)
                .setTitle(getString(R.string.picture_how_to_select))
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) // Selected item
                    {
                        switch (item) {
                            case 0: // Camera
                                onTakePhotoClicked();
                                break;
                            case 1: // Photo library
                                onPickFromGaleryClicked();
                                break;
                            case 2: // Documents
                                onPickFromDocumentsClicked();
                                break;
                            case 3: // Create sketch
                                onCreateSketchClicked();
                                break;
                        }
                    }
                }).create();

        alert.setCancelable(true);
        alert.show();
    }

    /**
     * Shows a full-screen dialog holding a SignaturePad. The drawing is saved in the dismiss
     * listener, which runs however the dialog closes, so closing it by cancelling also stores the
     * sketch.
     */
    private void onCreateSketchClicked() {
        //SignaturePad
        final Dialog ondertekenbon = new Dialog(getContext(),
                android.R.style.Theme_DeviceDefault_Light_Dialog);
        ondertekenbon.requestWindowFeature(Window.FEATURE_NO_TITLE);

        RelativeLayout wrapper = new RelativeLayout(getContext());
        wrapper.setBackgroundResource(R.color.apptheme_color_text_light);

        final SignaturePad signature = new SignaturePad(getContext(), null);
        wrapper.addView(signature);

        wrapper.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        ));



        ondertekenbon.setCancelable(true);
        ondertekenbon.setContentView(wrapper);
        ondertekenbon.setTitle(null);
        ondertekenbon.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT); //Controlling width and height.

        ondertekenbon.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                //bewaren
                Bitmap image = signature.getSignatureBitmap();

                // In portrait the bitmap is rotated 90 degrees counter-clockwise before storing,
                // so a sketch drawn upright in portrait is saved in landscape orientation.
                if(getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                {
                    //Draai 90 graden linksom
                    Matrix matrix = new Matrix();
                    matrix.postRotate(-90);
                    Bitmap rotatedBitmap = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
                    image = rotatedBitmap;
                }
                ByteArrayOutputStream thumbStream = new ByteArrayOutputStream();
                ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
                // Both streams are written from the same full-size bitmap, so unlike a picked
                // photo the sketch thumbnail is not scaled down.
                image.compress(Bitmap.CompressFormat.JPEG, 90, imageStream); // For widescreen photo best quality
                image.compress(Bitmap.CompressFormat.PNG, 90, thumbStream);  // For thumbnails in a listview

                WorksheetImage wi = new WorksheetImage();
                wi.setThumb(Base64.encodeToString(thumbStream.toByteArray(), Base64.DEFAULT));
                wi.setImage(Base64.encodeToString(imageStream.toByteArray(), Base64.DEFAULT));

                // A result of -1 means the range is full; the sketch is then not added, but the
                // adapter is still refreshed.
                int position = calculateRequiredPosition();

                if (position >= 0) {
                    wi.setPositie(position);
                    MainActivity.edit.getImages().add(wi);
                }
                resetPhotosAdapter();
            }
        });

        ondertekenbon.show();
    }

    /**
     * Returns the worksheet images whose position lies in the half-open range [start, start +
     * getPictureParameter2). Example: start 5 and parameter 3 keep positions 5, 6 and 7. A
     * non-numeric parameter throws NumberFormatException.
     */
    public List<WorksheetImage> getImagesInPositionRange()
    {
        int positionStart = getStartingPositionForImages();
        String amountOfSteps = step.getPictureParameter2();
        int totalAmountOfSteps  = Integer.parseInt(amountOfSteps);
        int positionEnd = positionStart + totalAmountOfSteps;

        List<WorksheetImage> imagesInRange = new ArrayList<>();
        for(WorksheetImage wi : MainActivity.edit.getImages())
        {
            if(wi.getPositie() >= positionStart && wi.getPositie() < positionEnd) {
                imagesInRange.add(wi);
            }
        }

        return imagesInRange;
    }

    /**
     * Adds up getPictureParameter2 over the picture steps whose order is lower than this step's,
     * wherever they appear in the list. Example: earlier picture steps with 2 and 3 give a start
     * of 5.
     */
    public int getStartingPositionForImages() {
        int positionCountervalue = 0;

        int currentStepOrder = step.getOrder();

        for (FlowStep flowstep : getFlow().getSteps()) {
            // Only PICTURE steps contribute, so steps of other types take up no image positions.
            if (flowstep.getType().equals("PICTURE")) {
                int flowStepOrder = flowstep.getOrder();
                if(flowStepOrder < currentStepOrder)
                {
                    String amountOfSteps = flowstep.getPictureParameter2();
                    int totalAmountOfSteps  = Integer.parseInt(amountOfSteps);
                    positionCountervalue += totalAmountOfSteps;
                }
            }
        }

        return positionCountervalue;
    }
    /**
     * Position for a new image: the first slot in the step's range that no image holds, or -1 when
     * all slots are taken. Example: start 5 with an image at 5 gives 6.
     */
    public int calculateRequiredPosition() {
        int positionCountervalue = 0;

        int currentStepOrder = step.getOrder();

        // The loop stops at the first step whose order is not below this step's. The sum equals
        // getStartingPositionForImages when getSteps lists steps in ascending order.
        for (FlowStep flowstep : getFlow().getSteps()) {
            int flowStepOrder = flowstep.getOrder();
            if(flowStepOrder >= currentStepOrder)
            {
                break;
            }
            if (flowstep.getType().equals("PICTURE")) {
                if(flowStepOrder < currentStepOrder)
                {
                    String amountOfSteps = flowstep.getPictureParameter2();
                    int totalAmountOfSteps  = Integer.parseInt(amountOfSteps);
                    positionCountervalue += totalAmountOfSteps;
                }
            }
        }

        // Take the first free slot in this step's range, so removed slots are reused and no image
        // spills into the next step's range.
        int positionEnd = positionCountervalue + Integer.parseInt(step.getPictureParameter2());
        List<WorksheetImage> imagesInRange = getImagesInPositionRange();
        // Each candidate position is checked against the images already in range, so a gap left by
        // a removed image is filled before higher positions. Example: start 0, length 3, images at
        // 0 and 2 give 1.
        for (int position = positionCountervalue; position < positionEnd; position++) {
            boolean taken = false;
            for (WorksheetImage existing : imagesInRange) {
                if (existing.getPositie() == position) {
                    taken = true;
                    break;
                }
            }
            if (!taken) {
                return position;
            }
        }
        return -1;
    }


    protected void onTakePhotoClicked() {
        boolean cameraPermission = false;
        // Up to API 28 the camera path also needs WRITE_EXTERNAL_STORAGE; on later versions only
        // CAMERA is checked.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            cameraPermission = (ContextCompat.checkSelfPermission(mActivity,
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        && (ContextCompat.checkSelfPermission(mActivity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED));
        }else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            cameraPermission = (ContextCompat.checkSelfPermission(mActivity,
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        }

        if (cameraPermission) {
            // Permission is already held, so the camera opens right away and its result comes back
            // through onActivityResult.
            easyImage.openCameraForImage(this);
        } else {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                String[] permissions = {Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // Asks for the missing permissions; on grant the camera opens, and on refusal only
                // a toast is shown.
                Nammu.askForPermission(mActivity, permissions, new PermissionCallback() {
                    @Override
                    public void permissionGranted() {
                        easyImage.openCameraForImage(PictureStepFragment.this);
                    }

                    @Override
                    public void permissionRefused() {
                        ToastHelper.makeText(mActivity, getString(R.string.camera_permission_refused)).show();
                    }
                });
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                String[] permissions = {Manifest.permission.CAMERA};
                Nammu.askForPermission(mActivity, permissions, new PermissionCallback() {
                    @Override
                    public void permissionGranted() {
                        easyImage.openCameraForImage(PictureStepFragment.this);
                    }

                    @Override
                    public void permissionRefused() {
                        ToastHelper.makeText(mActivity, getString(R.string.camera_permission_refused)).show();
                    }
                });
            }
        }
    }
    protected void onPickFromDocumentsClicked() {
        // Documents and gallery open without any permission check; their results also arrive
        // through onActivityResult.
        easyImage.openDocuments(PictureStepFragment.this);
    }
    protected void onPickFromGaleryClicked() {
        easyImage.openGallery(PictureStepFragment.this);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // handleActivityResult hands the picked files to onMediaFilesPicked. Each file goes
        // through onPhotoReturned separately, so files beyond the free positions are decoded but
        // not added.
        easyImage.handleActivityResult(requestCode, resultCode, data, getActivity(), new DefaultCallback() {
            @Override
            public void onMediaFilesPicked(MediaFile[] mediaFiles, MediaSource type) {
                for (MediaFile file : mediaFiles) {
                    onPhotoReturned(file.getFile());
                }
            }

            @Override
            public void onImagePickerError(Throwable error, MediaSource source) {
                //Some error handling
                Log.d("Error", "Image picker error", error);
                // The toast shows the raw error text.
                ToastHelper.makeText(mActivity, error.toString()).show();
            }
        });
    }

    /**
     * Handles a picked image file and adds it to the worksheet
     *
     * @param photo Picked image file
     */
    public void onPhotoReturned(File photo) {
        try {
            ByteArrayOutputStream thumbStream = new ByteArrayOutputStream();
            ByteArrayOutputStream imageStream = new ByteArrayOutputStream();

            // The same file is decoded twice with different size arguments: 1440 for the stored
            // image and 125 for the thumbnail.
            Bitmap image = CyrebexView.decodeSampledBitmapFromResource(photo.getAbsolutePath(), 1440);
            Bitmap thumb = CyrebexView.decodeSampledBitmapFromResource(photo.getAbsolutePath(), 125);

            // A failed decode leaves its stream empty rather than stopping the method, and those
            // empty bytes are still encoded and stored on the image.
            if(image!=null)
            {
                image.compress(Bitmap.CompressFormat.JPEG, 90, imageStream); // For widescreen photo best quality
            }
            if(thumb!=null)
            {
                thumb.compress(Bitmap.CompressFormat.PNG, 90, thumbStream);  // For thumbnails in a listview
            }

            WorksheetImage wi = new WorksheetImage();
            wi.setThumb(Base64.encodeToString(thumbStream.toByteArray(), Base64.DEFAULT));
            wi.setImage(Base64.encodeToString(imageStream.toByteArray(), Base64.DEFAULT));

            int position = calculateRequiredPosition();

            if (position >= 0) {
                wi.setPositie(position);
                MainActivity.edit.getImages().add(wi);
            }

            resetPhotosAdapter(); // Make adapter update to added images
        }
        catch(Exception ex){
            // Any exception while decoding or storing is only logged; the image is not added and
            // the adapter is not refreshed.
            Log.d("error", String.valueOf(ex.getMessage()));
        }
    }

    public void resetPhotosAdapter() {
        // A new adapter over a freshly filtered range list is set on each call, instead of
        // updating the old adapter.
        PhotosAdapter adapter = new PhotosAdapter(getContext(), getImagesInPositionRange(), this);
        mRecyclerViewPhotos.setAdapter(adapter);

        try {
            String pictureParameter = step.getPictureParameter2();
            boolean allowed = false;
            // The add action stays visible only while the range has a free position. A missing
            // menu or a non-numeric parameter is caught here and only logged.
            if(getImagesInPositionRange().size() < Integer.parseInt(pictureParameter) )
            {
                allowed = true;
            }
            menu.findItem(R.id.action_add_photo).setVisible(allowed);
        } catch(Exception ex) {
            ex.printStackTrace();
            Log.d("Error", String.valueOf(ex.getMessage()));
        }

        Worksheet currentWorksheet = MainActivity.edit;
        // The first menu item is also hidden for a worksheet in status "Verzonden", or when
        // getShadowOrder is not "0" and the owner is another employee. Because && binds tighter
        // than ||, the owner check applies only in the getShadowOrder case.
        if (currentWorksheet.getStatus().equals("Verzonden") || !currentWorksheet.getShadowOrder().equals("0") && !currentWorksheet.getWorksheetOwner().equals(MainActivity.helper.getWorker().getEmployeeNr())) {
            menu.getItem(0).setVisible(false);
        }
    }

    public void removeImageAtPosition(final WorksheetImage wi) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        // The image is removed from the shared list with List.remove, and the worksheet is marked
        // changed with "1". The position it held becomes the first candidate for the next added
        // image.
        builder.setMessage(getString(R.string.picture_delete)).setCancelable(true).setPositiveButton(getString(R.string.picture_confirm), (dialog, id) -> {
            if(MainActivity.edit != null && MainActivity.edit.getImages() != null) {
                MainActivity.edit.getImages().remove(wi);
                resetPhotosAdapter();//Update the adapter
                Helper.setChanged(getContext(), "1");
            }
        }).setNegativeButton(getString(R.string.picture_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public VerificationError verifyStep() {
        // Minimaal aantal foto's, standaard 0
        if(step.getParameter1() == null || step.getParameter1().isEmpty())
        {
            // A missing minimum is written back to the step as "0", and with a minimum of 0 the
            // check below can never fail.
            step.setParameter1("0");
        }

        // Were enough photos added?
        if (getImagesInPositionRange().size() < Integer.parseInt(step.getParameter1())) {
            // In case of failure, you call the error like this
            return new VerificationError("Voeg minimaal " + step.getParameter1() + " foto(s) toe.");
        }
        // Only images inside this step's range count toward the minimum, so images from other
        // picture steps cannot satisfy it.
        return null; // Null is valid, and will lead to go onNext()
    }

    @Override
    public void onSelected() {
        // The layout manager is set each time the step is selected rather than in onCreateView.
        super.onSelected();
        // Ensure we have a layoutmanager to handle the adapter
        mRecyclerViewPhotos.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

}
