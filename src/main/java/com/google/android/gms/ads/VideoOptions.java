/*
 * Immutable pair of flags read through a() and b(); a value is made either by Builder.a() after
 * optional a(boolean) calls, or from the a and b fields of an ado.
 */
package com.google.android.gms.ads;

import com.google.android.gms.internal.ado;
import com.google.android.gms.internal.arg;

@arg
public final class VideoOptions
{
    private final boolean b;
    private final boolean a;

    /**
     * Private, so outside code reaches this path only through Builder.a().
     */
    private VideoOptions(Builder builder)
    {
        this.a = builder.a;
        this.b = builder.b;
    }

    public VideoOptions(ado options)
    {
        this.a = options.a;
        this.b = options.b;
    }

    public final boolean b()
    {
        return this.b;
    }

    public final boolean a()
    {
        return this.a;
    }

    public static final class Builder
    {
        /**
         * No setter exists for b, so instances from this Builder always report b() as false; a
         * starts true unless a(boolean) changes it.
         */
        private boolean b = false;
        private boolean a = true;

        public final VideoOptions a()
        {
            return new VideoOptions(this);
        }

        /**
         * Returns the same Builder so calls can chain before a() builds the result.
         */
        public final Builder a(boolean value)
        {
            this.a = value;
            return this;
        }
    }
}
