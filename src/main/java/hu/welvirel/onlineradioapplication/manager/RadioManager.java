/*
 * Keeps the station state the screens share: the actual station and server, the list shown, and
 * preference-backed data (liked fav keys, the default radio as Gson JSON, and two start counters)
 * in the private "radio_manager" preferences. Lookups that miss the shown list go to
 * NetworkManager's cache. The ForAuto methods build ordered station lists from the cache or the
 * network. Network loads run on a new thread, and their results are posted through a main-looper
 * Handler, so callers get their callback on the main thread.
 */
package hu.welvirel.onlineradioapplication.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import hu.welvirel.onlineradioapplication.model.Country;
import hu.welvirel.onlineradioapplication.model.ListState;
import hu.welvirel.onlineradioapplication.model.LocalizedRadioStation;
import hu.welvirel.onlineradioapplication.model.NotificationPopup;
import hu.welvirel.onlineradioapplication.model.RadioStation;
import hu.welvirel.onlineradioapplication.model.StreamServer;
import hu.welvirel.onlineradioapplication.util.Callback2;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * The stations the app knows: the actual station and server, the list shown, the liked stations
 * (fav keys kept in preferences), the default radio, and the start counters. NetworkManager does
 * the fetching and caching; network work runs on a background thread and answers on the main one.
 */
@EBean(scope = EBean.Scope.Singleton)
public class RadioManager {

    public interface RadioSearchCallback {
        void radioStationSearchResult(RadioStation station);
    }

    private static final String LIKED_KEY = "liked_stations";
    private static final String DEFAULT_RADIO_KEY = "default_radio";
    private static final String STARTS_KEY = "starts";
    /**
     * A separate counter from STARTS_KEY; increaseStarts raises both together.
     */
    private static final String STARTS_CURRENT_APP_KEY = "starts_1446";

    @RootContext
    Context context;

    @Bean
    NetworkManager networkManager;

    private RadioStation actualStation;
    private StreamServer actualServer;
    private List<RadioStation> radioStationList = new ArrayList<>();
    /**
     * Bound to the main looper; onMain and the liked-list reload post results through it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private SharedPreferences prefs() {
        return context.getSharedPreferences("radio_manager", Context.MODE_PRIVATE);
    }

    public RadioStation getActualStation() {
        return actualStation;
    }

    /**
     * A different station drops the actual server, so the next play picks the station's default.
     */
    public void setActualStation(RadioStation station) {
        // Both nulls clear the server. The fav key comparison is reached only when both stations
        // are non-null, and a same-key station keeps its server.
        if (station == null || actualStation == null || !station.getFavKey().equals(actualStation.getFavKey())) {
            actualServer = null;
        }
        actualStation = station;
    }

    public StreamServer getActualServer() {
        return actualServer;
    }

    public void setDefaultServer(RadioStation station) {
        // A station with no servers leaves the actual server null.
        actualServer = station.getServers().isEmpty() ? null : station.getServers().get(0);
    }

    /**
     * Moves to the actual station's next server, after the last one back to the first.
     */
    public StreamServer setNextServerAndReturn() {
        List<StreamServer> servers = actualStation.getServers();
        // Expects an actual station with at least one server. With no actual server, indexOf gives
        // -1 and the result is server 0. With 3 servers and the actual one at index 2, (2 + 1) % 3
        // = 0 wraps back to the first.
        actualServer = servers.get((servers.indexOf(actualServer) + 1) % servers.size());
        return actualServer;
    }

    public RadioStation getDefaultRadio() {
        String json = prefs().getString(DEFAULT_RADIO_KEY, null);
        // Null when no default radio has been saved; otherwise the Gson JSON written by
        // setDefaultRadio is read back.
        return json == null ? null : new Gson().fromJson(json, RadioStation.class);
    }

    public void setDefaultRadio(RadioStation station) {
        prefs().edit().putString(DEFAULT_RADIO_KEY, new Gson().toJson(station)).apply();
    }

    /**
     * From the list shown, else from the cached list of the key's country.
     */
    public RadioStation getStationByFavKey(String favKey) {
        for (RadioStation station : radioStationList) {
            if (station.getFavKey().equals(favKey)) {
                return station;
            }
        }
        // Can return null; getLikedStations drops such keys.
        return networkManager.getRadioStationByFavKey(favKey);
    }

    public List<RadioStation> getRadioStationList() {
        return radioStationList;
    }

    public void setRadioStationList(List<RadioStation> radioStationList) {
        // A null list is stored as an empty list, so callers can iterate without a null check.
        this.radioStationList = radioStationList == null ? new ArrayList<>() : radioStationList;
    }

    private List<String> getLikedFavKeys() {
        // A missing key reads as "[]", an empty list; the null check covers stored JSON that
        // parses to null.
        List<String> keys = new Gson().fromJson(prefs().getString(LIKED_KEY, "[]"), new TypeToken<List<String>>() {
        }.getType());
        return keys == null ? new ArrayList<>() : keys;
    }

    public List<RadioStation> getLikedStations() {
        List<RadioStation> liked = new ArrayList<>();
        for (String key : getLikedFavKeys()) {
            RadioStation station = getStationByFavKey(key);
            if (station != null) {
                liked.add(station);
            }
        }
        return liked;
    }

    public boolean isLiked(RadioStation station) {
        return getLikedFavKeys().contains(station.getFavKey());
    }

