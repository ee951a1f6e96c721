/*
 * Shows a dialog without a title bar, built from the about layout, and fills in its version text
 * from the package manager when it is created.
 */
package com.melvimex.toollery.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.melvimex.toollery.R;

// Dialog that shows the name and the version of this app
public class AboutDialog extends Dialog {

	/**
	 * Kept to reach the package manager in onCreate.
	 */
	private Context context;

	public AboutDialog(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since Android rejects window features once content is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.toollery_dialog_about);

		// The app name comes from the layout; only the version is read here.
		try {
			// Flag 0 asks for the basic package info, which already has versionName.
			String versionName = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
			((TextView)findViewById(R.id.text_dialog_about_version)).setText(versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// On failure the version view keeps whatever text its layout gives it.
			e.printStackTrace();
		}
	}
}
