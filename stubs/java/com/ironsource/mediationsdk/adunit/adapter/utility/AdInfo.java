package com.ironsource.mediationsdk.adunit.adapter.utility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the ironSource SDK's AdInfo (the vendor SDK can't be had here): the ad unit and
 * the id of one stand-in ad; toString() gives them as a JSON object.
 */
public class AdInfo
{
    private final String adUnit;
    private final String adId;

    public AdInfo(String adUnit, String adId) {
        this.adUnit = adUnit;
        this.adId = adId;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("adUnit", adUnit);
            json.put("adId", adId);
        } catch (JSONException e) {
            // put() throws only for a null key; both keys are fixed.
        }
        return json.toString();
    }
}
