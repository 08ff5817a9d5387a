/*
 * Gson deserializer that reads an item's media type from "mediatype", falling back to "type", then
 * has the context build the matching Item subclass: Video for Video, File for File, Track for
 * Music, and Picture for every other type value. Input with neither key, or with a JSON null
 * there, fails with JsonParseException.
 */
package com.gallavio.media.sapi;

import com.gallavio.media.model.File;
import com.gallavio.media.model.Item;
import com.gallavio.media.model.Picture;
import com.gallavio.media.model.Track;
import com.gallavio.media.model.Video;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Reads an Item as the subclass its "mediatype" (or "type") field names.
 */
public class MediaItemDeserializer implements JsonDeserializer<Item> {

    @Override
    public Item deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        JsonObject object = json.getAsJsonObject();
        // When "mediatype" exists, even holding null, "type" is never consulted, so
        // {"mediatype":null,"type":"video"} fails below.
        JsonElement type = object.has("mediatype") ? object.get("mediatype") : object.get("type");
        if (type == null || type.isJsonNull()) {
            throw new JsonParseException("Item without media type");
        }
        switch (Item.MediaType.from(type.getAsString())) {
            case Video:
                return context.deserialize(json, Video.class);
            case File:
                return context.deserialize(json, File.class);
            case Music:
                return context.deserialize(json, Track.class);
            default:
                return context.deserialize(json, Picture.class);
        }
    }
}
