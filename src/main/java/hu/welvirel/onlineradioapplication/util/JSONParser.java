package hu.welvirel.onlineradioapplication.util;

import com.google.gson.Gson;

/**
 * Reads the API's JSON answers into models, arrays or maps.
 */
public class JSONParser {

    private final Gson gson = new Gson();

    public <T> T readValue(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }
}
