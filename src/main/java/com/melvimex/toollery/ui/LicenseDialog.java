/*
 * Shows the open source license notices by reading a raw text resource line by line as UTF-8 into
 * a text view when the dialog is created. On a read error, the stack trace is printed, the view
 * keeps its layout text and the stream is still closed.
 */
package com.melvimex.toollery.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.melvimex.toollery.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

// Dialog that contains information of the open source libraries used in this app
public class LicenseDialog extends Dialog {

	Context context;
	
	public LicenseDialog(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.toollery_dialog_open_license);
		
		// Read open license
		Resources res = this.context.getResources();
		InputStream inputStream = res.openRawResource(R.raw.open_license);
		
		if(inputStream != null) {
			BufferedReader br = null;   	
	    	try {		
	    		br = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
	    		String line;
	    		StringBuilder sb = new StringBuilder();
	    		while((line = br.readLine()) != null) {
	    			// readLine strips line endings, so each one is added back to keep the original
	    			// line breaks.
	    			sb.append(line);
	    			sb.append("\n");
	    		}
	    		
	    		((TextView)findViewById(R.id.text_dialog_open_license)).setText(sb.toString());
	    		
	    	} catch(Exception e) {
	    		e.printStackTrace();
	    	} finally {
	    		if(inputStream != null) {
	    			try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
	    		}
	    	}
		}
	}

}
