// Stand-in for the AMap 3D map SDK (a renderer): com.amap.api.maps.AMap. It draws nothing; it keeps
// the markers and lines added so they can be read back.
package com.amap.api.maps;

import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {

    private final List<MarkerOptions> markers = new ArrayList<>();
    private final List<PolylineOptions> polylines = new ArrayList<>();

    AMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        markers.add(options);
        return new Marker(options);
    }

    public Polyline addPolyline(PolylineOptions options) {
        polylines.add(options);
        return new Polyline(options);
    }

    /** Nothing is drawn, so there is no camera to move. */
    public void moveCamera(CameraUpdate update) {
    }

    /** Removes every marker and line. */
    public void clear() {
        markers.clear();
        polylines.clear();
    }

    /** The options of the markers on the map, in the order they were added. */
    public List<MarkerOptions> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** The options of the lines on the map, in the order they were added. */
    public List<PolylineOptions> getPolylines() {
        return new ArrayList<>(polylines);
    }
}
