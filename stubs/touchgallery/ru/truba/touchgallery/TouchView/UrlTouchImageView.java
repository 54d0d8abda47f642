package ru.truba.touchgallery.TouchView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * STAND-IN for the touch-gallery library's {@code UrlTouchImageView}: a zoomable image
 * ({@link TouchImageView}) loaded in the background from a URL, with a progress bar shown while
 * it loads. Subclasses load from elsewhere by overriding {@link #setUrl(String)} with their own
 * {@link ImageLoadTask}.
 */
public class UrlTouchImageView extends RelativeLayout {

	protected final TouchImageView mImageView;
	protected final ProgressBar mProgressBar;

	public UrlTouchImageView(Context context) {
		this(context, null);
	}

	public UrlTouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mImageView = new TouchImageView(context);
		addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mImageView.setVisibility(GONE);

		mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		mProgressBar.setIndeterminate(false);
		mProgressBar.setMax(100);
		final LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(CENTER_VERTICAL);
		params.setMargins(30, 0, 30, 0);
		addView(mProgressBar, params);
	}

	public TouchImageView getImageView() {
		return mImageView;
	}

	/**
	 * Starts loading the image at the given URL.
	 */
	public void setUrl(String imageUrl) {
		new ImageLoadTask().execute(imageUrl);
	}

	/**
	 * Loads the image in the background, reports the percentage read and shows the image (or an
	 * empty grey image when loading failed).
	 */
	public class ImageLoadTask extends AsyncTask<String, Integer, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... urls) {
			Bitmap bitmap = null;
			try {
				final HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
				final InputStreamWrapper stream = new InputStreamWrapper(connection.getInputStream(), connection.getContentLength());
				stream.setProgressListener(new InputStreamWrapper.InputStreamProgressListener() {
					@Override
					public void onProgress(float progressValue) {
						publishProgress((int) (progressValue * 100));
					}
				});
				bitmap = BitmapFactory.decodeStream(stream);
				stream.close();
				connection.disconnect();
			} catch (Exception e) {
				// Any failure leaves the result null.
				e.printStackTrace();
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap == null) {
				mImageView.setScaleType(TouchImageView.ScaleType.CENTER);
				mImageView.setBackgroundColor(Color.DKGRAY);
			} else {
				mImageView.setImageBitmap(bitmap);
			}
			mImageView.setVisibility(VISIBLE);
			mProgressBar.setVisibility(GONE);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressBar.setProgress(values[0]);
		}
	}
}
