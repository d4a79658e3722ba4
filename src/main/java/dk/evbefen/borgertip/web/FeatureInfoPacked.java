/*
 * Holds a list of FeatureInfo objects and a JSON string in final fields, so both can be returned
 * as one value.
 */
package dk.evbefen.borgertip.web;

import dk.evbefen.borgertip.object.FeatureInfo;

import java.util.ArrayList;

public final class FeatureInfoPacked {
    public final ArrayList<FeatureInfo> featureInfos;
    public final String outputJson;

    public FeatureInfoPacked(final ArrayList<FeatureInfo> featureInfos, final String outputJson) {
        this.featureInfos = featureInfos;
        this.outputJson = outputJson;
    }
}
