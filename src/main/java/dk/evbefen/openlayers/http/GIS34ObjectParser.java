/*
 * Parses a GetMapInfo JSON reply. A nonzero StatusKode is thrown as an Exception carrying that
 * code as its message; otherwise the Layers and Controls strings are copied into a MapInfo.
 */
package dk.evbefen.openlayers.http;

import dk.evbefen.gismo.data.MapInfo;

import org.json.JSONObject;

public class GIS34ObjectParser {

	public static MapInfo parseMapInfo(String info) throws Exception{
		MapInfo result = new MapInfo();		
		
		JSONObject jObject = new JSONObject(info);
		jObject = jObject.getJSONObject("GetMapInfoResult");
		int errorCode = jObject.getInt("StatusKode");
		
		if(errorCode!=0){
			throw new Exception(errorCode+"");			
		}		
		
		result.Layers = jObject.getString("Layers");
		result.Controls = jObject.getString("Controls");
			
		return result;
	}	
}
