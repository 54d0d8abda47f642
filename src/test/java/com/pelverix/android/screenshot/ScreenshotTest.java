package com.pelverix.android.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.gson.JsonObject;
import com.pelverix.android.NextpeerScreenshotTaker.ScreenshotCreateHandlerCallback;
import com.pelverix.android.NextpeerScreenshotTaker.ScreenshotHandler;
import com.pelverix.android.TestServices;
import com.pelverix.android.common.SecurePreferences;
import com.pelverix.android.common.util.Reflect;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import standin.StubServer;

/**
 * The screenshot takers: the drawing cache of a shown view, a GL frame read through the wrapped
 * renderer, the report of a failed KHR capture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotTest {

	/** The handler that the SDK's own taker makes for what the activity shows. */
	private static ScreenshotHandler handlerFor(Activity activity) {
		final AtomicReference<ScreenshotHandler> handler = new AtomicReference<ScreenshotHandler>();
		new ScreenshotStates(activity.getApplicationContext()).createHandler(activity, false, new ScreenshotCreateHandlerCallback() {
			@Override
			public void completed(ScreenshotHandler created) {
				handler.set(created);
			}
		});
		TestServices.await("the screenshot handler", new TestServices.Check() {
			@Override
			public boolean done() {
				return handler.get() != null;
			}
		});
		return handler.get();
	}

	private static AtomicReference<Bitmap> take(ScreenshotHandler handler) {
		final AtomicReference<Bitmap> shot = new AtomicReference<Bitmap>();
		handler.takeScreenshot(new ScreenshotHandler.ScreenshotCallback() {
			@Override
			public void done(Bitmap bitmap) {
				shot.set(bitmap);
			}
		});
		return shot;
	}

	private static Activity showing(View view) {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final FrameLayout root = new FrameLayout(activity);
		root.addView(view, new FrameLayout.LayoutParams(40, 30));
		activity.setContentView(root);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void aShownViewComesBackAsABitmap() {
		final View view = new View(RuntimeEnvironment.getApplication());
		view.setBackgroundColor(Color.GREEN);
		final Activity activity = showing(view);

		final ScreenshotHandler handler = handlerFor(activity);
		assertTrue(handler instanceof NativeScreenshotHandler);
		final AtomicReference<Bitmap> shot = take(handler);
		TestServices.await("the screenshot", new TestServices.Check() {
			@Override
			public boolean done() {
				return shot.get() != null;
			}
		});
		final View shown = activity.getWindow().getDecorView();
		assertEquals(shown.getWidth(), shot.get().getWidth());
		final int[] at = new int[2];
		view.getLocationInWindow(at);
		assertEquals(Color.GREEN, shot.get().getPixel(at[0] + 20, at[1] + 15));
	}

	/** A GL whose frame, as glReadPixels gives it from the bottom row up, is one white row over black. */
	private static GL10 fakeGl(final int width) {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) {
				if (method.getName().equals("glGetString")) {
					return "Fake GL";
				}
				if (method.getName().equals("glGetError")) {
					return GL10.GL_NO_ERROR;
				}
				if (method.getName().equals("glReadPixels")) {
					final ByteBuffer pixels = (ByteBuffer) args[6];
					for (int i = 0; i < pixels.capacity(); i++) {
						pixels.put(i, i < width * 4 || i % 4 == 3 ? (byte) 255 : 0);
					}
				}
				return null;
			}
		});
	}

	@Test
	public void aGlFrameIsReadThroughTheWrappedRendererAndFlipped() {
		final AtomicInteger gameFrames = new AtomicInteger();
		final GLSurfaceView.Renderer game = new GLSurfaceView.Renderer() {
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
			}

			@Override
			public void onDrawFrame(GL10 gl) {
				gameFrames.incrementAndGet();
			}
		};
		final GLSurfaceView glView = new GLSurfaceView(RuntimeEnvironment.getApplication());
		glView.setRenderer(game);
		final ScreenshotHandler handler = handlerFor(showing(glView));
		assertTrue(handler instanceof NPGLScreenshotHandler);
		final GLSurfaceView.Renderer wrapper = (GLSurfaceView.Renderer) Reflect.getFieldValueIn(glView, "mRenderer", GLSurfaceView.class);
		assertNotSame(game, wrapper);

		final AtomicReference<Bitmap> shot = take(handler);
		assertTrue(handler.isTakingScreenshot());
		// The GL thread's next frame
		wrapper.onDrawFrame(fakeGl(40));
		assertEquals(1, gameFrames.get());
		assertFalse(handler.isTakingScreenshot());
		final Bitmap bitmap = shot.get();
		assertEquals(40, bitmap.getWidth());
		assertEquals(30, bitmap.getHeight());
		assertEquals(Color.WHITE, bitmap.getPixel(5, 29));
		assertEquals(Color.BLACK, bitmap.getPixel(5, 0));
	}

	@Test
	public void aFailedKhrCaptureIsReportedWithTheGlStrings() throws Exception {
		final StubServer server = StubServer.start();
		try {
			TestServices.start();
			assertTrue(SecurePreferences.getInstance().isKhrImageEnabled());
			ScreenshotFailureReporter.report("OpenGL ES 3.0", "Fake vendor", "Fake renderer", "GL_OES_EGL_image");
			final AtomicReference<JsonObject> report = new AtomicReference<JsonObject>();
			TestServices.await("the report", new TestServices.Check() {
				@Override
				public boolean done() {
					synchronized (server.state) {
						for (JsonObject entry : server.state.logs) {
							if (entry.get("path").getAsString().endsWith("log/failed-screenshot")) {
								report.set(entry);
							}
						}
					}
					return report.get() != null;
				}
			});
			assertEquals("OpenGL ES 3.0", report.get().get("openGLVersion").getAsString());
			assertEquals("Fake renderer", report.get().get("openGLRenderer").getAsString());
			assertEquals("GL_OES_EGL_image", report.get().get("openGLExtensions").getAsString());
			// KHR capture is no longer forced
			assertFalse(SecurePreferences.getInstance().isKhrImageEnabled());
		} finally {
			server.stop();
		}
	}

	@Test
	public void anAbiWithoutLibraryLeavesNoNativeLibrary() {
		final Context context = RuntimeEnvironment.getApplication();
		final String abi = Build.CPU_ABI;
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "arm64-v8a");
		try {
			new ScreenshotStates(context);
			assertFalse(new File(context.getFilesDir(), "npa_native_lib.so").exists());
		} finally {
			ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
		}
	}
}
