// Stand-in for the AMap 3D map SDK (a renderer): com.amap.api.maps.CameraUpdate, a camera move that
// AMap.moveCamera applies to its kept camera position. It draws nothing.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public final class CameraUpdate {

    private final LatLng target; // null: keep the current target
    private final Float zoom;    // null: keep the current zoom

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition apply(CameraPosition current) {
        return new CameraPosition(target != null ? target : current.target,
                zoom != null ? zoom : current.zoom);
    }
}
