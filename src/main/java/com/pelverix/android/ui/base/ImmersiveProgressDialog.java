package com.pelverix.android.ui.base;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * A ProgressDialog that shows in sticky immersive mode from KitKat on, hiding the status and
 * navigation bars.
 */
public final class ImmersiveProgressDialog extends ProgressDialog {
	public ImmersiveProgressDialog(Context context) {
		super(context);
	}
	
	@Override
    @SuppressLint({"NewApi", "InlinedApi"})
	public final void show() {
		
		/* 
		 * Making sure that the window can't get focus while show() runs.
		 */
		Window window = getWindow();
		if (window != null) {
			// The flag has to be set before super.show() and cleared only after the system UI
			// flags are applied. That way the window never holds focus before it is immersive.
			window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		}	
        super.show();
        
    	/*
    	 * Making sure the window can get focus again, after we return from show. As well as
    	 * setting the window to use immersive mode, if SDK is at least KITKAT.
    	 */
        if (window != null){
        	// Below KitKat only the immersive flags are skipped; focus is still restored below.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        		View decor = window.getDecorView();
        		if (decor != null) {
        			/*
            		 * Setup the view to sticky immersive mode, hiding the status bar and the
            		 * navigation bar.
            		 */
            		decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        		}
        	}
        	
        	// This runs last, so the dialog can take input focus again.
        	window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }
}
