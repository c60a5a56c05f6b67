// Stand-in for the AMap 3D map SDK (a renderer): com.amap.api.maps.model.Polyline, a line AMap
// keeps. It draws nothing.
package com.amap.api.maps.model;

import java.util.List;

public final class Polyline {

    private final PolylineOptions options;

    public Polyline(PolylineOptions options) {
        this.options = options;
    }

    public List<LatLng> getPoints() {
        return options.getPoints();
    }
}
