// Stand-in for the Mapbox Maps SDK (a native renderer that cannot run here): it keeps the map's
// state and runs its callbacks so that the project's map code runs, and draws no map.
package com.mapbox.mapboxsdk.maps;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.location.LocationComponent;

public final class MapboxMap {

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final LocationComponent locationComponent = new LocationComponent();
    private CameraPosition cameraPosition = new CameraPosition.Builder().build();
    private Style style;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** Moves the camera at once; the camera-change listeners run, not animated. */
    public void setCameraPosition(CameraPosition cameraPosition) {
        moveCamera(cameraPosition, false);
    }

    public void animateCamera(CameraUpdate update, int durationMs) {
        animateCamera(update, durationMs, null);
    }

    /** Ends the animation at its target: the camera-change listeners run, then the callback finishes. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update.getCameraPosition(), true);
        if (callback != null) {
            callback.onFinish();
        }
    }

    /** The style loads at once: its callback runs, then the map's finished-loading listeners. */
    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        style = builder.build();
        if (callback != null) {
            callback.onStyleLoaded(style);
        }
        mapView.didFinishLoadingMap();
    }

    public Style getStyle() {
        return style;
    }

    private void moveCamera(CameraPosition position, boolean animated) {
        cameraPosition = position;
        mapView.cameraDidChange(animated);
    }

    public interface CancelableCallback {
        void onCancel();

        void onFinish();
    }
}
