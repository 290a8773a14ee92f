/*
 * Shows worksheet images as RecyclerView cards, each with an editable title, a thumbnail, and edit
 * and delete buttons. A thumbnail loads through Picasso when the image has a URL. Otherwise its
 * stored data is decoded by a Base64WorkerTask kept on the holder, so the next bind can cancel it.
 * Title edits are written back to the bound WorksheetImage by a watcher created on each bind. Each
 * constructor sets exactly one of three owner fields, and a delete click is passed to whichever
 * owner was set.
 */
package com.cyrebex.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.custom.FullScreenImage;
import com.cyrebex.data.Base64WorkerTask;
import com.cyrebex.fragments.CyrebexView;
import com.cyrebex.fragments.WorksheetPhotosOverviewFragment;
import com.cyrebex.fragments.flowsteps.PictureStepFragment;
import com.cyrebex.objects.WorksheetImage;

import java.util.List;

public class PhotosAdapter extends RecyclerView.Adapter<PhotosAdapter.MyViewHolder> {

    private final Context mContext;
    private final List<WorksheetImage> imageList;
    /**
     * Exactly one of these three is set, by whichever constructor was used; the other two stay
     * null.
     */
    PictureStepFragment pictureStep;
    CyrebexView callback;
    WorksheetPhotosOverviewFragment overviewFragment;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private final EditText description;
        public ImageView thumbnail;
        private final ImageButton thrashImage, editImage;
        private ImageDescriptionListener descriptionListener;
        /**
         * Decode task from the latest bind. It is kept so that a later bind can cancel it before
         * the thumbnail gets a new source.
         */
        private Base64WorkerTask base64Task;

        public MyViewHolder(View view) {
            super(view);
            description = view.findViewById(R.id.description);
            thumbnail = view.findViewById(R.id.thumbnail);
            editImage = view.findViewById(R.id.editImage);
            thrashImage = view.findViewById(R.id.thrashImage);
        }
    }

    public PhotosAdapter(Context mContext, List<WorksheetImage> imageList, CyrebexView callback) {
        this.mContext = mContext;
        this.imageList = imageList;
        this.callback = callback;
    }

    public PhotosAdapter(Context mContext, List<WorksheetImage> imageList, PictureStepFragment callback) {
        this.mContext = mContext;
        this.imageList = imageList;
        this.pictureStep = callback;
    }

    public PhotosAdapter(Context mContext, List<WorksheetImage> imageList, WorksheetPhotosOverviewFragment overviewFragment) {
        this.mContext = mContext;
        this.imageList = imageList;
        this.overviewFragment = overviewFragment;
    }

    @Override
    public PhotosAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.image_flow_card, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        WorksheetImage image = imageList.get(position);
        // In status "Verzonden" the delete button and its word are hidden and never shown again on reuse.
        if (MainActivity.edit.getStatus().equals("Verzonden")) {
            holder.thrashImage.setVisibility(View.GONE);
            holder.itemView.findViewById(R.id.thrashImageLabel).setVisibility(View.GONE);
        }
        // The old watcher is removed before setText. Otherwise setting the new title would be
        // written into the previously bound image.
        if (holder.descriptionListener != null) {
            holder.description.removeTextChangedListener(holder.descriptionListener);
        }
        holder.description.setText(image.getTitle());
        // Each bind replaces the previous watcher, so only the bound image receives the title.
        holder.descriptionListener = new ImageDescriptionListener(image);
        holder.description.addTextChangedListener(holder.descriptionListener);
        // A decode still running from an earlier bind is cancelled, so it does not compete with
        // this bind's image.
        if (holder.base64Task != null) {
            holder.base64Task.cancel(false);
        }
        // A non-empty URL takes precedence; an empty URL means the image exists only as stored
        // data. getUrl must not return null.
        if (!image.getUrl().isEmpty()) {
            Picasso.get().load(image.getUrl()).into(holder.thumbnail);
        } else {
            // Any Picasso load from an earlier bind is cancelled, so it cannot overwrite the
            // decoded image.
            Picasso.get().cancelRequest(holder.thumbnail);
            holder.base64Task = new Base64WorkerTask(holder.thumbnail);
            holder.base64Task.execute(image.getImage());
        }

        holder.thumbnail.setOnClickListener(new FullScreenImage(mContext));
        // Removal goes to the first non-null callback: CyrebexView, then PictureStepFragment, then
        // the overview fragment.
        holder.thrashImage.setOnClickListener(view -> {
            if (callback != null) {
                callback.removeImageAtPosition(imageList.get(position));
            } else {
                if (pictureStep != null) {
                    pictureStep.removeImageAtPosition(imageList.get(position));
                } else {
                    overviewFragment.removeImageAtPosition(imageList.get(position));
                }
            }

        });
        // Edit opens the full-screen view with the thumbnail passed in, whereas a plain thumbnail
        // click passes only the context.
        holder.editImage.setOnClickListener(new FullScreenImage(mContext, holder.thumbnail));
    }



    @Override
    public int getItemCount() {
        return imageList.size();
    }

    /**
     * Bound to one image for its whole life. Any exception thrown by setTitle is swallowed, so
     * typing never fails.
     */
    public class ImageDescriptionListener implements TextWatcher {

        private final WorksheetImage image;

        public ImageDescriptionListener(WorksheetImage image) {
            this.image = image;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            try {
                image.setTitle(editable.toString());
            } catch (Exception ignored) {

            }
        }
    }

}
