/*
 * Nested string map filled only by deserialization; getDictionary returns that map itself, and
 * null when the data has no dictionary.
 */
package hu.welvirel.onlineradioapplication.model;

import java.util.Map;

/**
 * The dictionary: key -> {"es": text}.
 */
public class DictionaryData {

    private Map<String, Map<String, String>> dictionary;

    public Map<String, Map<String, String>> getDictionary() {
        return dictionary;
    }
}
