package com.zenrovik.ads.internal.model;

import com.zenrovik.ads.internal.ClassUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The ad server's answer: {"code":0,"time":1766100000,"country":"US","data":...}. time is the
 * server's time in seconds. What "data" holds is read by the type argument: a String, or a
 * JsonDeserializable such as EcpmData or Data&lt;List&lt;Campaign&gt;&gt;. An absent or null
 * "data" leaves getData() null.
 */
public class ServerModel<T> implements JsonDeserializable {
    private int code;
    private long time;
    private String country;
    private T data;

    public int getCode() {
        return code;
    }

    public long getTime() {
        return time;
    }

    public String getCountry() {
        return country;
    }

    public T getData() {
        return data;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void deserialize(String json, Type type) throws JSONException {
        JSONObject object = new JSONObject(json);
        code = object.optInt("code");
        time = object.optLong("time");
        country = optString(object, "country");
        if (object.isNull("data")) {
            return;
        }
        Type dataType = ((ParameterizedType) type).getActualTypeArguments()[0];
        if (dataType == String.class) {
            data = (T) object.optString("data");
            return;
        }
        Class<?> rawType = (Class<?>) (dataType instanceof ParameterizedType ? ((ParameterizedType) dataType).getRawType() : dataType);
        if (JsonDeserializable.class.isAssignableFrom(rawType)) {
            JsonDeserializable value = (JsonDeserializable) ClassUtils.newInstance(rawType);
            value.deserialize(object.getJSONObject("data").toString(), dataType);
            data = (T) value;
        }
    }

    /**
     * The string at name, or null when it is absent or JSON null (optString would give "null").
     */
    static String optString(JSONObject object, String name) {
        return object.isNull(name) ? null : object.optString(name);
    }

    /**
     * The campaign list's "data": {"group":1,"videos":[campaign, ...]}.
     */
    public static class Data<T> implements JsonDeserializable {
        private int group;
        private T videos;

        public int getGroup() {
            return group;
        }

        public T getVideos() {
            return videos;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void deserialize(String json, Type type) throws JSONException {
            JSONObject object = new JSONObject(json);
            group = object.optInt("group");
            JSONArray array = object.optJSONArray("videos");
            if (array != null) {
                List<Campaign> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    list.add(new Campaign(array.getJSONObject(i)));
                }
                videos = (T) list;
            }
        }
    }
}
