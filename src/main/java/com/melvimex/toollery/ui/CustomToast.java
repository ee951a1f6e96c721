/*
 * Shows a short, screen-centered toast built from a custom layout holding the given text. A single
 * static toast is shared, and any toast still showing is cancelled first, so messages replace each
 * other instead of queueing.
 */
package com.melvimex.toollery.ui;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.melvimex.toollery.R;

public class CustomToast {

	private static Toast toast;
	
	public static void show(Context context, int resId) {
		show(context, context.getResources().getText(resId));
	}
	
	public static void show(Context context, CharSequence text) {
		
		if (toast != null) {
			toast.cancel();
		}		
		
		// The context must be an Activity, because its inflater and its container view are reached
		// through that cast.
		View parentView = ((Activity)context).getLayoutInflater()
				.inflate(R.layout.toollery_custom_toast, (ViewGroup)((Activity)context).findViewById(R.id.custom_toast_container));
		
		TextView textView = (TextView) parentView.findViewById(R.id.custom_toast_text);
		textView.setText(text);
		
		toast = new Toast(context);
	    toast.setDuration(Toast.LENGTH_SHORT);
	    toast.setView(parentView);
	    toast.setGravity(Gravity.CENTER, 0, 0);
	    toast.show();		
	}
}
