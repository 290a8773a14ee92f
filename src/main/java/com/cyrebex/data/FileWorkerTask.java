package com.cyrebex.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads an image file (e.g. the stored company logo) in the background and shows it in an ImageView.
 */
public class FileWorkerTask extends AsyncTask<String, Void, Bitmap> {
	private final WeakReference<ImageView> imageViewReference;

	public FileWorkerTask(ImageView iv) {
		imageViewReference = new WeakReference<ImageView>(iv);
	}

	@Override
	protected Bitmap doInBackground(String... paths) {
		// Null when the file is missing or not an image.
		return BitmapFactory.decodeFile(paths[0]);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		final ImageView imageView = imageViewReference.get();
		if (imageView != null && bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}
}
