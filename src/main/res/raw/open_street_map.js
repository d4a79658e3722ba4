// No OpenStreetMap helper is needed: the layers the Java map view inserts are WMS layers in EPSG:25832,
// and OpenLayers 2.13 already has OpenLayers.Layer.OSM for any layer definition that asks for it.
