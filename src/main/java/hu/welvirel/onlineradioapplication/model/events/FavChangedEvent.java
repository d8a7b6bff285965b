package hu.welvirel.onlineradioapplication.model.events;

/**
 * Posted (sticky) when the favourites list was saved.
 */
public class FavChangedEvent {
}
