package com.zenrovik.ads.internal.image;

import android.graphics.Bitmap;

/**
 * Changes a decoded bitmap before it is shown. An ImageView carries one as its tag.
 */
public interface Transformation {
    Bitmap transform(Bitmap source);
}
