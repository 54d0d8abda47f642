package com.pelverix.android.screenshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLSurfaceView;
import android.os.Build;

import com.pelverix.android.NextpeerScreenshotTaker;
import com.pelverix.android.account.AccountManager;
import com.pelverix.android.common.SecurePreferences;
import com.pelverix.android.common.util.Reflect;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.profile.UserProfileManager;
import com.pelverix.android.screenshot.ScreenshotStates.ScreenshotState;
import bolts.Task;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Callable;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL Screenshot handler
 */
final class NPGLScreenshotHandler implements NextpeerScreenshotTaker.ScreenshotHandler {

	/**
	 * GL view
	 */
	private final GLSurfaceView glView;

	/**
	 * Context
	 */
	private final Context context;

	/**
	 * Indicating whether the developer is in-game (which means that we can't use glReadPixels)
	 */
	private final boolean inGame;

	/**
	 * Current screenshot state
	 */
	private volatile int screenshotState = ScreenshotState.UNINITIALIZED;

	/**
	 * Indicates whether the GL info has been read on the first drawn frame
	 */
	private boolean rendererHooked = false;

	/**
	 * Indicates whether a screenshot is being currently taken
	 */
	private volatile boolean takingScreenshot = false;

	/**
	 * Renderer wrapper (held weakly)
	 */
	private WeakReference<RendererWrapper> rendererWrapperRef;

	/**
	 * Pixel buffer reused between captures
	 */
	private byte[] pixelBuffer = null;
	
	/**
	 * Indicates whether the native library was loaded (needed only for KHR_image)
	 */
	private static boolean nativeLoaded = false;
	
	/**
	 * Installs a wrapper around the view's renderer through reflection and then picks a capture
	 * mode. On failure the state is BROKEN. Below SDK 9, when the native library fails to load, or
	 * when both config flags are off, the state is GL_READ_PIXELS. Otherwise it is KHR_IMAGE.
	 */
	public NPGLScreenshotHandler(Context context, GLSurfaceView glView, boolean inGame) {
		this.glView = glView;
		this.context = context;
		this.inGame = inGame;
		
		// wrap the renderer
		rendererWrapperRef = new WeakReference<RendererWrapper>(null); 
		boolean rendererWrapped = false;
		NPLog.d("Trying to wrap the renderer");
		// This reads private GLSurfaceView fields by name. If the field is absent, it yields null
		// and the constructor ends in BROKEN.
		Thread glThread = (Thread)Reflect.getFieldValueIn(this.glView, "mGLThread", GLSurfaceView.class);
		if (glThread != null) {
			GLSurfaceView.Renderer glThreadRenderer = (GLSurfaceView.Renderer)Reflect.getFieldValueIn(glThread, "mRenderer", glThread.getClass());
			if (glThreadRenderer == null) {
				NPLog.d("No renderer on GL Thread.");
			}
			GLSurfaceView.Renderer viewRenderer = (GLSurfaceView.Renderer)Reflect.getFieldValueIn(this.glView, "mRenderer", GLSurfaceView.class);
			if (viewRenderer == null) {
				NPLog.d("No renderer on GL View.");
			}
			if ((glThreadRenderer == null) && (viewRenderer == null)) {
				NPLog.e("No renderer to wrap, aborting");
			} else if ((glThreadRenderer != null) && (viewRenderer != null) && (glThreadRenderer != viewRenderer)) {
				NPLog.e("Two different renderers present, don't know which to wrap, aborting");
			} else {
				GLSurfaceView.Renderer wrappedRenderer;
				if (glThreadRenderer != null) {
					wrappedRenderer = glThreadRenderer;
				} else {
					// Note that viewRenderer is not null here
					wrappedRenderer = viewRenderer;
				}
			    RendererWrapper rendererWrapper = new RendererWrapper(wrappedRenderer);
			    // The same wrapper goes into every field that held the renderer, so frames pass
			    // through it whichever field is read.
			    if (glThreadRenderer != null) {
			    	NPLog.d("Wrapping renderer on GLThread");
			    	Reflect.setFieldValue(glThread, "mRenderer", rendererWrapper, glThread.getClass());
			    }
			    if (viewRenderer != null) {
			    	NPLog.d("Wrapping renderer on GLView");
			    	Reflect.setFieldValue(this.glView, "mRenderer", rendererWrapper, GLSurfaceView.class);
			    }
			    // The wrapper is held only weakly here. Once it is collected, takeScreenshot sees
			    // null and marks the handler BROKEN.
			    rendererWrapperRef = new WeakReference<RendererWrapper>(rendererWrapper);
			    NPLog.d("Renderer wrapped successfully");
			    rendererWrapped = true;
			}
		} else {
			NPLog.e("Failed to obtain GL thread from GL view, aborting");
		}
		
		if (!rendererWrapped) {
			NPLog.e("Failed to wrap renderer - no screenshot support");
			this.screenshotState = ScreenshotState.BROKEN;
			return;
		}
		
		// KHR_image is only used from SDK 9 on
		if (Build.VERSION.SDK_INT < 9) {
			NPLog.w("SDK version < 9 - falling back to glReadPixels");
			this.screenshotState = ScreenshotState.GL_READ_PIXELS;
			return;
		}
		
		// load native library
		boolean khrImageOK = loadNativeLibrary(this.context);
		if (!khrImageOK) {
			NPLog.e("Failed to initialize native library - falling back to glReadPixels");
			this.screenshotState = ScreenshotState.GL_READ_PIXELS;
			return;
		}
		
		// see if configuration flags are ok
		boolean enableKHRImage = SecurePreferences.getInstance().isKhrImageEnabled();
		if (UserProfileManager.getInstance().getUserProfile().screenshot.forceKHR != 0) {
			enableKHRImage = true;
		}
		if (!enableKHRImage) {
			NPLog.i("KHR usage disabled due to configuration flag");
			this.screenshotState = ScreenshotState.GL_READ_PIXELS;
			return;
		}
		
		screenshotState = ScreenshotState.KHR_IMAGE;
		NPLog.d("Screenshot library initialized");
	}
	
