/*
 * Subclasses i without changes, and onCreate only defers to i.
 */
package com.melvimex.toollery;

import android.os.Bundle;

import com.android.gallery3d.b.i;

public class MainActivity extends i {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
