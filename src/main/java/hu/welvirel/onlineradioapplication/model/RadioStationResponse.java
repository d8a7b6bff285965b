/*
 * Top-level answer holding the station list, the notification popups and the app config. The two
 * lists start empty, so an answer built through the constructor without them still gives empty
 * lists; appconfig stays null when absent.
 */
package hu.welvirel.onlineradioapplication.model;

import java.util.ArrayList;
import java.util.List;

public class RadioStationResponse {

    private List<RadioStation> radios = new ArrayList<>();
    private List<NotificationPopup> notipopups = new ArrayList<>();
    private AppConfig appconfig;

    public List<RadioStation> getRadios() {
        return radios;
    }

    public List<NotificationPopup> getNotipopups() {
        return notipopups;
    }

    public AppConfig getAppconfig() {
        return appconfig;
    }
}
