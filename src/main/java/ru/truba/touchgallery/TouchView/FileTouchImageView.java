package ru.truba.touchgallery.TouchView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * A {@link UrlTouchImageView} that loads its image from a local file path.
 *
 */
public class FileTouchImageView  extends UrlTouchImageView {
	
	public FileTouchImageView(Context context) {
		super(context);
	}
	
	public FileTouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Starts loading the image from the given local file path.
	 */
	@Override
	public void setUrl(String imagePath) {
		new ImageLoadTask().execute(imagePath);
	}
	
	//<<>><<>><<>><<>><<>><<>><<>><<>><<>><<>><<>><<>><<>>*\
	//<<>><<>><<>><<>>  INNER CLASSES  <<>><<>><<>><<>><<>>*/
	
	public final class ImageLoadTask extends UrlTouchImageView.ImageLoadTask {
		
	    /**
	     * Loads a Bitmap from a local file
	     */
	    @Override
        protected Bitmap doInBackground(String... url) {
	        // Only the first argument is used, as a local file path.
	        final String pathSpec = url[0];
	        Bitmap bitmap = null;
	        FileInputStream stream = null;
	        try {
	            final File file = new File(pathSpec);
	            stream = new FileInputStream(file);
	            // The file length is passed with the stream so reading can report progress.
	            InputStreamWrapper progressStream = new InputStreamWrapper(stream, file.length());
	            progressStream.setProgressListener(new InputStreamWrapper.InputStreamProgressListener() {
					
					@Override
					public void onProgress(float progress) {
						// Progress is scaled to a whole percentage, e.g. 0.25 becomes 25.
						final int totalProgress = (int) (progress * 100);
						publishProgress(totalProgress);
					}
				});
	            // decodeStream returns null when the data cannot be decoded.
	            bitmap = BitmapFactory.decodeStream(progressStream);
	            progressStream.close();
	        } catch (Exception e) {
	            // Any failure, including a missing file, leaves the result null.
	            e.printStackTrace();
	        } finally {
	            // The file is closed whatever failed above; a second close does nothing.
	            try {
	                if (stream != null) {
	                    stream.close();
	                }
	            } catch (IOException e) {
	            }
	        }
	        return bitmap;
	    }
	}
}
