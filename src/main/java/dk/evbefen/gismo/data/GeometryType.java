/*
 * Lists the point, line and polygon geometry kinds, plus ANY.
 */
package dk.evbefen.gismo.data;

public enum GeometryType {
	POINT, LINE, POLYGON, ANY
}
