/* Stand-in for the Baidu map SDK's MapStatusUpdate: a change of the map's centre or zoom level. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatusUpdate {

    /** New centre, or null to keep the current one. */
    private final LatLng mTarget;
    /** New zoom level, or null to keep the current one. */
    private final Float mZoom;

    MapStatusUpdate(LatLng target, Float zoom) {
        mTarget = target;
        mZoom = zoom;
    }

    MapStatus applyTo(MapStatus status) {
        return new MapStatus(mTarget != null ? mTarget : status.target,
                mZoom != null ? mZoom : status.zoom);
    }
}
