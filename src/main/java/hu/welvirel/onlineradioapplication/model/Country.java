/*
 * One country of the app config, holding locale, url and name strings that stay null when the data
 * lacks them.
 */
package hu.welvirel.onlineradioapplication.model;

public class Country {

    private String locale;
    private String url;
    private String name;

    public String getLocale() {
        return locale;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }
}
