/*
 * Three read-only strings, id, name and time; time stays text, so any parsing or ordering is left
 * to the caller.
 */
package hu.welvirel.onlineradioapplication.model;

public class NotificationEvent {

    private String id;
    private String name;
    private String time;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTime() {
        return time;
    }
}
