/*
 * Stand-in for BlurView's RenderScript blur algorithm (com.eightbitlab.supportrenderscriptblur),
 * which no registry serves; the BlurView stand-in draws no blur, so it only needs to exist.
 */
package com.eightbitlab.supportrenderscriptblur;

import android.content.Context;

public class SupportRenderScriptBlur {

    public SupportRenderScriptBlur(Context context) {
    }
}
