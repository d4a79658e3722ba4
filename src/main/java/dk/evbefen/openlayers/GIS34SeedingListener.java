/*
 * Receives seeding status codes; GIS34MapCallback sends 1 from failedToSeed.
 */
package dk.evbefen.openlayers;

public interface GIS34SeedingListener {
    void seedingUpdated(int status);
}
