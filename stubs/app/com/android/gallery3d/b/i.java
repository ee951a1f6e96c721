package com.android.gallery3d.b;

// SKELETON: issue 3 writes this stand-in.
import android.app.Activity;
import android.os.Bundle;

public class i extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
