package com.obvetor.ibks_config_tool.connection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A beacon resource of the registry: its name, advertised id and status.
 */
public class Beacon {

    String beaconName;
    String type;
    /**
     * Base64 of the advertised id bytes.
     */
    String id;
    public String status;

    /**
     * Reads a beacon resource as returned by the registry.
     */
    public Beacon(JSONObject response) throws JSONException {
        beaconName = response.getString("beaconName");
        JSONObject advertisedId = response.getJSONObject("advertisedId");
        type = advertisedId.getString("type");
        id = advertisedId.getString("id");
        status = response.optString("status", "STATUS_UNSPECIFIED");
    }

    public String getBeaconName() {
        return beaconName;
    }

    /**
     * The body an update sends back to the registry.
     */
    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("beaconName", beaconName)
                .put("advertisedId", new JSONObject()
                        .put("type", type)
                        .put("id", id))
                .put("status", status);
    }
}
