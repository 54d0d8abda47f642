/*
 * Offers the user three ways to set an avatar: taking a camera photo, picking an image from the
 * device, or choosing a stock avatar in AvatarSelectDialog. The two photo routes start another
 * activity through NextpeerExternalActivitiesManager and, on success, run CropAvatarTask on the UI
 * thread. CropAvatarTask opens a square crop, and CropResultListener saves the cropped bitmap into
 * photoFile before SaveAvatarTask reports it through onAvatarSaved. Every failure or dismissal on
 * the way ends in onCancel via notifyFailed, and every listener call is posted to the UI thread.
 */
package com.pelverix.android.ui.avatar;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;

import bolts.Task;
import com.pelverix.android.NextpeerExternalActivitiesManager;
import com.pelverix.android.R;
import com.pelverix.android.localization.StringService;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.profile.NPUserProfile;
import com.pelverix.android.ui.dialogs.PersonalImage;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

public final class AvatarPicker {
	
	public interface AvatarPickerListener {
		
		public void onAvatarSelected(PersonalImage image);
		
		public void onAvatarSaved(File file, Bitmap bitmap);
		
		public void onCancel();
	}
	
	private final Activity activity;
	/**
	 * These fields are package-private so that CropAvatarTask, CropResultListener and
	 * SaveAvatarTask can read them.
	 */
	final AvatarPickerListener listener;
	final NPUserProfile.AvatarSettings avatarSettings;
	final FragmentManager fragmentManager;
	/**
	 * Created on first need and then reused: the camera writes into it, and the cropped bitmap is
	 * later saved over it.
	 */
	File photoFile = null;
	
	/**
	 * Creates new instance of {@link AvatarPicker}.
	 * 
	 * @param activity The activity to use.
	 * @param fragmentManager The manager of fragments.
	 * @param avatarSettings {@link NPUserProfile.AvatarSettings} instance to use.
	 * @param listener The listener that will be notified during avatar pick.
	 */
	public AvatarPicker(Activity activity, FragmentManager fragmentManager, NPUserProfile.AvatarSettings avatarSettings, AvatarPickerListener listener) {
		this.activity = activity;
		this.listener = listener;
		this.avatarSettings = avatarSettings;
		this.fragmentManager = fragmentManager;
	}
	
