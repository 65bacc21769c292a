package com.soldaro.tmpush.helper.duomi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads an image off the main thread, shows it in the view and reports it under id.
 */
public class ImageDownloader extends AsyncTask<URL, Void, Drawable> {
	private static final String LOG_TAG = "tmpush.imageDownloader";

	public interface ImageDownloadCallback {
		void done(int id, Drawable drawable);
	}

	private int id;
	private ImageDownloadCallback callback;
	private ImageView view;

	public ImageDownloader(int id, ImageDownloadCallback callback, ImageView view) {
		this.id = id;
		this.callback = callback;
		this.view = view;
	}

	@Override
	protected Drawable doInBackground(URL... urls) {
		InputStream in = null;
		try {
			in = urls[0].openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			if (bitmap == null) {
				Log.e(LOG_TAG, "not an image: " + urls[0]);
				return null;
			}
			return new BitmapDrawable(view.getResources(), bitmap);
		} catch (Exception e) {
			Log.e(LOG_TAG, "error occurs while downloading " + urls[0], e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	protected void onPostExecute(Drawable drawable) {
		if (drawable != null) {
			view.setImageDrawable(drawable);
			callback.done(id, drawable);
		}
	}
}
