/*
 * Shows a full-screen dialog in which the image at the Uri in the arguments is fitted to the
 * screen under a movable crop frame. onCreateView decodes the image downsampled, builds a CropView
 * around it and wires the Done and Cancel buttons. Done crops to the frame, scales the result down
 * to setMaxSize's limits and hands it to the listener. setAspect must come before the view is
 * built. The listener hears onImageCropped or cancel, then dismiss when the dialog closes.
 */
package com.pelverix.android.open.ui.crop;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelverix.android.R;
import com.pelverix.android.open.NPLog;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the image at a Uri with a crop frame of a fixed aspect that the user drags over it. Done
 * hands the framed part, scaled down to the maximum size if one is set, to the listener.
 */
public class NPDialogFragmentCropImage extends DialogFragment {

	/**
	 * Told how the crop ended.
	 */
	public interface OnImageCroppedListener {
		/**
		 * @param bitmap The cropped image, or null when the image could not be read.
		 */
		void onImageCropped(Bitmap bitmap);

		void cancel();

		/**
		 * The dialog closed, after any of the other calls.
		 */
		void dismiss();
	}

	private static final String IMAGE_URI = "NPCropImageUri";

	/**
	 * Images are read at most this large on their longer side.
	 */
	private static final int MAX_DECODE_SIZE = 1024;

	private int aspectX = 1;
	private int aspectY = 1;
	private int maxX = 0;
	private int maxY = 0;

	/**
	 * Held only in this field and not in the arguments; the three-argument show sets it.
	 */
	private OnImageCroppedListener listener;

	private CropView cropView;

	public void putUriInBundle(Uri uri) {
		// Existing arguments are kept, and only the Uri entry is added or replaced.
		final Bundle arguments = (getArguments() != null) ? getArguments() : new Bundle();
		arguments.putParcelable(IMAGE_URI, uri);
		setArguments(arguments);
	}

	public void setAspect(int x, int y) {
		aspectX = x;
		aspectY = y;
	}

	/**
	 * @param maxX The widest result; 0 for no limit.
	 * @param maxY The highest result; 0 for no limit.
	 */
	public void setMaxSize(int maxX, int maxY) {
		this.maxX = maxX;
		this.maxY = maxY;
	}

