/*
 * Binds the object codes in selectedList to RecyclerView cards, resolving each code to a
 * WorkorderObject from objectList through SlidingObjects. A resolved object gets a title, a
 * Picasso-loaded thumbnail that opens full screen, and edit and card clicks that open an
 * ObjectFragment dialog on the callback fragment. Its delete button removes the code from
 * MainActivity.edit's work objects, marks the edit as changed and informs adapterOnClick. A code
 * with no matching object shows only the code, with every action cleared. The item count follows
 * selectedList, not objectList.
 */
package com.cyrebex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.custom.FullScreenImage;
import com.cyrebex.fragments.ObjectFragment;
import com.cyrebex.interfaces.AdapterOnClick;
import com.cyrebex.layers.SlidingObjects;
import com.cyrebex.objects.WorkorderObject;

import java.util.List;

public class ObjectsAdapter extends RecyclerView.Adapter<ObjectsAdapter.MyViewHolder> {

    private final Context mContext;
    private final List<WorkorderObject> objectList;
    /**
     * Host fragment passed to each ObjectFragment; its fragment manager is used to show the
     * dialog.
     */
    Fragment callback;
    /**
     * Codes to display, in order; positions index this list for both binding and getItemCount.
     */
    List<String> selectedList;
    private final AdapterOnClick adapterOnClick;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public ImageView thumbnail;
        private final ImageButton thrashImage, editImage;

        public MyViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            thumbnail = view.findViewById(R.id.thumbnail);
            editImage = view.findViewById(R.id.editImage);
            thrashImage = view.findViewById(R.id.thrashImage);
       }
    }

    public ObjectsAdapter(Context mContext, List<WorkorderObject> objectList, List<String> selectedList, Fragment callback, AdapterOnClick adapterOnClick) {
        this.mContext = mContext;
        this.objectList = objectList;
        this.callback = callback;
        this.selectedList = selectedList;
        this.adapterOnClick = adapterOnClick;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.object_card, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        String objCode = selectedList.get(position);
        WorkorderObject object = SlidingObjects.getObjectFromList(objectList, objCode);
        // In status "Verzonden" the delete button is hidden; otherwise edit and delete start visible.
        holder.editImage.setVisibility(View.VISIBLE);
        holder.thrashImage.setVisibility(View.VISIBLE);
        if (MainActivity.edit.getStatus().equals("Verzonden")) {
            holder.thrashImage.setVisibility(View.GONE);
        }
        // For an unmatched code, the pending Picasso load and every listener are cleared. This
        // stops a recycled holder from showing or acting on a previously bound object.
        if (object == null) {
            holder.title.setText(objCode);
            Picasso.get().cancelRequest(holder.thumbnail);
            holder.thumbnail.setImageDrawable(null);
            holder.thumbnail.setOnClickListener(null);
            holder.editImage.setOnClickListener(null);
            holder.thrashImage.setOnClickListener(null);
            holder.itemView.setOnClickListener(null);
            holder.editImage.setVisibility(View.GONE);
            holder.thrashImage.setVisibility(View.GONE);
        } else {
            String objectTitle = object.getObjCode() + " " + object.getObjDescription();
            holder.title.setText(objectTitle);
            // Picasso ties the request to the ImageView, so this load replaces any still-pending
            // load from an earlier bind.
            Picasso.get().load(object.getObjImage()).into(holder.thumbnail);
            holder.thumbnail.setOnClickListener(new FullScreenImage(mContext));
            holder.editImage.setOnClickListener(new OnObjectClickListener(object));
            holder.thrashImage.setOnClickListener((view) -> {
                // The code is removed from MainActivity.edit's work objects. notifyDataSetChanged
                // then rebinds every card from selectedList.
                MainActivity.edit.getWorkObjects().remove(object.getObjCode());
                notifyDataSetChanged();
                MainActivity.edit.setChanged(true, true, false, mContext);
                // adapterOnClick receives a null view, so its handler must not use the view
                // argument.
                adapterOnClick.onClick(null);
            });
            holder.itemView.setOnClickListener(new OnObjectClickListener(object));
        }
    }

    @Override
    public int getItemCount() {
        return selectedList.size();
    }

    /**
     * Used for both the edit button and the whole card. Each bind creates new listeners that hold
     * the object resolved for that position.
     */
    public class OnObjectClickListener implements View.OnClickListener {

        WorkorderObject object;

        public OnObjectClickListener(WorkorderObject object) {
            this.object = object;
        }

        @Override
        public void onClick(View view) {
            // Open custom dialog
            ObjectFragment dialog = new ObjectFragment(callback);
            dialog.setWorkorderObject(object);
            // Each click creates and shows a new dialog instance under the tag ObjectFragment,
            // using the callback fragment's manager.
            dialog.show(callback.getFragmentManager(), "ObjectFragment");
        }
    }


}