	@Override
	public void destroy() {
		NPLog.d("Shutting down screenshot library");
		if (nativeLoaded) {
			nativeKHRImageReset();
		}
		pixelBuffer = null;
	}

	@Override
	public boolean isTakingScreenshot() {
		return takingScreenshot;
	}
	
	/**
	 * Simply sets the takingScreenshot value in a thread safe way
	 * @param value New value to set
	 */
	private synchronized void setTakingScreenshot(boolean value) {
		takingScreenshot = value;
	}
	
	@Override
	public void takeScreenshot(final ScreenshotCallback callback) {
		// A null callback returns without touching any state.
		if (callback == null) {
			return;
		}
		if ((screenshotState == ScreenshotState.BROKEN) || (screenshotState == ScreenshotState.UNINITIALIZED)) {
			NPLog.e("Can't take screenshot - screenshot service is broken or not yet initialized");
			callback.done(null);
			setTakingScreenshot(false);
			return;
		}
		if ((screenshotState == ScreenshotState.GL_READ_PIXELS) && (inGame)) {
			NPLog.w("Can't take screenshot - cannot use glReadPixels in game");
			callback.done(null);
			setTakingScreenshot(false);
			return;
		}
		// This is set before the request is queued. Every failure path below clears it again.
		setTakingScreenshot(true);
		
		// ask the renderer wrapper to take the screenshot
		RendererWrapper rendererWrapper = rendererWrapperRef.get();
		if (rendererWrapper == null) {
			screenshotState = ScreenshotState.BROKEN;
			NPLog.e("Can't take screenshot - rendererWrapper is null");
			callback.done(null);
			setTakingScreenshot(false);
			return;
		}
		// The capture itself happens on the next onDrawFrame on the GL thread. The callback fires
		// there, or on a Task.BACKGROUND_EXECUTOR thread in KHR mode.
		if (!rendererWrapper.requestScreenshot(callback)) {
			NPLog.e("Can't take screenshot - rendererWrapper is still busy with previous request");
			callback.done(null);
			setTakingScreenshot(false);
			return;
		}
	}
	
	/**
	 * The renderer wrapper that captures the screenshot
	 */
	private final class RendererWrapper implements GLSurfaceView.Renderer {
		private final GLSurfaceView.Renderer wrappedRenderer;
		/**
		 * 0 means idle, 1 means a capture is requested for the next frame, and 2 means a KHR copy
		 * is running off the GL thread. Requests are accepted only at 0.
		 */
		private volatile int captureState = 0;
		private volatile ScreenshotCallback pendingCallback = null;
		private String glVersion;
		private String glVendor;
		private String glRenderer;
		private String glExtensions;
		
