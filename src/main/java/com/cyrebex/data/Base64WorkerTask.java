package com.cyrebex.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes a Base64 encoded image in the background and shows it in an ImageView.
 */

public class Base64WorkerTask extends AsyncTask<String, Void, Bitmap> {
	/**
	 * Held weakly so a pending decode does not keep a closed screen's view alive.
	 */
	private final WeakReference<ImageView> imageViewReference;
	/**
	 * Shared by all instances; onPreExecute adds each task, and onPostExecute or onCancelled
	 * removes it.
	 */
	public static List<AsyncTask> asyncTasks = new ArrayList<>();

	public Base64WorkerTask(ImageView iv) {
		// Use a WeakReference to ensure the ImageView can be garbage collected
		imageViewReference = new WeakReference<ImageView>(iv);
	}

	@Override
	protected void onPreExecute() {
		asyncTasks.add(this);
	}

	@Override
	protected void onCancelled(Bitmap bitmap) {
		asyncTasks.remove(this);
	}

	@Override
	protected Bitmap doInBackground(String... encodedImage) {
		// Only the first argument is decoded; a malformed Base64 string throws
		// IllegalArgumentException on the background thread.
		final byte[] decodedString = Base64.decode(encodedImage[0], Base64.DEFAULT);
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// Yields null when the bytes are not a decodable image, which onPostExecute then ignores.
		return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length, options);
	}

	// Once complete, see if ImageView is still around and set bitmap.
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// Removed before the null checks so a failed decode still leaves the shared list.
		asyncTasks.remove(this);
		if (imageViewReference != null && bitmap != null) {
			final ImageView imageView = imageViewReference.get();
			if (imageView != null) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
