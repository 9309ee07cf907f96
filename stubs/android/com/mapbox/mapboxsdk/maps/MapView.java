// Stand-in for the Mapbox Maps SDK (a native renderer that cannot run here): it keeps the map's
// state and runs its callbacks so that the project's map code runs, and draws no map.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

    private final List<OnDidFinishLoadingMapListener> finishLoadingListeners = new ArrayList<>();
    private final List<OnCameraDidChangeListener> cameraListeners = new ArrayList<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private MapboxMap mapboxMap;
    private boolean destroyed;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFE0E0E0);
    }

    /** Hands the map to the callback on the main thread, as the SDK does once the map is ready. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        mainThread.post(() -> {
            if (destroyed) {
                return;
            }
            if (mapboxMap == null) {
                mapboxMap = new MapboxMap(this);
            }
            callback.onMapReady(mapboxMap);
        });
    }

    public void addOnDidFinishLoadingMapListener(OnDidFinishLoadingMapListener listener) {
        finishLoadingListeners.add(listener);
    }

    public void addOnCameraDidChangeListener(OnCameraDidChangeListener listener) {
        cameraListeners.add(listener);
    }

    void didFinishLoadingMap() {
        for (OnDidFinishLoadingMapListener listener : new ArrayList<>(finishLoadingListeners)) {
            listener.onDidFinishLoadingMap();
        }
    }

    void cameraDidChange(boolean animated) {
        for (OnCameraDidChangeListener listener : new ArrayList<>(cameraListeners)) {
            listener.onCameraDidChange(animated);
        }
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void onCreate(Bundle savedInstanceState) { }

    public void onStart() { }

    public void onResume() { }

    public void onPause() { }

    public void onStop() { }

    public void onLowMemory() { }

    public void onDestroy() {
        destroyed = true;
        finishLoadingListeners.clear();
        cameraListeners.clear();
    }

    public void onSaveInstanceState(Bundle outState) { }

    public interface OnDidFinishLoadingMapListener {
        void onDidFinishLoadingMap();
    }

    public interface OnCameraDidChangeListener {
        void onCameraDidChange(boolean animated);
    }
}
