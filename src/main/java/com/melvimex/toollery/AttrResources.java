/*
 * Holds int arrays of R.attr ids that views pass when they obtain their styled attributes.
 */
package com.melvimex.toollery;

/**
 * Styled attribute sets of the app's own views, each in the index order that its view reads.
 */
public class AttrResources {
    public static final class Styleable {
        /**
         * A value's index is its position here: panelColor is 0, extraPadding 6 and
         * extraPaddingBottom 10, so inserting an entry shifts every later index.
         */
        public static final int[] FloatingActionBar = {
                R.attr.panelColor, R.attr.cornerRadius, R.attr.shadowColor, R.attr.shadowRadius,
                R.attr.shadowXOffset, R.attr.shadowYOffset, R.attr.extraPadding, R.attr.extraPaddingLeft,
                R.attr.extraPaddingTop, R.attr.extraPaddingRight, R.attr.extraPaddingBottom
        };
    }
}
