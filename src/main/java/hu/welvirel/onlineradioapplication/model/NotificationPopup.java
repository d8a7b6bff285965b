/*
 * One entry of RadioStationResponse's notipopups list: six np_ strings, each read-only and null
 * when the data lacks it.
 */
package hu.welvirel.onlineradioapplication.model;

public class NotificationPopup {

    private String np_token;
    private String np_title;
    private String np_description;
    /**
     * A version held as text, so nothing here compares it numerically with another version; treat
     * any comparison as the caller's job.
     */
    private String np_app_version;
    private String np_app_ver_visit;
    private String np_app_visit;

    public String getNp_token() {
        return np_token;
    }

    public String getNp_title() {
        return np_title;
    }

    public String getNp_description() {
        return np_description;
    }

    public String getNp_app_version() {
        return np_app_version;
    }

    public String getNp_app_ver_visit() {
        return np_app_ver_visit;
    }

    public String getNp_app_visit() {
        return np_app_visit;
    }
}
