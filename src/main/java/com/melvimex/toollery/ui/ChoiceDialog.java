package com.melvimex.toollery.ui;

// SKELETON: issue 3 writes this class.
import android.app.Dialog;
import android.content.Context;

import java.util.ArrayList;

public class ChoiceDialog extends Dialog {
    public interface ChoiceListener {
        void onChoiceSelected(int id);
    }

    public ChoiceDialog(Context context, ArrayList<String> items) {
        super(context);
    }

    public void setChoiceListener(ChoiceListener listener) {
    }
}
