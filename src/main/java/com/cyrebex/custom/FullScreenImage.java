/*
 * Click listener that shows an image in a full-screen dialog. A given imageUri is loaded with
 * Picasso, and without one the drawable of the target, or of the clicked view, is shown.
 */
package com.cyrebex.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;

public class FullScreenImage implements View.OnClickListener {

    boolean isImageFitToScreen;
    private final Context context;
    private ImageView target;
    private String imageUri;

    public FullScreenImage(Context context) {
        this.context = context;
    }

    public FullScreenImage(Context context, ImageView target) {
        this.context = context;
        this.target = target;
        this.imageUri = imageUri;
    }

    public FullScreenImage(Context context, ImageView target, String imageUri) {
        this.context = context;
        this.target = target;
        this.imageUri = imageUri;
    }

    @Override
    public void onClick(View view) {
        // A target passed to the constructor takes precedence. Without one, the clicked view must
        // be an ImageView or the cast fails.
        if (target != null) {
            viewImage(target);
        } else {
            viewImage((ImageView) view);
        }

    }

    private void viewImage(ImageView inview) {
        // custom dialog
        final Dialog dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_Light_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        ImageView newImage = new ImageView(context);

        if (imageUri != null) {
            if (imageUri.startsWith("http")) {

                Picasso.get().load(imageUri).fit().centerInside().into(newImage);
            } else {
                Picasso.get().load("file://" + imageUri).fit().centerInside().into(newImage);
            }
        }else{
            // The dialog shows the same Drawable object as the source view rather than loading the
            // image again.
            newImage.setImageDrawable(inview.getDrawable());
        }

        newImage.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        newImage.setScaleType(ImageView.ScaleType.FIT_CENTER);


        dialog.setCancelable(true);
        dialog.setContentView(newImage);
        // The window is sized after setContentView, so the dialog fills the screen.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.show();
    }
}
