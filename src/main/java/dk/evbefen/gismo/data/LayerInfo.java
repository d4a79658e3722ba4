/*
 * Describes one map layer: its names, JavaScript, base-layer and visibility flags, feature type
 * number and URL list.
 */
package dk.evbefen.gismo.data;

import java.util.ArrayList;

public class LayerInfo {
	public int WFSTFeatureType = 0;
	public String Name = "";
	public String VarName = "";
	public String JavaScript = "";
	public boolean IsBaseLayer = false;
	public boolean IsVisible = false;
	public ArrayList<String> Urls = new ArrayList<String>();

	public LayerInfo(String name, int wfstFeatureType) {
		Name = name;
		WFSTFeatureType = wfstFeatureType;
	}

	public LayerInfo(String varName, String name, int wfstFeatureType,
			String javaScript, boolean isBaseLayer, boolean isVisible,
			String urls) {
		VarName = varName;
		Name = name;
		WFSTFeatureType = wfstFeatureType;
		JavaScript = javaScript;
		IsBaseLayer = isBaseLayer;
		IsVisible = isVisible;
		// urls is split on commas and single quotes are removed from each part, so "'a','b'"
		// becomes [a, b]. Without a comma the whole string becomes one entry; urls must not be
		// null.
		if (urls.indexOf(",") > -1) {
			String[] urlsplit = urls.split(",");
			for (String url : urlsplit) {
				Urls.add(url.replace("'", ""));
			}
		} else {
			Urls.add(urls.replace("'", ""));
		}
	}

	/**
	 * Returns only Name, so a layer prints as its name.
	 */
	@Override
	public String toString() {
		return Name;
	}

	public LayerInfo(String name) {
		Name = name;
	}
}