		public RendererWrapper(GLSurfaceView.Renderer renderer) {
			this.wrappedRenderer = renderer;
		}
		
		/**
		 * Called in order to corrdinate the capturing process
		 * @param callback Callback to pass the reference to the bitmap once capture is completed
		 * @return True is capture can be started, false if we're busy
		 */
        public synchronized boolean requestScreenshot(ScreenshotCallback callback) {
			if (this.captureState != 0) {
				return false;
			}
			// The callback is stored first: the GL thread captures as soon as it sees state 1.
			this.pendingCallback = callback;
			this.captureState = 1;
			return true;
		}
        
        /**
         * The callback fires at most once per request, because the pending callback is cleared
         * after delivery.
         */
        private void deliverBitmap(Bitmap bitmap) {
			if (this.pendingCallback != null) {
				pendingCallback.done(bitmap);
			}
			this.pendingCallback = null;
		}
        
		@Override
		public void onDrawFrame(GL10 gl) {
			// This runs once, on the first frame drawn. The GL strings are kept for failure
			// reports.
			if (!rendererHooked) {
				this.glVersion = gl.glGetString (GL10.GL_VERSION);
				this.glVendor = gl.glGetString (GL10.GL_VENDOR);
				this.glRenderer = gl.glGetString (GL10.GL_RENDERER);
				this.glExtensions = gl.glGetString (GL10.GL_EXTENSIONS);
				NPLog.i("[info] GL_VENDOR = " + this.glVendor);
				NPLog.i("[info] GL_RENDERER = " + this.glRenderer);
				NPLog.i("[info] GL_VERSION = " + this.glVersion);
				NPLog.i("[info] GL_EXTENSIONS = " + this.glExtensions);
				rendererHooked = true;
				AccountManager accountManager = AccountManager.getInstance();
				String blacklistedDevicesRegex = null;
				if (accountManager != null) {
					blacklistedDevicesRegex = accountManager.getGpuBlacklist();
				}
				if (blacklistedDevicesRegex == null) {
					// String.matches needs the whole renderer string to match, hence the leading
					// and trailing ".*".
					blacklistedDevicesRegex = ".*(VideoCore IV HW|NVIDIA Tegra|GC1000|GC860|Emulator).*";
				}
				// A blacklisted renderer drops KHR_IMAGE for good. In game, this means later
				// captures are refused.
				if (glRenderer.matches(blacklistedDevicesRegex)) {
					NPLog.w("Blacklisted GL renderer - falling back to glReadPixels");
					screenshotState = ScreenshotState.GL_READ_PIXELS;
				}
			}
			if (this.captureState != 1) {
				// No capture requested
				this.wrappedRenderer.onDrawFrame(gl);
				return;
			}
			final RendererWrapper self = this;
			switch (screenshotState) {
			// If there is a problem, abort capture and restore state
			case ScreenshotState.UNINITIALIZED:
			case ScreenshotState.BROKEN:
				NPLog.e("Screenshot service is broken or not yet initializd");
				this.wrappedRenderer.onDrawFrame(gl);
				self.deliverBitmap((Bitmap)null);
				this.captureState = 0;
				setTakingScreenshot(false);
				break;
				
				// Should not get here
			case ScreenshotState.ANDROID_NATIVE:
				NPLog.e("Reached NPGLScreenshotHandler class with ANDROID_NATIVE, this should not happen");
				this.wrappedRenderer.onDrawFrame(gl);
				self.deliverBitmap((Bitmap)null);
				this.captureState = 0;
				setTakingScreenshot(false);
				break;
				
				// Capture image using glReadPixels
			case ScreenshotState.GL_READ_PIXELS:
				if (inGame) {
					NPLog.w("Cannot take in game screenshot using glReadPixels");
					this.wrappedRenderer.onDrawFrame(gl);
					self.deliverBitmap((Bitmap)null);
					this.captureState = 0;
					setTakingScreenshot(false);
					break;
				}
				this.captureWithReadPixels(gl);
				break;
				
				// Try to capture using KHRImage
			case ScreenshotState.KHR_IMAGE:
				final int khrWidth = glView.getWidth();
				final int khrHeight = glView.getHeight();
				// There are four bytes per pixel. For example, 1080 x 1920 gives 8,294,400 bytes.
				final int frameSize = khrWidth*khrHeight*4;
				NPLog.d("Capturing frame using KHRImage (frame size: " + khrWidth + " x " + khrHeight + ")");
				long startTime = System.currentTimeMillis();
				// Start must come before the wrapped renderer draws, and end must come after, so
				// that this frame is the one captured.
				boolean startResult = nativeKHRImageStartFrame(khrWidth, khrHeight);
				long endTime = System.currentTimeMillis();
				NPLog.d("KHR image pre-frame overhead: " + (endTime - startTime) + " ms, result = " + startResult);
				if (!startResult) {
					NPLog.e("Failed to start frame using KHR image - falling back to glReadPixels");
					ScreenshotFailureReporter.report(this.glVersion, this.glVendor, this.glRenderer, this.glExtensions);
					// The switch to GL_READ_PIXELS is permanent. The current request is still
					// served by glReadPixels, which also draws this frame.
					screenshotState = ScreenshotState.GL_READ_PIXELS;
					nativeKHRImageReset();
					this.captureWithReadPixels(gl);
					break;
				}
				this.wrappedRenderer.onDrawFrame(gl);
				startTime = System.currentTimeMillis();
				boolean endResult = nativeKHRImageEndFrame(khrWidth, khrHeight);
				endTime = System.currentTimeMillis();
				NPLog.d("KHR image post-frame overhead: " + (endTime - startTime) + " ms, result = " + endResult);
				// State 2 keeps new requests out until the background copy's finally block returns
				// the state to 0, or a failed copy sets it to 1 for a glReadPixels retry.
				this.captureState = 2;
				Task.callInBackground(new Callable<Void>() {
                    @Override
                    public Void call() {
                        try {
                            // The buffer is shared with the glReadPixels path and is only
                            // reallocated when it is too small for the frame.
                            if ((pixelBuffer == null) || (pixelBuffer.length < frameSize)) {
                                pixelBuffer = null;
                                pixelBuffer = new byte[frameSize];
                            }
                            long startTime = System.currentTimeMillis();
                            boolean result = nativeKHRImageCopyData(khrWidth, khrHeight, pixelBuffer);
                            long endTime = System.currentTimeMillis();
                            NPLog.d("KHR image data copied in " + (endTime - startTime) + " ms, result = " + result);
                            if (!result) {
                                NPLog.e("Failed to fetch captured screenshot data - will revert to glReadPixels and retry");
                                nativeKHRImageReset();
                                self.captureState = 1;
                                screenshotState = ScreenshotState.GL_READ_PIXELS;
                                ScreenshotFailureReporter.report(self.glVersion, self.glVendor, self.glRenderer, self.glExtensions);
                            } else {
                                ByteBuffer wrappedBuffer = ByteBuffer.wrap(pixelBuffer);
                                wrappedBuffer.order(ByteOrder.nativeOrder());
                                boolean blankImage = true;
                                final int length = khrWidth*khrHeight;
                                final int sampleSize = 32;
                                int firstColor = wrappedBuffer.getInt();
                                for (int i = 0; i < length; i += sampleSize) {
                                    // i counts pixels, four bytes each
                                    if (firstColor != wrappedBuffer.getInt(i * 4)) {
                                        blankImage = false;
                                        break;
                                    }
                                }
                                // A single-colour capture marks the handler BROKEN, so all later
                                // captures fail straight away.
                                if (blankImage) {
                                    NPLog.e("Captured image is all single color, aborting");
                                    nativeKHRImageReset();
                                    screenshotState = ScreenshotState.BROKEN;
                                    ScreenshotFailureReporter.report(self.glVersion, self.glVendor, self.glRenderer, self.glExtensions);
                                    self.deliverBitmap((Bitmap)null);
                                } else {
                                    Bitmap bitmap = createBitmap(khrWidth, khrHeight, pixelBuffer);
                                    self.deliverBitmap(bitmap);
                                }
                            }
                        } catch (OutOfMemoryError e) {
                            NPLog.e("Failed to take screenshot due to out of memory exception");
                            ScreenshotFailureReporter.report(self.glVersion, self.glVendor, self.glRenderer, self.glExtensions);
                            self.deliverBitmap((Bitmap)null);
                        } finally {
                            // This always runs, so the handler never stays busy after a copy,
                            // whatever the outcome; a retry asked for above stays for the next frame.
                            if (self.captureState == 2) {
                                self.captureState = 0;
                                setTakingScreenshot(false);
                            }
                        }
                        return null;
                    }
                });
				break;
			}
		}

