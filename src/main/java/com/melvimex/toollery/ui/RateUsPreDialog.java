/*
 * Asks the user whether they like the app before asking for a rating. No reports an answer and
 * closes. Yes opens a RateUsDialog whose onRate reports an answer, and whose dismissal, by any
 * button, also closes this dialog. The callback must be set before any button is pressed.
 */
package com.melvimex.toollery.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.melvimex.toollery.R;

// Dialog for asking the user whether he likes this app or not
public class RateUsPreDialog extends Dialog {
	
	private Context context;
	private RateUsPreCallback callback;
	
	public void setCallback(RateUsPreCallback callback) {
		this.callback = callback;
	}
	
	public interface RateUsPreCallback {
		public void onAnswered();
	}
	
	public RateUsPreDialog(Context context) {
		super(context);
		this.context = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.toollery_dialog_rate_us_pre);
		
		Button noButton = (Button)findViewById(R.id.button_dialog_rate_us_pre_no);
		Button yesButton = (Button)findViewById(R.id.button_dialog_rate_us_pre_yes);
		
		noButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				callback.onAnswered();
				dismiss();
			}

		});
		
		yesButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the rating prompt on top of this dialog, which stays open until the prompt
				// is dismissed.
				RateUsDialog rateUsDialog = new RateUsDialog(context);
				rateUsDialog.setCallback(new RateUsDialog.RateUsCallback() {

					@Override
					public void onRate() {
						// Runs for the rating prompt's OK and No, but not for Later, so Later
						// closes both dialogs without reporting an answer.
						callback.onAnswered();
					}

				});
				
				rateUsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						dismiss();
					}

				});
				
				rateUsDialog.show();
			}

		});
	}
}
