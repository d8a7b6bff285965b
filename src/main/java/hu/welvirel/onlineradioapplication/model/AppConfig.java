/*
 * Country list of the app config that RadioStationResponse carries; it has no setter, so only
 * reflective deserialization fills it.
 */
package hu.welvirel.onlineradioapplication.model;

import java.util.List;

public class AppConfig {

    private List<Country> countries;

    public List<Country> getCountries() {
        return countries;
    }
}