		/**
		 * Captures image using glReadPixels
		 * @param gl GL object (argument of onDrawFrame at the time of the call)
		 */
        private void captureWithReadPixels(GL10 gl) {
            // The frame is drawn first so that the buffer read below holds the current frame.
            this.wrappedRenderer.onDrawFrame(gl);
            final int width = glView.getWidth();
            final int height = glView.getHeight();
            final int frameSize = width*height*4;
            NPLog.d("Capturing frame using glReadPixels (frame size: " + width + " x " + height + ")");
            long startTime = System.currentTimeMillis();

            if ((pixelBuffer == null) || (pixelBuffer.length < frameSize)) {
                pixelBuffer = new byte[frameSize];
            }
            // GL_RGBA unsigned bytes match the in-memory layout of ARGB_8888, so createBitmap
            // copies them without per-pixel conversion.
            gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ByteBuffer.wrap(pixelBuffer));
            int error = gl.glGetError();
            if (error != GL10.GL_NO_ERROR) {
                NPLog.e("Failed to capture frame using glReadPixels, error " + error + " - disabling screenshot service");
                this.deliverBitmap((Bitmap)null);
                this.captureState = 0;
                screenshotState = ScreenshotState.BROKEN;
            }
            long endTime = System.currentTimeMillis();

            NPLog.d("Captured screenshot using glReadPixels in " + (endTime - startTime) + " ms");
            Bitmap bitmap = createBitmap(width, height, pixelBuffer);
            this.deliverBitmap(bitmap);
            this.captureState = 0;
            setTakingScreenshot(false);
        }
		
		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			NPLog.d("onSurfaceChanged");
			this.wrappedRenderer.onSurfaceChanged(gl, width, height);
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			NPLog.d("onSurfaceCreated");
			this.wrappedRenderer.onSurfaceCreated(gl, config);
			if (nativeLoaded) {
				// Reset the KHR image state for the new surface
				NPGLScreenshotHandler.nativeKHRImageReset();
			}
		}
		
		@Override
		protected void finalize() {
			// Deliver no bitmap if a screenshot is still pending
			if (this.pendingCallback != null) {
				NPLog.e("RendererWrapper has been finalized while still waiting for a screenshot");
				deliverBitmap((Bitmap)null);
			}
            // This runs even when nothing was pending, so the busy flag can't outlive the wrapper.
            setTakingScreenshot(false);
		}
	}
	
	/**
	 * Creates a bitmap based on parameters and returns the result
	 * @param width Bitmap width
	 * @param height Bitmap height
	 * @param arrayRef Byte array with bitmap pixels in RGBA format
	 * @return Bitmap if successfully creates,null otherwise          
	 */
	private static Bitmap createBitmap(int width, int height, byte[] arrayRef) {
		long startTime = System.currentTimeMillis();
		try {
			ByteBuffer wrappedBuffer = ByteBuffer.wrap(arrayRef);
			wrappedBuffer.order(ByteOrder.nativeOrder());
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.copyPixelsFromBuffer(wrappedBuffer);
			Matrix m = new Matrix();
			m.preScale(1, -1);
			Bitmap flippedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
			long endTime = System.currentTimeMillis();
			NPLog.d("Created image in " + (endTime - startTime) + " ms");
			return flippedBitmap;
		} catch (Exception e) {
			NPLog.e("Failed to create bitmap: " + e);
			return null;
		}
	}
	
	// Native methods for interacting with KHR_image
	private static native boolean nativeKHRImageStartFrame(int width, int height);
	private static native boolean nativeKHRImageEndFrame(int width, int height);
	private static native void nativeKHRImageReset();
	private static native boolean nativeKHRImageCopyData(int width, int height, byte[] buffer);

	/**
	 * Loads the screenshot service native library
	 * @param context Context used to locate the library
	 * @return True if successful, false otherwise
	 */
	private static boolean loadNativeLibrary(Context context) {
		// track the state using a static variable so the library is loaded only once
		if (nativeLoaded) {
			return true;
		}
		// try to load the library
		try {
			boolean nativeLoadedLocal = false;
			String libraryPath = NativeLibraryLoader.load(context);
			if (libraryPath != null) {
				System.load(libraryPath);
				nativeLoadedLocal = true;
			}
			nativeLoaded = nativeLoadedLocal;
		} catch (Exception | UnsatisfiedLinkError e) {
			NPLog.e("Failed to load native library with error: " + e);
			nativeLoaded = false;
		}
		return nativeLoaded;
	}
}