	/**
	 * Adds the avatar options to the given menu, or shows the avatar chooser right away
	 * when no photo option is available.
	 */
	public final void populateMenu(ContextMenu menu) {
		final StringService stringService = StringService.getInstance();
		
		// Check if we can take photo
		final boolean canTakePhoto = this.isIntentResolvable(imageCaptureIntent());
		
		// pickImageIntent returns null without storage permission on KitKat and later, which
		// isIntentResolvable treats as not available.
		final boolean canPickPhoto = this.isIntentResolvable(AvatarPicker.pickImageIntent(activity));
		
		// Item ids 100, 200 and 300, with orders 0, 1 and 2, keep the menu as take photo, pick
		// photo, then stock avatar.
		if (canTakePhoto) {
			final String key = activity.getResources().getString(R.string.np__string_service_profile_edit_option_take_photo_key);
			final String item = stringService.getString(key);
			menu.add(Menu.NONE, 100, 0, item).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				
				@Override
				public final boolean onMenuItemClick(MenuItem item) {
					// Resolvability is checked again at click time, since it may have changed
					// since the menu was built.
					Intent intent = imageCaptureIntent();
					if (!isIntentResolvable(intent)) {
						notifyFailed(true);
						return false;
					}
					
					// Make sure we have a temp file to save the taken photo
					if (photoFile == null) {
						photoFile = createTempImageFile(avatarSettings.getCompressFormat());
					}
					
					if (photoFile == null) {
						// Failed to create the temp file; this ends as onCancel too.
						notifyFailed(true);
						return false;
					}
					
					// The camera writes the full image to this file URI, so the result Intent is
					// not read on this path.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
					
					final NextpeerExternalActivitiesManager externalActivityManager = NextpeerExternalActivitiesManager.getInstance();
					final int REQUEST_CODE = 101;
					// The camera uses request code 101 and the gallery uses 100.
					externalActivityManager.startActivityForResult(activity, intent, REQUEST_CODE, new NextpeerExternalActivitiesManager.OnActivityResultListener() {
						
						@Override
						public final void onActivityResult(int resultCode, Intent data) {
							// Make sure the operation was successful
							if (resultCode != Activity.RESULT_OK ||
								photoFile == null || false == photoFile.exists()) {
								
								notifyFailed(true);
								return;
							}
							
							// Taken photo was saved to the file, let's crop it
							Uri uri = Uri.fromFile(photoFile);
							if (uri == null) {
								// Failed to parse the uri, that's weird though
								notifyFailed(true);
								return;
							}
							// Right, we have the mofo photo, let's crop him
							Task.call(new CropAvatarTask(AvatarPicker.this, uri), Task.UI_THREAD_EXECUTOR);
						}
					});
					
					// Returning false leaves the click unconsumed, so the normal menu item
					// handling still runs.
					return false;
				}
			});
		}
		
		if (canPickPhoto) {
			final String key = activity.getResources().getString(R.string.np__string_service_profile_edit_option_select_photo_key);
			final String item = stringService.getString(key);
			menu.add(Menu.NONE, 200, 1, item).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				
				@Override
				public final boolean onMenuItemClick(MenuItem item) {
					Intent intent = pickImageIntent(activity);
					if (!AvatarPicker.this.isIntentResolvable(intent)) {
						notifyFailed(true);
						return false;
					}
					
					final NextpeerExternalActivitiesManager externalActivityManager = NextpeerExternalActivitiesManager.getInstance();
					final int REQUEST_CODE = 100;
					externalActivityManager.startActivityForResult(activity, intent, REQUEST_CODE, new NextpeerExternalActivitiesManager.OnActivityResultListener() {
						
						@Override
						public final void onActivityResult(int resultCode, Intent data) {
							// Now let's crop the image
							Uri uri = null;
							// A gallery result carries the chosen image URI in its data, and a
							// cancel or an empty result leaves uri null.
							if (resultCode == Activity.RESULT_OK && data != null) {
								uri = data.getData();
							}
							
							if (uri != null) {
								// Let's crop the mofo
								Task.call(new CropAvatarTask(AvatarPicker.this, uri), Task.UI_THREAD_EXECUTOR);
								return;
							}
							
							notifyFailed(true);
						}
					});
					
					return false;
				}
				
			});
		}
		
		if (canTakePhoto == false && canPickPhoto == false) {
			// Nothing will be added, show the avatar select dialog
			showAvatarChooser();
			return;
		}
		
		final String key = activity.getResources().getString(R.string.np__string_service_profile_edit_option_select_avatar_key);
		final String item = stringService.getString(key);
		// This item is added only when at least one photo option was added, because the branch
		// above returns otherwise.
		menu.add(Menu.NONE, 300, 2, item).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public final boolean onMenuItemClick(MenuItem item) {
				showAvatarChooser();
				return false;
			}

		});
	}
	
	/**
	 * The listener gets onCancel on the UI thread whatever the flag, and with no listener the call
	 * does nothing.
	 */
	void notifyFailed(boolean show) {
		if (listener != null) {
			Task.call(new Callable<Void>() {

				@Override
				public final Void call() {
					listener.onCancel();
					return null;
				}
			}, Task.UI_THREAD_EXECUTOR);
		}
	}
	
	/**
	 * A null intent counts as not resolvable, as does one that no installed activity can handle.
	 */
	private final boolean isIntentResolvable(final Intent intent) {
		if (intent == null) {
			return false;
		}
		
		final PackageManager packageManager = activity.getPackageManager();
		if (intent.resolveActivity(packageManager) == null) {
			return false;
		}
		
		return true;
	}
	
	private final static Intent imageCaptureIntent() {
		return new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	}
	
	private static Intent pickImageIntent(Activity activity) {
		// Before KitKat a GET_CONTENT intent for any image type is used, with no permission check.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
			intent.setType("image/*");
			return intent;
		}
		
		// Either read or write storage permission is enough, and with neither no intent is built.
		if (hasPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE) == false &&
			hasPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == false) {
			
			return null;
		}
		
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		
		return intent;
	}
	
	/**
	 * Checks the grant for this app's own package, and a null activity counts as not granted.
	 */
	private static boolean hasPermission(Activity a, String permissionName) {
		if (a == null) {
			return false;
		}
		
		if (a.getPackageManager().checkPermission(permissionName, a.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		
		return true;
	}
	
	private final void showAvatarChooser() {
        // A new dialog is shown on each call; its listener turns a null selection into onCancel.
        final AvatarSelectDialog dialog = new AvatarSelectDialog();
        dialog.setAvatarListener(new AvatarSelectDialog.AvatarSelectedListener() {
			
			@Override
			public final void onAvatarSelected(final PersonalImage personalImage) {
				if (personalImage == null) {
					notifyFailed(true);
					return;
				}
				
				if (listener != null) {
					Task.call(new Callable<Void>() {
						
						@Override
						public final Void call() {
							listener.onAvatarSelected(personalImage);
							return null;
						}
					}, Task.UI_THREAD_EXECUTOR);
				}
			}
		});
        // The tag names the dialog in the fragment manager.
        dialog.show(fragmentManager, "NPDialogFragmentSelectAvatar");
	}
	
    File createTempImageFile(Bitmap.CompressFormat format) {
		File imageFile = null;
		
		File cacheDir = activity.getCacheDir();
		try {
			// The suffix follows the format: PNG gives ".png", and any other format gives ".jpeg".
			imageFile = File.createTempFile("npa", (format == Bitmap.CompressFormat.PNG) ? ".png" : ".jpeg", cacheDir);
			
			imageFile.deleteOnExit();
			// Passing ownerOnly false makes the file writable by other processes as well, which
			// the camera app writing EXTRA_OUTPUT relies on.
			imageFile.setWritable(true, false);
			
		} catch (IOException e) {
			NPLog.e("Failed to create temp file for avatar chose with error: " + e);
			// Callers check for null: the camera path turns it into onCancel before starting the
			// capture.
			return null;
		}
		
		return imageFile;
	}
}
