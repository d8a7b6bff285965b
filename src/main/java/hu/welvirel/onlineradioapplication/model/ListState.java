package hu.welvirel.onlineradioapplication.model;

/**
 * Which list the station list shows: every station, or the liked ones.
 */
public enum ListState {
    ALL, LIKE
}