	public void show(FragmentManager fragmentManager, String tag, OnImageCroppedListener listener) {
		this.listener = listener;
		show(fragmentManager, tag);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View layout = inflater.inflate(R.layout.np__dialog_crop_image, container, false);

		final Uri uri = (getArguments() == null) ? null : (Uri) getArguments().getParcelable(IMAGE_URI);
		final Bitmap image = (uri == null) ? null : decode(uri);
		// A missing Uri or an unreadable image ends the dialog at once with a null result. The
		// inflated layout is still returned, since a view is expected.
		if (image == null) {
			if (listener != null) {
				listener.onImageCropped(null);
			}
			dismissAllowingStateLoss();
			return layout;
		}

		cropView = new CropView(getActivity(), image, aspectX, aspectY);
		((FrameLayout) layout.findViewById(R.id.np__crop_image_container)).addView(cropView,
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		layout.findViewById(R.id.np__crop_image_done_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing after the callback means the listener gets onImageCropped before
				// dismiss.
				final Bitmap cropped = scaleToMax(cropView.crop());
				if (listener != null) {
					listener.onImageCropped(cropped);
				}
				dismiss();
			}
		});
		layout.findViewById(R.id.np__crop_image_cancel_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The Cancel button calls cancel itself, because dismiss() does not go through
				// onCancel; onCancel covers a cancel of the dialog itself, such as the back key.
				if (listener != null) {
					listener.cancel();
				}
				dismiss();
			}
		});
		return layout;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (listener != null) {
			listener.cancel();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (listener != null) {
			listener.dismiss();
		}
	}

	/**
	 * Reads the image, sampled down so that its longer side is at most MAX_DECODE_SIZE.
	 */
	private Bitmap decode(Uri uri) {
		InputStream in = null;
		try {
			final BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			in = getActivity().getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, bounds);
			// The bounds pass consumes the stream, so it is closed and opened again for the real
			// decode; the finally block closes the second stream.
			in.close();

			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			// Doubles the sample size until the longer side fits. For 3000 × 2000 the loop goes
			// 3000 > 1024, then 1500 > 1024, then stops at 750, so inSampleSize is 4 and the image
			// is read at about 750 × 500.
			while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_DECODE_SIZE) {
				options.inSampleSize *= 2;
			}
			in = getActivity().getContentResolver().openInputStream(uri);
			return BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			NPLog.e("Failed to read the image to crop: " + e);
			return null;
		} catch (SecurityException e) {
			NPLog.e("Failed to read the image to crop: " + e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					NPLog.e("Failed to close the image to crop: " + e);
				}
			}
		}
	}

	private Bitmap scaleToMax(Bitmap bitmap) {
		float scale = 1f;
		// Takes the smaller ratio of the sides that exceed their limit, so the aspect is kept: 800
		// × 600 with limits of 400 × 400 gives min(0.5, 0.667) = 0.5 and a 400 × 300 result.
		if (maxX > 0 && bitmap.getWidth() > maxX) {
			scale = Math.min(scale, (float) maxX / bitmap.getWidth());
		}
		if (maxY > 0 && bitmap.getHeight() > maxY) {
			scale = Math.min(scale, (float) maxY / bitmap.getHeight());
		}
		// Within the limits, the same bitmap is returned unscaled.
		if (scale >= 1f) {
			return bitmap;
		}
		// Taking the max with 1 stops a very small scale from asking for a zero-sized bitmap.
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)), Math.max(1, (int) (bitmap.getHeight() * scale)), true);
	}

	/**
	 * Draws the image fitted into the view and the crop frame over it; a drag moves the frame.
	 * The frame is kept in image pixels.
	 */
	private static final class CropView extends View {

		private final Bitmap image;

		/**
		 * Kept in image pixels, so the crop needs no conversion and touch moves are divided by the
		 * on-screen scale.
		 */
		private final Rect frame;

		private final RectF imageOnScreen = new RectF();

		private final RectF frameOnScreen = new RectF();

		private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		private final Paint shadePaint = new Paint();

		private float lastX;

		private float lastY;

		CropView(Context context, Bitmap image, int aspectX, int aspectY) {
			super(context);
			this.image = image;
			// The largest frame of the aspect that fits, in the middle of the image.
			int width = image.getWidth();
			// Uses integer arithmetic. In an 800 × 600 image, a 16:9 frame is 800 × 450 at top 75.
			// A 1:1 frame would be 800 high, which is too tall, so it becomes 600 × 600 at left
			// 100.
			int height = width * aspectY / aspectX;
			if (height > image.getHeight()) {
				height = image.getHeight();
				width = height * aspectX / aspectY;
			}
			final int left = (image.getWidth() - width) / 2;
			final int top = (image.getHeight() - height) / 2;
			frame = new Rect(left, top, left + width, top + height);

			framePaint.setStyle(Paint.Style.STROKE);
			framePaint.setColor(Color.WHITE);
			framePaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
			// Half-transparent black shades the image outside the frame.
			shadePaint.setColor(Color.argb(128, 0, 0, 0));
		}

		/**
		 * @return The framed part of the image.
		 */
		Bitmap crop() {
			return Bitmap.createBitmap(image, frame.left, frame.top, frame.width(), frame.height());
		}

		private float scale() {
			// The largest scale at which the whole image fits the view.
			return Math.min((float) getWidth() / image.getWidth(), (float) getHeight() / image.getHeight());
		}

		@Override
		protected void onDraw(Canvas canvas) {
			final float scale = scale();
			final float left = (getWidth() - image.getWidth() * scale) / 2f;
			final float top = (getHeight() - image.getHeight() * scale) / 2f;
			imageOnScreen.set(left, top, left + image.getWidth() * scale, top + image.getHeight() * scale);
			canvas.drawBitmap(image, null, imageOnScreen, null);

			frameOnScreen.set(left + frame.left * scale, top + frame.top * scale, left + frame.right * scale, top + frame.bottom * scale);
			// Four rectangles shade above, below, left and right of the frame, leaving the framed
			// part unshaded.
			canvas.drawRect(imageOnScreen.left, imageOnScreen.top, imageOnScreen.right, frameOnScreen.top, shadePaint);
			canvas.drawRect(imageOnScreen.left, frameOnScreen.bottom, imageOnScreen.right, imageOnScreen.bottom, shadePaint);
			canvas.drawRect(imageOnScreen.left, frameOnScreen.top, frameOnScreen.left, frameOnScreen.bottom, shadePaint);
			canvas.drawRect(frameOnScreen.right, frameOnScreen.top, imageOnScreen.right, frameOnScreen.bottom, shadePaint);
			canvas.drawRect(frameOnScreen, framePaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				// Claiming the down event is what makes the view receive the moves that follow.
				return true;
			case MotionEvent.ACTION_MOVE:
				final float scale = scale();
				// A zero scale means the view has no size yet, so the move is ignored rather than
				// dividing by zero.
				if (scale > 0) {
					final int dx = (int) ((event.getX() - lastX) / scale);
					final int dy = (int) ((event.getY() - lastY) / scale);
					// Clamps the offset so the frame stays inside the image: with frame.left at
					// 10, a drag of −30 moves it by only −10.
					frame.offset(Math.max(-frame.left, Math.min(dx, image.getWidth() - frame.right)),
							Math.max(-frame.top, Math.min(dy, image.getHeight() - frame.bottom)));
					lastX = event.getX();
					lastY = event.getY();
					invalidate();
				}
				return true;
			default:
				return super.onTouchEvent(event);
			}
		}
	}
}
