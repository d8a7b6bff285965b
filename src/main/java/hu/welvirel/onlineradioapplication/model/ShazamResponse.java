/*
 * An int status with a ShazamData payload; data is null when the answer carries none.
 */
package hu.welvirel.onlineradioapplication.model;

public class ShazamResponse {

    private int status;
    private ShazamData data;

    public int getStatus() {
        return status;
    }

    public ShazamData getData() {
        return data;
    }
}
