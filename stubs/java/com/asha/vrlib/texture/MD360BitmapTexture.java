/*
 * Stand-in for the 360 renderer's bitmap texture: only the callback a bitmap provider answers
 * with. Nothing is uploaded or rendered.
 */
package com.asha.vrlib.texture;

import android.graphics.Bitmap;

public class MD360BitmapTexture {

    public interface Callback {
        void texture(Bitmap bitmap);
    }
}
