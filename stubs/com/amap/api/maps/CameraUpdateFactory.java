// Stand-in for the AMap 3D map SDK (a renderer): com.amap.api.maps.CameraUpdateFactory. It draws
// nothing.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public class CameraUpdateFactory {

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
