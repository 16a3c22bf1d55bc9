package com.zenrovik.ads.internal.model;

import org.json.JSONException;

import java.lang.reflect.Type;

/**
 * A model that fills itself from JSON text. type is the full type it is read as, so a generic
 * model can tell what its parts hold.
 */
public interface JsonDeserializable {
    void deserialize(String json, Type type) throws JSONException;
}
