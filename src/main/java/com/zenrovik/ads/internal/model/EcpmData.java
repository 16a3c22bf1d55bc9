/*
 * Holds the eCPM table per ad network and converts it both ways. deserialize fills the fields from
 * JSON, and toJson writes the same keys back, so a stored copy round-trips, fetch_time included.
 * Missing numbers read as 0.
 */
package com.zenrovik.ads.internal.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The eCPM table: {"refer_value":10.0,"list":[{"network_id":"admob","worth":8.0}, ...]}.
 * fetch_time (server seconds) is set by the client; toJson writes it too, so the prefs copy reads
 * back through deserialize with it.
 */
public class EcpmData implements JsonDeserializable {
    private double refer_value;
    private long fetch_time;
    private List<Ecpm> list;

    public List<Ecpm> getList() {
        return list;
    }

    public double getRefer_value() {
        return refer_value;
    }

    public long getFetch_time() {
        return fetch_time;
    }

    public void setFetch_time(long fetch_time) {
        this.fetch_time = fetch_time;
    }

    @Override
    public void deserialize(String json, Type type) throws JSONException {
        JSONObject object = new JSONObject(json);
        refer_value = object.optDouble("refer_value", 0);
        // Reads 0 when absent, as in JSON the client has not yet stamped through setFetch_time.
        fetch_time = object.optLong("fetch_time");
        JSONArray array = object.optJSONArray("list");
        // Without a "list" array the field is left untouched, which is null on a fresh object, so
        // callers of getList must allow null.
        if (array != null) {
            list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // getJSONObject throws JSONException for an element that is not an object;
                // deserialize then stops partway, with the earlier fields already set.
                JSONObject item = array.getJSONObject(i);
                list.add(new Ecpm(ServerModel.optString(item, "network_id"), item.optDouble("worth", 0)));
            }
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("refer_value", refer_value);
        object.put("fetch_time", fetch_time);
        // A null list writes no key, so it reads back as null.
        if (list != null) {
            JSONArray array = new JSONArray();
            for (Ecpm ecpm : list) {
                array.put(new JSONObject().put("network_id", ecpm.network_id).put("worth", ecpm.worth));
            }
            object.put("list", array);
        }
        return object;
    }

    public static class Ecpm {
        private final String network_id;
        private final double worth;

        Ecpm(String network_id, double worth) {
            this.network_id = network_id;
            this.worth = worth;
        }

        public String getNetwork_id() {
            return network_id;
        }

        public double getWorth() {
            return worth;
        }
    }
}
