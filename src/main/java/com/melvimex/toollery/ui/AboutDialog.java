package com.melvimex.toollery.ui;

// SKELETON: issue 3 writes this class.
import android.app.Dialog;
import android.content.Context;

public class AboutDialog extends Dialog {
    public AboutDialog(Context context) {
        super(context);
    }
}
