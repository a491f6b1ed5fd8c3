/*
 * Stand-in for the Mapbox Maps SDK's MapView (the SDK is a GL renderer whose native library cannot load
 * here): an empty FrameLayout holding its MapboxMap. getMapAsync posts the map-ready callback; once the
 * map is ready with a loaded style, the map-change listeners get DID_FINISH_RENDERING_MAP_FULLY_RENDERED.
 * A tap is handed to the map's click listeners, a drag moves the camera and reaches its scroll
 * listeners. The camera is kept in the saved instance state. As the SDK's, it cannot be created before
 * Mapbox.getInstance.
 */
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.exceptions.MapboxConfigurationException;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

    public static final int DID_FINISH_RENDERING_MAP_FULLY_RENDERED = 13;
    protected static final String CAMERA_STATE = "mapbox_camera";

    public interface OnMapChangedListener {
        void onMapChanged(int change);
    }

    protected final MapboxMap mapboxMap = new MapboxMap(this);
    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected final List<OnMapChangedListener> onMapChangedListeners = new ArrayList<>();
    protected boolean ready;
    protected boolean destroyed;
    protected PointF lastTouch;
    protected boolean dragging;

    public MapView(Context context) {
        super(context);
        checkMapbox();
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        checkMapbox();
    }

    protected void checkMapbox() {
        if (!isInEditMode() && !Mapbox.hasInstance()) {
            throw new MapboxConfigurationException();
        }
    }

    public void setStyleUrl(String url) {
        mapboxMap.setStyleUrl(url);
        if (ready) {
            handler.post(this::render);
        }
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        handler.post(() -> {
            if (!destroyed) {
                callback.onMapReady(mapboxMap);
                ready = true;
                handler.post(this::render);
            }
        });
    }

    public void addOnMapChangedListener(OnMapChangedListener listener) {
        onMapChangedListeners.add(listener);
    }

    protected void render() {
        if (!destroyed && mapboxMap.isStyleLoaded()) {
            for (OnMapChangedListener listener : new ArrayList<>(onMapChangedListeners)) {
                listener.onMapChanged(DID_FINISH_RENDERING_MAP_FULLY_RENDERED);
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        double[] camera = savedInstanceState == null ? null : savedInstanceState.getDoubleArray(CAMERA_STATE);
        if (camera != null) {
            mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(new LatLng(camera[0], camera[1])).zoom(camera[2]).tilt(camera[3]).build()));
        }
    }

    /**
     * Only the camera is saved here, as four doubles; the SDK's MapView saves more of the map's
     * state, such as its UI settings.
     */
    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        outState.putDoubleArray(CAMERA_STATE, new double[]{camera.target.getLatitude(), camera.target.getLongitude(), camera.zoom, camera.tilt});
    }

    /**
     * Like the other lifecycle calls from onResume to onLowMemory, onStart does nothing in this
     * stub, whereas the SDK's MapView uses these calls to start, pause and stop its renderer and
     * to free memory.
     */
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        PointF touch = new PointF(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                lastTouch = touch;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (lastTouch != null && (dragging || Math.hypot(touch.x - lastTouch.x, touch.y - lastTouch.y) > ViewConfiguration.get(getContext()).getScaledTouchSlop())) {
                    dragging = true;
                    mapboxMap.scroll(lastTouch.x - touch.x, lastTouch.y - touch.y);
                    lastTouch = touch;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (lastTouch != null && !dragging) {
                    mapboxMap.click(touch);
                }
                lastTouch = null;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
