/*
 * One json_cache row as GIS34DataAccess.getData returns it: its key, JSON text and parsed time.
 */
package dk.evbefen.gismo.data;

import java.util.Calendar;

public class GIS34CacheItem {
	public String Key;
	public String Json;
	public Calendar Time;
}
