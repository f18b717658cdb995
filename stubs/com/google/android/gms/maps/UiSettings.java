// Stand-in for Google Play services Maps (com.google.android.gms:play-services-maps): map UI
// settings. The plain stand-in map has no toolbar, so the setter only keeps the value.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean mapToolbarEnabled = true;

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
