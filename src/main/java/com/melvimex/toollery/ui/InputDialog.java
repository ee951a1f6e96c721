/*
 * Shows a single-line text prompt with an icon and hands the text to an InputCallback on OK, Enter
 * or Cancel, after hiding the soft keyboard. Its widgets and the input method manager are created
 * only in onCreate, which runs on the first show. Because of that, clearText, setHintRes, setText,
 * selectAll, setMaxLength and hideKeyboard's keyboard call work only after show. The callback must
 * be set before a button is pressed. loadExistingNames and containsName keep an optional
 * case-insensitive list of names that callers can check input against.
 */
package com.melvimex.toollery.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.melvimex.toollery.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

// Dialog for getting a string input       
public class InputDialog extends Dialog {
	
	private Context context;
	private InputCallback callback;
	private Button okButton;
	private Button cancelButton;
	private EditText editText;
	private InputMethodManager inputMethodManager = null;
	
	private int iconRes;
	
	public void clearText() {
		this.editText.setText("");
	}
	
	public void setHintRes(int hintRes) {
		this.editText.setHint(hintRes);
		this.editText.setHintTextColor(this.context.getResources().getColor(R.color.hintText));
	}
	
	public void setCallback(InputCallback callback) {
		this.callback = callback;
	}
	
	private ArrayList<String> existingNames;
	
	/**
	 * Appends one entry per line of the stream, decoded as UTF-8, without clearing earlier calls.
	 * On a read error, the lines read so far stay, and the stream is closed in every case.
	 */
	public void loadExistingNames(InputStream inputStream) {
    	
    	if(this.existingNames == null) {
    		this.existingNames = new ArrayList<String>();
    	}
		
    	BufferedReader br = null;   	
    	try {		
    		br = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
    		
    		String name;
    		while((name = br.readLine()) != null) {
    			this.existingNames.add(name);
    		}
    		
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
	
	public void setText(String str) {
		this.editText.setText(str);
	}
	
	public void selectAll() {
		this.editText.setSelection(0, this.editText.length());
	}
	
	/**
	 * Replaces all existing input filters with a single length cap.
	 */
	public void setMaxLength(int length) {
		InputFilter[] filters = new InputFilter[1];
		filters[0] = new InputFilter.LengthFilter(length);
		this.editText.setFilters(filters);
	}
	
	public boolean containsName(String name) {
		
		// Returns false when no names were ever loaded; for a loaded name "Photos", "photos"
		// matches.
		if(this.existingNames == null) {
			return false;
		}
		
		final int COUNT = this.existingNames.size();
		for(int i = 0; i < COUNT; i++) {
			if(this.existingNames.get(i).equalsIgnoreCase(name)) {
				return true;
			}
		}
		
		return false;
	}
	
	public void hideKeyboard() {
		// The manager is null before onCreate, so calling this before the first show does nothing.
		if(this.inputMethodManager != null) {
			this.inputMethodManager.hideSoftInputFromWindow(this.editText.getWindowToken(), 0);
		}
	}
	
	public interface InputCallback {
		public void onConfirm(String input);
		public void onCancel();
	}
	
	public InputDialog(Context context, int iconRes) {
		super(context);
		this.context = context;
		this.iconRes = iconRes;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.toollery_dialog_input);
		
		this.inputMethodManager = (InputMethodManager)this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// Widgets
		ImageView imageView = (ImageView)findViewById(R.id.image_dialog_input_icon);
		imageView.setImageResource(this.iconRes);
		this.okButton = (Button)findViewById(R.id.button_dialog_input_ok);
		this.cancelButton = (Button)findViewById(R.id.button_dialog_input_cancel);
		this.editText = (EditText)findViewById(R.id.edit_dialog_input);
		
		// OK
		this.okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The keyboard is hidden before the callback runs, because the callback may
				// dismiss this dialog.
				inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				callback.onConfirm(editText.getText().toString());
			}

		});
		
		// Cancel
		this.cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				callback.onCancel();
			}

		});
		
		// Use Enter key as OK button
		this.editText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Returning true consumes Enter, so it neither inserts a line break nor moves
				// focus. Only the key-down presses OK, so one press confirms once.
				if(keyCode == KeyEvent.KEYCODE_ENTER) {
					if(event.getAction() == KeyEvent.ACTION_DOWN) {
						okButton.callOnClick();
					}
					return true;
				}
				else {
					return false;
				}
			}

		});

		// Focusing the field and forcing the keyboard open lets the user type at once; this needs
		// the manager fetched above.
		this.editText.requestFocus();
		this.inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 
				InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

}
