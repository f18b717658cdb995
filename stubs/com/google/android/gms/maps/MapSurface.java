// Stand-in for Google Play services Maps (com.google.android.gms:play-services-maps): the view the
// stand-in GoogleMap draws on (grey box, camera target and markers as text).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Locale;

final class MapSurface extends View {
    final GoogleMap map = new GoogleMap(this);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Where the last touch landed, until the click it makes is handled; NaN when there is none (a
    // click without a touch lands on the centre, i.e. on the camera target).
    private float touchX = Float.NaN;
    private float touchY = Float.NaN;

    MapSurface(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0xDD, 0xDD, 0xDD));
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                float x = Float.isNaN(touchX) ? getWidth() / 2f : touchX;
                float y = Float.isNaN(touchY) ? getHeight() / 2f : touchY;
                touchX = Float.NaN;
                touchY = Float.NaN;
                map.onSurfaceClicked(x, y);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        return super.onTouchEvent(event);
    }

    /** Hands the map to the callback on the main looper, never synchronously. */
    void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float lineHeight = textPaint.getTextSize() * 1.4f;
        float y = lineHeight;
        canvas.drawText(format("Map", map.cameraTarget), lineHeight / 2, y, textPaint);
        for (Marker marker : map.markers) {
            y += lineHeight;
            canvas.drawText(format("Marker", marker.position), lineHeight / 2, y, textPaint);
        }
    }

    private static String format(String label, LatLng point) {
        if (point == null) {
            return label + ": -";
        }
        return String.format(Locale.US, "%s: %.6f, %.6f", label, point.latitude, point.longitude);
    }
}
