package com.pelverix.android.open;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Logs messages to the console and keeps a history of the recent messages.
 * 
 */
public final class NPLog {

	/**
	 * Stays null until initialize runs. Every log method returns silently before then, except
	 * warnToConsoleInAnyCase.
	 */
	private static NPLog instance = null;

	private boolean shouldLog = false;

	private ArrayList<String> logHistory = null;
	
	enum LogLevel {
		INFO,
		DEBUG,
		WARNING,
		VERBOSE,
		ERROR
	}

	public static void initialize(Context context) {
		// Later calls are ignored, so the Context passed first is the one that counts.
		if (instance != null) {
			return;
		}

		instance = new NPLog(context);
	}

	public static NPLog getInstance() {
		return instance;
	}

	public String getLogHistoryOrNull() {
		if (logHistory == null) {
			return null;
		}

		// Create a new string builder with the list of messages
		StringBuilder sb = new StringBuilder();
		ArrayList<String> messages = new ArrayList<String>(logHistory);

		// Each entry ends with a newline, so three entries give three lines and a trailing line
		// break.
		for (String message : messages) {
			sb.append(message);
			sb.append("\n");
		}

		return sb.toString();
	}

	private NPLog(Context context) {
		/* The stored flag is read but not used */
		context.getSharedPreferences("NPPrefrences", Context.MODE_PRIVATE).getBoolean("npShouldLog", true);

		/* Debug always on upon starting up the logger */
		shouldLog = true;

		if (context != null) {
			/* Store the logging flag */
			SharedPreferences sharedPreferences = context
					.getSharedPreferences("NPPrefrences", Context.MODE_PRIVATE);
			sharedPreferences.edit().putBoolean("npShouldLog", shouldLog)
					.apply();
		}

	}

	public static void enableLoggingOnDevice(final boolean enable) {
	}

	private void appendToHistory(LogLevel level, String message) {
		if (logHistory == null) {
			logHistory = new ArrayList<String>(500);
		}

		// The history is capped at 500 entries. Once it is full, the oldest entry is dropped
		// before each append, so the size never goes past 500.
		if (logHistory.size() == 500) {
			logHistory.remove(0);
		}

		StringBuilder logLine = new StringBuilder();
		logLine.append("[");
		// Timestamps are UTC with US-locale digits, so the Z field always prints +0000.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		logLine.append(format.format(new Date()));
		logLine.append(" - ");
		logLine.append(level.name());
		logLine.append("] ");
		logLine.append(message);
		
		logHistory.add(logLine.toString());
	}

	private void logDebugMessage(String message) {
		if (shouldLog) {
			Log.d("ArcadeSdk", message);
		}
		
		// The history is recorded even when console output is off.
		appendToHistory(LogLevel.DEBUG, message);
	}

	public static void i(String message) {
		if (instance == null) {
			return;
		}
		
		if (instance.shouldLog) {
			// Long messages are logged in chunks of 4096 characters
			if (message.length() > 4096) {
				// Example: a 5000-character message is logged as 0–4096 and 4096–5000, because end
				// is clamped to the message length.
				for (int i = 0; i <= message.length()/4096; i++) {
					int end = (i + 1) * 4096;
					end = end > message.length() ? message.length() : end;
					Log.i("ArcadeSdk", message.substring(i * 4096, end));
				}
			} else {
				Log.i("ArcadeSdk", message);
			}
		}

		instance.appendToHistory(LogLevel.INFO, message);
	}
	
	public static void e(String message) {
		if (instance == null) {
			return;
		}
		
		if (instance.shouldLog) {
			Log.e("ArcadeSdk", message);
		}
		
		instance.appendToHistory(LogLevel.ERROR, message);
	}
	
	public static void w(String message) {
		if (instance == null) {
			return;
		}
		
		if (instance.shouldLog) {
			Log.w("ArcadeSdk", message);
		}
		
		instance.appendToHistory(LogLevel.WARNING, message);
	}
	
	/**
     * Logs the message to the console when shouldLog is enabled and appends it to the history.
     * @param message
     */
    public static void d(String message) {
        if (instance == null) {
            return;
        }

        instance.logDebugMessage(message);
    }
	
	public static void v(String message) {
		if (instance == null) {
			return;
		}

		if (instance.shouldLog) {
			Log.v("ArcadeSdk", message);
		}

		instance.appendToHistory(LogLevel.VERBOSE, message);
	}
	
	/** 
	 * Logs the message even when the logger has not been initialized.
	 */
	public static void warnToConsoleInAnyCase(String message) {
		// Before initialize, the message goes only to the console at debug level and is not kept
		// in the history.
		if (instance == null) {
			Log.d("ArcadeSdk", message);
		} else {
			instance.logDebugMessage(message);
		}
	}
}
