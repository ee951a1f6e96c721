/*
 * Asks the user to rate the app in the store. OK opens the store page through a market URI, then
 * notifies the callback and closes. No notifies the callback and closes. Later only closes, so the
 * callback is not notified and the prompt can be asked again. The callback must be set before OK
 * or No is pressed.
 */
package com.melvimex.toollery.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.melvimex.toollery.R;

// Dialog for asking for a review on Google Play
public class RateUsDialog extends Dialog {
	
	private Context context;
	private RateUsCallback callback;
	
	public void setCallback(RateUsCallback callback) {
		this.callback = callback;
	}
	
	public interface RateUsCallback {
		public void onRate();
	}
	
	public RateUsDialog(Context context) {
		super(context);
		this.context = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.toollery_dialog_rate_us);
		
		Button okButton = (Button)findViewById(R.id.button_dialog_rate_us_ok);
		Button laterButton = (Button)findViewById(R.id.button_dialog_rate_us_later);
		Button noButton = (Button)findViewById(R.id.button_dialog_rate_us_no);
	
		// Visit the page on Google Play
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.photoapp"));
				// Starts the store page from the dialog's context, then notifies the callback and
				// closes; the callback fires after the activity is started.
				context.startActivity(intent);
				callback.onRate();
				dismiss();
			}

		});
		
		// Show the dialog later again
		laterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Skips the callback, so the caller does not record an answer.
				dismiss();
			}

		});
		
		// User doesn't want to give positive review
		noButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				callback.onRate();
				dismiss();
			}

		});
	}

}
