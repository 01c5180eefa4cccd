/*
 * Callback that receives the station info produced by a lookup.
 */
package com.mivorio.dev137436.app443479;

public interface InfoCallback {
    void onInfoLoaded(StationInfo stationInfo);
}
