// Stand-in for the Mapbox Maps SDK (a native renderer that cannot run here): it keeps the map's
// state and runs its callbacks so that the project's map code runs, and draws no map.
package com.mapbox.mapboxsdk.camera;

public final class CameraUpdateFactory {

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition);
    }
}
