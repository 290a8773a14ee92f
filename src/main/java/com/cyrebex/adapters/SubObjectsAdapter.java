/*
 * Binds a list of WorkorderObject entries to list rows. Each row shows the object's image loaded
 * through Picasso, its code and its description, and hides two further columns. Tapping the image
 * opens a full-screen dialog with the drawable the row already holds, so the image is not loaded a
 * second time. The inflater is fetched once in the constructor and reused by getView for every new
 * row.
 */
package com.cyrebex.adapters;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.cyrebex.R;
import com.cyrebex.objects.WorkorderObject;

import java.util.List;

public class SubObjectsAdapter extends BaseAdapter {
	private final Context activity;
	private final List<WorkorderObject> data;
	private LayoutInflater inflater = null;

	public SubObjectsAdapter(Context activity, List<WorkorderObject> data) {
		this.activity = activity;
		this.data = data;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return (data.size());
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// Rows are recycled: a non-null convertView is reused, so every field below is set again
		// on each call or it would keep the previous item's values.
		if (vi == null)
			vi = inflater.inflate(R.layout.parts_row, null);
		WorkorderObject object = (WorkorderObject) getItem(position);

		try{
			// Any exception from building the Picasso request or binding the image is printed and
			// swallowed, so the code and description columns below are still filled.
			RequestCreator creator = Picasso.get().load(object.getObjImage());
			// fit() scales the image to the ImageView's measured size, and centerInside keeps the
			// whole image visible within it.
			creator.fit().centerInside();
			creator.into(((ImageView)vi.findViewById(R.id.column1)));
			// Open image in fullscreen when clicked
			View imgColumn1 = vi.findViewById(R.id.column1);
			// A fresh listener is attached on every bind; it reads the drawable only at click
			// time, so a recycled row shows whatever image it currently holds.
			imgColumn1.setOnClickListener(new ImageViewClickListener());
		}catch (Exception e){ e.printStackTrace(); }

		TextView column2 = vi.findViewById(R.id.column2);
		column2.setText(object.getObjCode());

		TextView column3 = vi.findViewById(R.id.column3);
		column3.setText(object.getObjDescription());

		// Columns 4 and 5 of the parts_row layout are not used for these objects and are removed
		// from the row.
		vi.findViewById(R.id.column4).setVisibility(View.GONE);
		vi.findViewById(R.id.column5).setVisibility(View.GONE);

		return vi;
	}

	/**
	 * Show the image in a fullscreen dialog when the ImageView is clicked.
	 */
	public class ImageViewClickListener implements View.OnClickListener {
		boolean isImageFitToScreen;

		@Override
		public void onClick(View view) {
			// The cast relies on this listener being attached only to the row's ImageView.
			ImageView imageView = (ImageView) view;
			viewImage(imageView);
		}

		private void viewImage(ImageView imageView) {
			// custom dialog
			final Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light_Dialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			ImageView modalImageView = new ImageView(activity);
			// The dialog shares the row's current drawable instead of reloading it; if nothing has
			// been loaded into the row yet, the dialog shows no image.
			modalImageView.setImageDrawable(imageView.getDrawable());
			modalImageView.setAdjustViewBounds(true);
			modalImageView.setLayoutParams(
					new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			modalImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Back or a tap outside the image closes the dialog.
			dialog.setCancelable(true);
			dialog.setContentView(modalImageView);

			Window window = dialog.getWindow();
			// The window size is set after setContentView so the dialog fills the screen instead
			// of wrapping the image.
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			dialog.show();
		}
	}

}