    /**
     * Likes the station, or unlikes it when it was liked; answers the liked fav keys.
     */
    public List<String> likeActionStation(RadioStation station) {
        List<String> keys = getLikedFavKeys();
        // remove returns true only when the key was there, so the same call likes or unlikes. Only
        // the first copy of the key is removed.
        if (!keys.remove(station.getFavKey())) {
            keys.add(station.getFavKey());
        }
        prefs().edit().putString(LIKED_KEY, new Gson().toJson(keys)).apply();
        return keys;
    }

    public RadioStation getPrevNextStation(int nextPrev) {
        return getPrevNextStation(nextPrev, null);
    }

    /**
     * The station nextPrev steps from the actual one, round the liked list (LIKE) or the list
     * shown; the first one when the actual station is not in it, null when it is empty.
     */
    public RadioStation getPrevNextStation(int nextPrev, ListState listState) {
        List<RadioStation> list = listState == ListState.LIKE ? getLikedStations() : radioStationList;
        if (list.isEmpty()) {
            return null;
        }
        int index = -1;
        // No break, so with repeated fav keys the last match wins; a null actual station skips the
        // loop and gives the first station.
        for (int i = 0; actualStation != null && i < list.size(); i++) {
            if (list.get(i).getFavKey().equals(actualStation.getFavKey())) {
                index = i;
            }
        }
        if (index < 0) {
            return list.get(0);
        }
        // floorMod keeps negative steps in range. For example, index 0, nextPrev -1 and 5 stations
        // give floorMod(-1, 5) = 4, the last station.
        return list.get(Math.floorMod(index + nextPrev, list.size()));
    }

    /**
     * The first cached station whose name holds the query, ignoring case and accents.
     */
    public void searchRadioStation(String query, RadioSearchCallback callback) {
        String wanted = plain(query);
        networkManager.getAllStationsFromCache((stations, popups) -> {
            // The shown list is searched before the cached stations, so a match there wins; an
            // empty query matches the first station of all.
            List<RadioStation> all = new ArrayList<>(radioStationList);
            all.addAll(stations);
            for (RadioStation station : all) {
                if (plain(station.getR_name()).contains(wanted)) {
                    callback.radioStationSearchResult(station);
                    return;
                }
            }
            callback.radioStationSearchResult(null);
        });
    }

    private static String plain(String text) {
        // NFD splits accented letters into base letter plus mark, and \p{M} strips the marks. For
        // example, "Rádió " becomes "radio"; null becomes "".
        return Normalizer.normalize(text == null ? "" : text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    public void getOrderedRadioStationListCacheForAuto(Callback2<List<RadioStation>, List<NotificationPopup>> callback, Country country) {
        // A null country falls back to the locale "es_MX".
        networkManager.getRadioStationsLocaleFromCache(callback, country == null ? "es_MX" : country.getLocale());
    }

    public void getOrderedRadioStationListForAuto(Callback2<List<RadioStation>, List<NotificationPopup>> callback, Country country) {
        // The network fetch runs on a new thread, and onMain delivers its results on the main
        // thread.
        inBackground(() -> networkManager.getRadioStationsByLocale(onMain(callback), country, true));
    }

    public void getOrderedLikedRadioStationListCacheForAuto(Callback2<List<RadioStation>, List<NotificationPopup>> callback) {
        List<String> keys = getLikedFavKeys();
        // The keys are read before the cache call. The result follows the liked order, and a key
        // with no cached station is left out.
        networkManager.getAllFavStationsFromCache((stations, popups) -> {
            List<RadioStation> liked = new ArrayList<>();
            for (String key : keys) {
                for (RadioStation station : stations) {
                    if (station.getFavKey().equals(key)) {
                        liked.add(station);
                        break;
                    }
                }
            }
            callback.handle(liked, popups);
        }, likedLocales(keys));
    }

    public void getOrderedLikedRadioStationListForAuto(Callback2<List<RadioStation>, List<NotificationPopup>> callback) {
        // Loads the liked locales from the network, ignores the loaded result, then on the main
        // thread rebuilds the liked list from the now-updated cache.
        inBackground(() -> networkManager.LoadRadioStationsByLocalesFromNetwork(likedLocales(getLikedFavKeys()),
                loaded -> mainHandler.post(() -> getOrderedLikedRadioStationListCacheForAuto(callback))));
    }

    private List<String> likedLocales(List<String> keys) {
        // Keeps each locale once in first-seen order; two liked keys from the same locale give one
        // entry.
        LinkedHashSet<String> locales = new LinkedHashSet<>();
        for (String key : keys) {
            locales.add(LocalizedRadioStation.parseLocalizedStation(key).getLocale());
        }
        return new ArrayList<>(locales);
    }

    private void inBackground(Runnable work) {
        // Starts an unmanaged thread per call; nothing waits on or cancels it.
        new Thread(work).start();
    }

    private <A, B> Callback2<A, B> onMain(Callback2<A, B> callback) {
        // Wraps the callback so that, whatever thread calls it, handle runs on the main looper.
        return (first, second) -> mainHandler.post(() -> callback.handle(first, second));
    }

    /**
     * Counts an app start, in all and for this app version.
     */
    public void increaseStarts() {
        // Both counts are read and then written in one edit; starting from 0 and 0, one call
        // stores 1 and 1.
        prefs().edit().putInt(STARTS_KEY, getStarts() + 1).putInt(STARTS_CURRENT_APP_KEY, getStartsCurrentApp() + 1).apply();
    }

    public int getStarts() {
        return prefs().getInt(STARTS_KEY, 0);
    }

    public int getStartsCurrentApp() {
        return prefs().getInt(STARTS_CURRENT_APP_KEY, 0);
    }
}
