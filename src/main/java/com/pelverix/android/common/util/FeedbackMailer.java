package com.pelverix.android.common.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.pelverix.android.R;
import com.pelverix.android.account.AccountManager;
import com.pelverix.android.common.DeviceAndAppInfo;
import com.pelverix.android.common.SdkConfig;
import com.pelverix.android.open.NPLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.UUID;

/**
 * Feedback Mailer is used to send a feedback mail to support with the log history (and the LogCat output when available),
 * as well as a header which includes the user id, device type, android OS version, game package and version,
 * SDK version and network type.
 */
public final class FeedbackMailer {
	
	/**
	 * Sends the feedback to support.
	 * @param context
	 */
	public static void sendFeedback(final Context context) {
		// A null context ends the call before anything is gathered, since every later step needs
		// it to query permissions and start the activity.
		if (context == null) {			
			NPLog.e("There are no email applications installed to send the report to support"); 
			return;			
		}

		final StringBuilder iReportBody 	= new StringBuilder();
		final AccountManager iAccountManager	= AccountManager.getInstance();
		final DeviceAndAppInfo iDeviceInfo			= DeviceAndAppInfo.getInstance();
		
		// Gather all of the relevant data (device data, SDK data...etc., and format them accordingly
		iReportBody.append("Here is my User Id: ").append(iAccountManager.getUserId()).append("\n");
		iReportBody.append("Device Type: ").append(iDeviceInfo.getModel()).append("\n");
		iReportBody.append("Android OS version: ").append(iDeviceInfo.getOsRelease()).append("\n");
		iReportBody.append("Game package: ").append(iDeviceInfo.getPackageName()).append("\n");
		iReportBody.append("Game version: ").append(iDeviceInfo.getAppVersion()).append("\n");
		iReportBody.append("SDK version: ").append(iDeviceInfo.getSdkVersion()).append("\n");
		iReportBody.append("Network: "); 
		if (iDeviceInfo.isWifiConnected()) {
			iReportBody.append("WiFi"); 
		} else {
			iReportBody.append("No-WiFi");
		}
		
		final String iFeedbackText = null;
		if (!TextUtils.isEmpty(iFeedbackText)) {
			iReportBody.append("\n").append("Use Case: ").append(iFeedbackText);
		}
		
		final String iErrorText = null; 
		if (!TextUtils.isEmpty(iErrorText)) {
			iReportBody.append("\n").append("Reported Error:").append(iErrorText);
		}
	    
	    final StringBuilder iTitleSb = new StringBuilder();	    
	    String iTitle = "Feedback for Nextpeer - ";			
	    iTitleSb.append(iTitle).append(DeviceAndAppInfo.getInstance().getAppLabel()).append(" - Android"); 	    
	    
	    // Creating the intent (and setting the title)
	    final Intent iIntent = new Intent(android.content.Intent.ACTION_SENDTO);
	    // NEW_TASK is required because the context may not be an Activity; starting an activity
	    // from a non-Activity context without it throws.
	    iIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    iIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
	    iIntent.setType("message/rfc822");		
	    // setData clears any type set before it, so the intent is started with only the mailto
	    // data and no explicit type.
	    iIntent.setData(Uri.parse("mailto:feedback@support.example")); 
		iIntent.putExtra(Intent.EXTRA_SUBJECT, iTitleSb.toString());
		
		// Attach the history if we have it.
		String iHistory = NPLog.getInstance().getLogHistoryOrNull();	
		if (!TextUtils.isEmpty(iHistory)) {
			try {				
								
				// Attaching needs both mounted external storage and the write permission; if
				// either is missing, the history goes into the mail body instead.
				final boolean iSdCardWritable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
				final boolean iHasWritePermission = iSdCardWritable &&
						PackageManager.PERMISSION_GRANTED == 
						context.getPackageManager().checkPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 
																context.getPackageName());
				if (!iSdCardWritable || !iHasWritePermission) {
					
					// If a file can't be attached, add the log history as part of the body
					iReportBody.append("Log History:\n").append(iHistory).append("\n").append("End of History");

				} else {
				
					// The file is written to public storage because the mail client reads it
					// through the file URI added below.
					final File iLogDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Nextpeer");
					
					// Delete the previous log files if the folder exists
					if (iLogDirectory.exists()) {
							
						// Only the latest report is kept: every file already in the folder is
						// deleted before the new one is written.
						final File[] iFiles = iLogDirectory.listFiles();
						if (iFiles != null && iFiles.length > 0) {
							for (File iFile : iFiles) { 
								try {
									iFile.delete();
								} catch (Exception e) {
									NPLog.e("Failed to delete file "+iFile.getAbsolutePath()+" with exception: "+e); 
								}
							}
						}
					} else {
						// The result of mkdir is not checked; if it fails, opening the file below
						// throws, and the mail goes out without the history.
						iLogDirectory.mkdir();
					}
					
					
					// Now, add the LogCat to the bugreport
					final String iLogCat = readLogCat(context);
					// LogCat is only added to the attached file, never to the mail body, because
					// it is read only in this branch.
					if (!TextUtils.isEmpty(iLogCat)) {
						iHistory = iHistory +  "\n\n\n\n\n\nFull LogCat Below:\n\n\n\n\n\n" + iLogCat;
					}
					
					// Now generate a temp file 
					final String iRandomFilename = "Nextpeer" + UUID.randomUUID().toString().replaceAll("-", "");
					final String iFilename = iRandomFilename + ".log";
					final File iLogFile = new File(iLogDirectory, iFilename);
									
					final FileOutputStream iFileOutputStream = new FileOutputStream(iLogFile);
					final OutputStreamWriter iOutputStreamWriter = new OutputStreamWriter(iFileOutputStream, "UTF8");
					final PrintWriter iPrintWriter = new PrintWriter(iOutputStreamWriter);
					
					// Closing the PrintWriter also closes the underlying writer and file stream.
					iPrintWriter.println(iHistory);
					iPrintWriter.flush();					
					iPrintWriter.close();						
					
					// Attach the file to the bugreport
					iIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + iLogFile));

				}
				
			} catch (Exception e) {
				// On any failure the mail is still sent without an attachment, and the history
				// only reaches the device log.
				Log.e("Nextpeer", "Failed to attach the history to the mail with error: "+e);
				Log.e("Nextpeer", "Nextpeer log history :\n"+iHistory);
			} 		
		}
		
		// Finally, let me also add headlines for the user and ask for feedback
		iReportBody.append("\n\nWe'd love to hear from you, please write below any feedback or issues your have:\n\n");
		iIntent.putExtra(Intent.EXTRA_TEXT, iReportBody.toString());
		// ActivityNotFoundException means no app handles the intent; the user sees a toast instead
		// of a crash.
		try {
			context.startActivity(iIntent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, context.getResources().getString(R.string.np__error_message_no_mail_applications_available), 
							Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Call logCat logs to get the logs as a String
	 * @param context
	 * @return String with logs
	 */
	private static String readLogCat(final Context context) {
		// From API 16 on, an app can read its own log lines without READ_LOGS, so the permission
		// check only applies at 15 and below.
		if (SdkConfig.API_LEVEL <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			if (PackageManager.PERMISSION_GRANTED != 
				context.getPackageManager().checkPermission(android.Manifest.permission.READ_LOGS, context.getPackageName())) {
				return null;
			}		  
		}
		final String iSeparator = System.getProperty("line.separator");
		final StringBuilder iLogCatLogs = new StringBuilder();
		try {
			// -d dumps the current buffer and exits, so the read loop ends; -v time prefixes each
			// line with a timestamp.
			final Process iProcess = Runtime.getRuntime().exec("logcat -d -v time");		
			final BufferedReader iReader = new BufferedReader(new InputStreamReader(iProcess.getInputStream()));
			String iLine = null;
			while ((iLine = iReader.readLine()) != null) {
				iLogCatLogs.append(iLine);
				iLogCatLogs.append(iSeparator);
			}
		} catch (Exception e) {
			// On failure, whatever was read so far is returned, possibly an empty string, which
			// the caller treats like null.
			Log.e("Nextpeer", "getLogCatLogs failed", e);
		}
		return iLogCatLogs.toString();
	}

}
