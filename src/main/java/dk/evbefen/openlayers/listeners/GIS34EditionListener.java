/*
 * Callback that receives a list of PointModel objects.
 */
package dk.evbefen.openlayers.listeners;

import dk.evbefen.gismo.data.PointModel;

import java.util.List;

public interface GIS34EditionListener {
    void onPointsReceived(List<PointModel> points);
}
