// Stand-in for Google Play services Maps (com.google.android.gms:play-services-maps): a view that
// holds one stand-in map surface. The lifecycle calls only create the surface.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private MapSurface surface;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void onCreate(Bundle savedInstanceState) {
        if (surface == null) {
            surface = new MapSurface(getContext());
            addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    public void onResume() {
        if (surface != null) {
            surface.invalidate();
        }
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        onCreate(null);
        surface.getMapAsync(callback);
    }
}
