/*
 * Gson model for a notification event sync reply. Events are grouped into four lists under the
 * JSON keys archive, radio, schedule and strmerr, and a locale field defaults to es_MX.
 */
package hu.welvirel.onlineradioapplication.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class NotificationEventSyncResponse {

    /**
     * A key missing from the JSON leaves its list null, so the getters can return null rather than
     * an empty list.
     */
    @Expose
    @SerializedName("archive")
    private List<NotificationEvent> archive;
    @Expose
    @SerializedName("radio")
    private List<NotificationEvent> radio;
    @Expose
    @SerializedName("schedule")
    private List<NotificationEvent> schedule;
    @Expose
    @SerializedName("strmerr")
    private List<NotificationEvent> strmerr;

    String locale = "es_MX";

    public List<NotificationEvent> getArchive() {
        return archive;
    }

    public void setArchive(List<NotificationEvent> archive) {
        this.archive = archive;
    }

    public List<NotificationEvent> getRadio() {
        return radio;
    }

    public void setRadio(List<NotificationEvent> radio) {
        this.radio = radio;
    }

    public List<NotificationEvent> getSchedule() {
        return schedule;
    }

    public void setSchedule(List<NotificationEvent> schedule) {
        this.schedule = schedule;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public List<NotificationEvent> getStrmerr() {
        return strmerr;
    }

    public void setStrmerr(List<NotificationEvent> strmerr) {
        this.strmerr = strmerr;
    }
}
