/*
 * Stand-in for the PortSIP VoIP SDK's video renderer factory (com.portsip.Renderer), which can't be
 * had here. Own code: the two factories SmartXService calls; they return plain SurfaceViews that the
 * PortSipSdk stand-in only keeps as the local/remote video windows.
 */
package com.portsip;

import android.content.Context;
import android.view.SurfaceView;

public class Renderer {

    /** A view for the local camera preview. */
    public static SurfaceView CreateLocalRenderer(Context context) {
        return new SurfaceView(context);
    }

    /** A view for a remote video stream (onTop is not used by the stand-in). */
    public static SurfaceView CreateRenderer(Context context, boolean onTop) {
        return new SurfaceView(context);
    }
}
