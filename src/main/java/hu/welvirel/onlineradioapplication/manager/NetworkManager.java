/*
 * Singleton network and cache layer for the radio app. It builds form-encoded OkHttp requests to a
 * station server, parses the JSON replies and passes results to Callback or Callback2 listeners on
 * the calling thread; two methods hop threads: loadDataFromNetwork through the @Background
 * annotation and sendLogToAdmin through its own Thread. Station lists are fetched per locale from
 * the selected country's host and written to hidden files in the app's files directory,
 * ".data<locale>" for the raw reply and ".data<locale>.cfg" for its app config. A fetch time per
 * locale goes into shared preferences, and the lists are read back from the files while fresh or
 * when a fetch fails. The same preferences hold the selected country, login token, favorite cache
 * and podcast position. The injected init must run before the other methods, since it creates the
 * preferences handle and sets BASE_URL and REFERER. Most failures end in a callback with null,
 * false or an empty collection rather than an exception.
 */
package hu.welvirel.onlineradioapplication.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import hu.welvirel.onlineradioapplication.model.AppConfig;
import hu.welvirel.onlineradioapplication.model.AuthBody;
import hu.welvirel.onlineradioapplication.model.Country;
import hu.welvirel.onlineradioapplication.model.DictionaryData;
import hu.welvirel.onlineradioapplication.model.LikedSongStation;
import hu.welvirel.onlineradioapplication.model.LikedSongsResponse;
import hu.welvirel.onlineradioapplication.model.LocalizedRadioStation;
import hu.welvirel.onlineradioapplication.model.LyricsResponse;
import hu.welvirel.onlineradioapplication.model.NotificationEventSyncResponse;
import hu.welvirel.onlineradioapplication.model.NotificationPopup;
import hu.welvirel.onlineradioapplication.model.PodcastDetails;
import hu.welvirel.onlineradioapplication.model.PodcastState;
import hu.welvirel.onlineradioapplication.model.RadioProgram;
import hu.welvirel.onlineradioapplication.model.RadioStation;
import hu.welvirel.onlineradioapplication.model.RadioStationResponse;
import hu.welvirel.onlineradioapplication.model.ShazamData;
import hu.welvirel.onlineradioapplication.model.ShazamResponse;
import hu.welvirel.onlineradioapplication.model.SongDetails;
import hu.welvirel.onlineradioapplication.model.StreamServer;
import hu.welvirel.onlineradioapplication.model.SubInfo;
import hu.welvirel.onlineradioapplication.model.UserResponse;
import hu.welvirel.onlineradioapplication.model.WebcamData;
import hu.welvirel.onlineradioapplication.service.MyLog;
import hu.welvirel.onlineradioapplication.util.Callback;
import hu.welvirel.onlineradioapplication.util.Callback2;
import hu.welvirel.onlineradioapplication.util.JSONParser;
import hu.welvirel.onlineradioapplication.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@EBean(scope = EBean.Scope.Singleton)
public class NetworkManager {

    /**
     * Language key picked out of each dictionary entry's per-language map by getLocalized and
     * getLocalizedString.
     */
    private static final String LANG = "es";
    /**
     * Endpoint suffixes. RADIO_STATIONS, RADIO_PODCAST, DICTIONARY, LYRICS, SHAZAM and EMAIL are
     * appended after the "/radio-api" segment, either through BASE_URL or through a literal.
     * RADIO_SONG, RADIO_PROGRAM, RADIO_SONG_LIST and WEBCAM go straight after a country host.
     */
    private final String RADIO_STATIONS = "/get-radios-v2";
    private final String RADIO_SONG = "/get-song";
    private final String RADIO_PROGRAM = "/get-radio-program-guide";
    private final String RADIO_PODCAST = "/get-podcasts";
    private final String RADIO_SONG_LIST = "/get-radio-list-songs";
    private final String DICTIONARY = "/get-dictionary";
    private final String LYRICS = "/my-lyrics";
    private final String SHAZAM = "/my-shazam";
    private final String WEBCAM = "/get-webcam";
    private final String EMAIL = "/send-email";
    private final String API_PATH = "/radio-api";
    /**
     * The user, vote and playlist paths below are appended to the fixed default host, not to the
     * selected country's host. USER_NOTIFICATION instead goes after the selected country's host.
     */
    private final String USER_AUTH = "/user/method/auth";
    private final String USER_SYNC = "/user/method/sync-app";

    private final String USER_SYNC_EXTRA = "/user/method/sync-app-extra";

    private final String USER_SETTING_SAVE = "/user/method/save-settings";

    private final String VOTE_LOVE = "/love-hate/vote";
    private final String USER_PLAYLIST = "/user/playlist";
    private final String USER_NOTIFICATION = "/notification";
    /**
     * Milliseconds for which a locale's saved station list counts as fresh: 60000 ms is one
     * minute. A list fetched 45 s ago is served from file; one fetched 60 s ago or more is fetched
     * again.
     */
    private final int cacheTimeGlobal = 60000;
    /**
     * Static values set in init. REFERER is the Referer header fallback whenever no country is
     * selected or a null referer is passed.
     */
    public static String REFERER;
    public static String BASE_PATH;
    /**
     * Preference keys for the JSON list of cached favorite stations and for the time cacheFavs
     * last wrote that list.
     */
    public static String FAV_CACHE_KEY = "fav_cache";
    public static String FAV_CACHE_TIME_KEY = "fav_cache_time";

    /**
     * Set in init to the default host plus "/radio-api". It serves the country-less station fetch,
     * the dictionary download and both email reports.
     */
    private String BASE_URL;
    /**
     * Filled by the annotation processor. setContext can replace it later, but sharedPreferences
     * stays the handle created from the injected context in init.
     */
    @RootContext
    Context context;

    public void setContext(Context c) {
        this.context = c;
    }

    public static NetworkManager getInstance() {
        if (instance == null) {
            instance = new NetworkManager();
        }
        return instance;
    }

    protected static NetworkManager instance;

    private SharedPreferences sharedPreferences;

    public NetworkManager() {

    }

    /**
     * Runs once after injection. It creates the preferences handle before anything reads it, then
     * fixes the URLs, and then starts the dictionary download. The callback is empty because the
     * result only lands in the ".dictionary" file, and getLocalized falls back to the key while
     * that file is missing.
     */
    @AfterInject
    protected void init() {
        Log.e("K", "K https://stations.example, es_MX");
        // One preferences file shared by the selected country, the login token, per-locale fetch
        // times, the favorite cache and the podcast state. MODE_MULTI_PROCESS asks Android to
        // reload it across processes.
        sharedPreferences = context.getSharedPreferences("radio.sheredprefs", Context.MODE_MULTI_PROCESS);
        BASE_URL = "https://stations.example/radio-api";
        REFERER = "https://stations.example";
        BASE_PATH = "https://stations.example".replace(".", "_").replace("https://", "");
        loadDataFromNetwork(new Callback<Boolean>() {
            @Override
            public void handle(Boolean param) {

            }
        });
    }

    /**
     * Stores the country as Gson JSON. Passing null puts a null string, which Android's editor
     * treats as removing the key, so getActualCountry falls back to searching the cached config.
     */
    public void setActualCountry(Country c) {
        sharedPreferences.edit().putString("ActCountry", c == null ? null : new Gson().toJson(c)).apply();
    }

    /**
     * Returns the stored country if one was saved. Otherwise it scans the cached app config's
     * country list for the entry whose URL equals the default host. It gives null when neither
     * exists, and callers read null as "use the default host and the es_MX cache".
     */
    public Country getActualCountry() {
        String country = sharedPreferences.getString("ActCountry", null);
        if (country == null) {
            if (getAppConfigFromCache().getCountries() != null) {
                for (Country c : getAppConfigFromCache().getCountries()) {
                    if (c.getUrl().equals("https://stations.example")) {
                        return c;
                    }
                }
            }
            return null;

        }
        return new Gson().fromJson(country, Country.class);

    }

    /**
     * Works only from cached files: the fav key is parsed into a locale, that locale's saved list
     * is loaded and searched linearly for an equal fav key. It gives null for an unparseable key
     * or no match, and never touches the network.
     */
    public RadioStation getRadioStationByFavKey(String favKey) {
        LocalizedRadioStation localizedRadioStation = LocalizedRadioStation.parseLocalizedStation(favKey);
        if (localizedRadioStation == null) {
            return null;
        }
        List<RadioStation> stations = getRadioStationListLocaleFromCache(localizedRadioStation.getLocale());

        for (RadioStation s : stations) {
            if (s.getFavKey().equals(favKey)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Linear scan of the cached config's countries. It gives null for a null locale, a missing
     * country list or no matching locale; the first match wins if locales repeat.
     */
    public Country getCountryByLocale(String locale) {
        if (locale != null) {
            List<Country> countries = getAppConfigFromCache().getCountries();

            if (countries != null) {

                for (Country c : countries) {
                    if (c.getLocale().equals(locale)) {
                        return c;
                    }

                }

            }
        }

        return null;
    }


    /**
     * Entry point without a force flag. With no selected country it takes the country-less live
     * fetch; otherwise it takes the locale path, which honours the one-minute freshness window.
     */
    public void getRadioStations(Callback2<List<RadioStation>, List<NotificationPopup>> callback) {
        Country actualCountry = getActualCountry();
        if (actualCountry == null) {
            getRadioStations(callback, false);
        } else {
            getRadioStationsByLocale(callback, actualCountry, false);
        }
    }

    /**
     * With a selected country this just delegates. Without one it always fetches live from
     * BASE_URL, with no freshness check, and stores the result under the es_MX file names and
     * timestamp key.
     */
    public void getRadioStations(Callback2<List<RadioStation>, List<NotificationPopup>> callback, Boolean forceLive) {
        Country actualCountry = getActualCountry();

        if (actualCountry != null) {
            getRadioStationsByLocale(callback, actualCountry, forceLive);
            return;
        }


        try {
            // The "time" field is formatted to the hour in the Budapest zone, so devices in
            // different zones send the same value within the same server hour.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH");
            sdf.setTimeZone(TimeZone.getTimeZone("Europe/Budapest"));
            Date d = new Date();
            // The URL carries the daily auth path segment built by getAppAuthURi after the
            // endpoint.
            String url = BASE_URL + RADIO_STATIONS + getAppAuthURi();
            FormBody.Builder builder = new FormBody.Builder().add("ver", "andr1446");
            builder.add("sec-key", Util.generateApiKey());
            builder.add("time", sdf.format(d));


            Request request = createRequestAuthHeaders(new Request.Builder())
                    .url(url)
                    .post(builder.build())
                    .build();
            // execute blocks the calling thread until the reply arrives or a 30 s client timeout
            // fires, so this must run off Android's main thread.
            String responseString = client.newCall(request).execute().body().string();
            RadioStationResponse response = new JSONParser().readValue(responseString, RadioStationResponse.class);
            // Only a non-empty station list replaces the cache. An empty list serves the cached
            // list instead and mails the raw reply for diagnosis.
            if (!response.getRadios().isEmpty()) {
                List<NotificationPopup> popups = new ArrayList<>();
                if (!response.getNotipopups().isEmpty()) {
                    popups = response.getNotipopups();
                }

                // The raw reply and its app config are saved as hidden files. These paths contain
                // "/.", so readFile later treats them as absolute. The timestamp written next is
                // what the locale path compares against cacheTimeGlobal.
                saveFile(responseString, context.getFilesDir().getAbsolutePath() + "/." + "data" + "es_MX");
                saveFile(new Gson().toJson(response.getAppconfig()), context.getFilesDir().getAbsolutePath() + "/." + "data" + "es_MX" + ".cfg");

                sharedPreferences.edit().putLong("es_MX", new Date().getTime()).apply();

                callback.handle(
                        response.getRadios(), popups
                );
            } else {
                getRadioStationsFromCache(callback);
                sendEmail("EmptyStationList : " + responseString);

            }
        } catch (Exception e) {

            // Any failure, whether network, parsing or a missing field, is reported in the
            // background and the listener still gets the cached list (or an empty list), so
            // callers always receive exactly one callback here.
            sendLogToAdmin(e);
            getRadioStationsFromCache(callback);


        }
    }

    /**
     * Live or cached station list for one country. A null country goes back to the country-less
     * path, which checks getActualCountry again.
     */
    public void getRadioStationsByLocale(Callback2<List<RadioStation>, List<NotificationPopup>> callback, Country actualCountry, Boolean forceLive) {


        if (actualCountry == null) {
            getRadioStations(callback, forceLive);
            return;
        }

        // 0 means "never fetched". If getLong throws, for instance because the key holds another
        // type, lastUpdate stays 0 and a live fetch follows.
        long lastUpdate = 0;
        try {
            lastUpdate = sharedPreferences.getLong(actualCountry.getLocale(), 0);
        } catch (Exception e) {
        }
        try {
            // Worked example: lastUpdate 1000000 and now 1030000 give a difference of 30000, which
            // is below 60000, so the cache is used. With now 1060000 the difference is 60000 and a
            // live fetch happens. abs also makes a timestamp in the future count by its distance.
            if (forceLive || !(lastUpdate > 0) || Math.abs(lastUpdate - new Date().getTime()) >= cacheTimeGlobal) {
                Log.d("LOCALELOAD", "LIVE DATA " + "Country: " + " " + actualCountry.getLocale());
            } else {
                getRadioStationsLocaleFromCache(callback, actualCountry.getLocale());
                Log.d("LOCALELOAD", " CACHE USED " + "Country: " + " " + actualCountry.getLocale());

                return;
            }


            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH");
            sdf.setTimeZone(TimeZone.getTimeZone("Europe/Budapest"));
            Date d = new Date();
            // Built from the country's own host, so each country's list comes from its own server.
            // The Referer header still comes from the selected country.
            String url = actualCountry.getUrl() + "/radio-api" + RADIO_STATIONS + getAppAuthURi();

            FormBody.Builder builder = new FormBody.Builder().add("ver", "andr1446");

            builder.add("sec-key", Util.generateApiKey());
            builder.add("time", sdf.format(d));


            Request request = createRequestAuthHeaders(new Request.Builder())
                    .url(url)
                    .post(builder.build())
                    .build();
            String responseString = client.newCall(request).execute().body().string();
            RadioStationResponse response = new JSONParser().readValue(responseString, RadioStationResponse.class);
            if (!response.getRadios().isEmpty()) {
                List<NotificationPopup> popups = new ArrayList<>();
                if (!response.getNotipopups().isEmpty()) {
                    popups = response.getNotipopups();
                }

                saveFile(responseString, context.getFilesDir().getAbsolutePath() + "/." + "data" + actualCountry.getLocale());
                saveFile(new Gson().toJson(response.getAppconfig()), context.getFilesDir().getAbsolutePath() + "/." + "data" + actualCountry.getLocale() + ".cfg");

                sharedPreferences.edit().putLong(actualCountry.getLocale(), new Date().getTime()).apply();

                callback.handle(
                        response.getRadios(), popups
                );
            } else {
                // Both fallbacks read the cache of the currently selected country (es_MX when none
                // is selected), which can differ from actualCountry if a caller passed another
                // country.
                getRadioStationsFromCache(callback);
                sendEmail("EmptyStationList : " + responseString);

            }
        } catch (Exception e) {

            sendLogToAdmin(e);
            getRadioStationsFromCache(callback);


        }
    }


    /**
     * Prefetch loop over several locales. Each locale that is not fresh is fetched and saved to
     * its files, and no station data goes to the callback. The callback gets true after the loop,
     * or false at the first exception, which also skips the remaining locales. A locale with no
     * cached country throws there as well.
     */
    public void LoadRadioStationsByLocalesFromNetwork(List<String> localeList, Callback<Boolean> callback) {
        SimpleDateFormat sdf;
        Date d;
        String url;
        long lastUpdate;
        try {
            for (String s : localeList) {
                Country actualCountry = getCountryByLocale(s);
                lastUpdate = sharedPreferences.getLong(actualCountry.getLocale(), 0);


                if (!(lastUpdate > 0) || Math.abs(lastUpdate - new Date().getTime()) >= cacheTimeGlobal) {
                    Log.d("LOCALELOAD", "LIVE DATA " + "Country: " + " " + actualCountry.getLocale());
                } else {
                    Log.d("LOCALELOAD", " CACHE USED " + "Country: " + " " + actualCountry.getLocale());

                    continue;
                }


                sdf = new SimpleDateFormat("yyyy-MM-dd_HH");
                sdf.setTimeZone(TimeZone.getTimeZone("Europe/Budapest"));
                d = new Date();
                url = actualCountry.getUrl() + "/radio-api" + RADIO_STATIONS + getAppAuthURi();
                FormBody.Builder builder = new FormBody.Builder().add("ver", "andr1446");

                builder.add("sec-key", Util.generateApiKey());
                builder.add("time", sdf.format(d));


                // This overload sets the Referer to the fetched country's own host rather than the
                // selected one.
                Request request = createRequestAuthHeaders(new Request.Builder(), actualCountry.getUrl())
                        .url(url)
                        .post(builder.build())
                        .build();

                String responseString = client.newCall(request).execute().body().string();
                RadioStationResponse response = new JSONParser().readValue(responseString, RadioStationResponse.class);

                // An empty list writes nothing and leaves the timestamp unchanged, so the next
                // call tries that locale again.
                if (!response.getRadios().isEmpty()) {
                    saveFile(responseString, context.getFilesDir().getAbsolutePath() + "/." + "data" + actualCountry.getLocale());
                    saveFile(new Gson().toJson(response.getAppconfig()), context.getFilesDir().getAbsolutePath() + "/." + "data" + actualCountry.getLocale() + ".cfg");

                    sharedPreferences.edit().putLong(actualCountry.getLocale(), new Date().getTime()).apply();

                }

            }
        } catch (Exception e) {
            callback.handle(false);
            return;
        }
        callback.handle(true);


    }

    /**
     * Reads the selected country's saved list, or es_MX when none is selected. The relative name
     * ".data<locale>" resolves in readFile to the same path saveFile wrote, for example files dir
     * + "/.dataes_MX". Popups are not restored from cache, so the second list is empty; a missing
     * file or a parse error gives an empty station list.
     */
    public void getRadioStationsFromCache(Callback2<List<RadioStation>, List<NotificationPopup>> callback) {
        Country actualCountry = getActualCountry();
        String responseString = readFile(actualCountry == null ? ".data" + "es_MX" : ".data" + actualCountry.getLocale());

        RadioStationResponse response = null;
        try {
            if (Util.NotNullOrEmpty(responseString)) {
                response = new JSONParser().readValue(responseString, RadioStationResponse.class);
            }

        } catch (Exception e) {
            sendLogToAdmin(e);
        }
        ArrayList<NotificationPopup> popups = new ArrayList<>();

        if (response != null) {
            callback.handle(
                    response.getRadios(), popups
            );
        } else {
            callback.handle(
                    Collections.emptyList(), popups
            );

        }
    }


    /**
     * True only when a cached config exists with a non-empty country list. The list is taken from
     * the es_MX config, as getAppConfigFromCache reads.
     */
    public boolean hasCountryList() {
        AppConfig appConfig = getAppConfigFromCache();
        if (appConfig == null) {
            return false;

        }
        return appConfig.getCountries() != null && !appConfig.getCountries().isEmpty();
    }

    /**
     * Same as getRadioStationsFromCache but for an explicit locale. It never reads the network or
     * checks freshness.
     */
    public void getRadioStationsLocaleFromCache(Callback2<List<RadioStation>, List<NotificationPopup>> callback, String locale) {

        String responseString = readFile(".data" + locale);

        RadioStationResponse response = null;
        try {
            if (Util.NotNullOrEmpty(responseString)) {
                response = new JSONParser().readValue(responseString, RadioStationResponse.class);
            }

        } catch (Exception e) {
            sendLogToAdmin(e);
        }
        ArrayList<NotificationPopup> popups = new ArrayList<>();

        if (response != null) {
            callback.handle(
                    response.getRadios(), popups
            );
        } else {
            callback.handle(
                    Collections.emptyList(), popups
            );

        }
    }

    /**
     * Synchronous variant that returns the cached list directly, or an empty immutable list when
     * the file is missing or unparseable.
     */
    public List<RadioStation> getRadioStationListLocaleFromCache(String locale) {

        String responseString = readFile(".data" + locale);

        RadioStationResponse response = null;
        try {
            if (Util.NotNullOrEmpty(responseString)) {
                response = new JSONParser().readValue(responseString, RadioStationResponse.class);
            }

        } catch (Exception e) {
            sendLogToAdmin(e);
        }

        if (response != null) {
            return response.getRadios();
        } else {
            return Collections.emptyList();

        }
    }


    /**
     * Merges the saved lists of every country in the cached config, in country-list order,
     * including their popups, which the single-locale reads drop. A locale without a file is
     * skipped. A locale whose file fails to parse is reported, and whatever its stations addAll
     * already appended stays. Duplicates are not removed.
     */
    public void getAllStationsFromCache(Callback2<List<RadioStation>, List<NotificationPopup>> callback) {


        List<Country> countries = getAppConfigFromCache().getCountries();
        if (countries == null) countries = new ArrayList<>();


        List<RadioStation> allStations = new ArrayList<>();
        List<NotificationPopup> popups = new ArrayList<>();

        for (Country c : countries) {
            String responseString = readFile(".data" + c.getLocale());


            RadioStationResponse response = null;
            try {
                if (Util.NotNullOrEmpty(responseString)) {
                    response = new JSONParser().readValue(responseString, RadioStationResponse.class);
                    allStations.addAll(response.getRadios());
                    popups.addAll(response.getNotipopups());
                }

            } catch (Exception e) {
                sendLogToAdmin(e);
            }

        }
        callback.handle(allStations, popups);


    }

    /**
     * Same merge as getAllStationsFromCache, but over the given locales rather than the config's
     * countries; the list entries are used as locale suffixes of ".data" file names.
     */
    public void getAllFavStationsFromCache(Callback2<List<RadioStation>, List<NotificationPopup>> callback, List<String> list) {

        List<RadioStation> favStations = new ArrayList<>();
        List<NotificationPopup> popups = new ArrayList<>();

        for (String s : list) {
            String responseString = readFile(".data" + s);


            RadioStationResponse response = null;
            try {
                if (Util.NotNullOrEmpty(responseString)) {
                    response = new JSONParser().readValue(responseString, RadioStationResponse.class);
                    if (response != null) {
                        favStations.addAll(response.getRadios());
                        popups.addAll(response.getNotipopups());
                    }
                }

            } catch (Exception e) {
                sendLogToAdmin(e);
            }

        }
        callback.handle(favStations, popups);


    }


    /**
     * The country list and other config always come from the es_MX files, whichever country is
     * selected. The separate .cfg file is tried first. Next comes the config inside the full
     * station reply, and a fresh empty AppConfig only when no reply could be parsed; otherwise the
     * reply's own config is returned as is.
     */
    public AppConfig getAppConfigFromCache() {
        AppConfig appConfig = readFromConfigFile("es_MX");
        if (appConfig != null) {
            return appConfig;
        }

        String responseString = readFile(".data" + "es_MX");

        RadioStationResponse response = null;
        try {
            if (Util.NotNullOrEmpty(responseString)) {
                response = new JSONParser().readValue(responseString, RadioStationResponse.class);
            }

        } catch (Exception e) {
            sendLogToAdmin(e);
        }
        appConfig = new AppConfig();

        if (response != null) {
            appConfig = response.getAppconfig();

        }
        return appConfig;
    }

    /**
     * Reads the .cfg file with Gson because saveFile wrote it from Gson JSON. It gives null when
     * the file is missing or empty; parse errors are reported and also give null.
     */
    public AppConfig readFromConfigFile(String locale) {
        String responseString = readFile(context.getFilesDir().getAbsolutePath() + "/." + "data" + locale + ".cfg");
        AppConfig appConfig = null;

        try {
            if (Util.NotNullOrEmpty(responseString)) {
                appConfig = new Gson().fromJson(responseString, AppConfig.class);
                Log.e("CONFIGLOAD", "SUCCESS");
            }

        } catch (Exception e) {
            sendLogToAdmin(e);
        }

        return appConfig;
    }

    /**
     * Static twin for callers without this bean, using the given context. Errors are only logged,
     * since sendLogToAdmin needs an instance.
     */
    public static AppConfig readFromConfigFile(String locale, Context c) {
        String responseString = readFile(c, c.getFilesDir().getAbsolutePath() + "/." + "data" + locale + ".cfg");
        AppConfig appConfig = null;

        try {
            if (Util.NotNullOrEmpty(responseString)) {
                appConfig = new Gson().fromJson(responseString, AppConfig.class);
                Log.e("CONFIGLOAD", "STATIC SUCCESS");
            }

        } catch (Exception e) {
            Log.e("AppConfig", e.getMessage());
        }

        return appConfig;
    }

    /**
     * Same lookup order as the es_MX version but for any locale: the .cfg file, then the full
     * reply's config, then an empty AppConfig.
     */
    public AppConfig getAppConfigFromCache(String locale) {
        AppConfig appConfig = readFromConfigFile(locale);
        if (appConfig != null) {
            return appConfig;
        }

        String responseString = readFile(".data" + locale);

        RadioStationResponse response = null;
        try {
            if (Util.NotNullOrEmpty(responseString)) {
                response = new JSONParser().readValue(responseString, RadioStationResponse.class);
            }

        } catch (Exception e) {
            sendLogToAdmin(e);
        }
        appConfig = new AppConfig();

        if (response != null) {
            appConfig = response.getAppconfig();

        }
        return appConfig;
    }

    /**
     * Static es_MX lookup using only the given context, with the same fallback order as the
     * instance method.
     */
    public static AppConfig getAppConfigFromCache(Context c) {
        AppConfig appConfig = readFromConfigFile("es_MX", c);
        if (appConfig != null) {
            return appConfig;
        }

        String responseString = readFile(c, ".data" + "es_MX");

        RadioStationResponse response = null;
        try {
            if (Util.NotNullOrEmpty(responseString)) {
                response = new JSONParser().readValue(responseString, RadioStationResponse.class);
            }

        } catch (Exception e) {
            Log.e("AppConfig", e.getMessage());
        }
        appConfig = new AppConfig();

        if (response != null) {
            appConfig = response.getAppconfig();

        }
        return appConfig;
    }


    /**
     * Current song list: no date and no request id.
     */
    public void songs(RadioStation station, StreamServer server, Callback<List<SongDetails>> callback) {
        songs(station, server, null, null, callback);
    }


    /**
     * A null station or server, a zero st_id or r_yvideo, or a non-numeric one that makes parseInt
     * throw, all give an empty list. Because of the short-circuit order, station is checked before
     * its fields are parsed.
     */
    public void songs(RadioStation station, StreamServer server, Date date, String reqId, Callback<List<SongDetails>> callback) {
        try {
            if (station == null || Integer.parseInt(station.getSt_id()) == 0 || Integer.parseInt(station.getR_yvideo()) == 0 || server == null) {
                callback.handle(Collections.emptyList());
                return;
            }
            MyLog.addMessage("GET SONGS!" + station.getFavKey());

            String hash = server.getRsu_hash();
            // The song host follows the station's own locale via getServerUrl, not the selected
            // country; the null check below covers a country whose URL is null.
            String countryUrl = getServerUrl(station.getLocale());
            String url = (countryUrl == null ? "https://stations.example" : countryUrl) + RADIO_SONG;
            if (date == null) {


                // An empty hash drops the last segment. With urlname "rock", hash "" gives
                // host/get-song/rock, and hash "x" gives host/get-song/rock/x.
                String songUrl = url + "/" + station.getR_urlname() + (hash.equals("") ? "" : "/" + hash);

                // Referer is the station's country host, or REFERER when that is null.
                Request request = createRequestAuthHeadersReferer(new Request.Builder(), countryUrl)
                        .url(songUrl)
                        .get()
                        .build();

                String responseString = client.newCall(request).execute().body().string();
                SongDetails[] songs = new JSONParser().readValue(responseString, SongDetails[].class);
                if (songs != null && songs.length > 0) {
                    callback.handle(new LinkedList<>(Arrays.asList(songs)));
                } else {
                    callback.handle(Collections.emptyList());
                }
            } else {
                // sdf only compares calendar days in the device zone. The shared simpleDateFormat
                // formats the posted date as yyyy-MM-dd.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                Date now = new Date();
                FormBody.Builder builder = new FormBody.Builder()
                        .add("rid", station.getRid())
                        .add("hash", hash)
                        .add("date", simpleDateFormat.format(date));
                // A date requires a non-null reqId; null makes equals throw and the call ends with
                // an empty list. A non-empty reqId posts rs_id to the bare song URL. An empty one
                // adds the station path only when the date is today, otherwise it posts rid, hash
                // and date to the bare URL.
                if (!reqId.equals("")) {
                    builder.add("rs_id", reqId);

                } else {
                    // Today's song list is served from the station-specific path
                    if (sdf.format(now).equals(sdf.format(date))) {
                        url = url + "/" + station.getR_urlname() + (hash.equals("") ? "" : "/" + hash);
                    }

                }

                Request request = createRequestAuthHeadersReferer(new Request.Builder(), countryUrl)
                        .url(url)
                        .post(builder.build())
                        .build();

                String responseString = client.newCall(request).execute().body().string();
                SongDetails[] songs = new JSONParser().readValue(responseString, SongDetails[].class);
                if (songs != null && songs.length > 0) {
                    callback.handle(new LinkedList<>(Arrays.asList(songs)));
                } else {
                    callback.handle(Collections.emptyList());
                }
            }


        } catch (Exception e) {
            // Any failure, including a non-array reply, ends with an empty list, so the listener
            // always gets exactly one call.
            Log.e("KL", "Not isset currentSong function!", e);
            callback.handle(Collections.emptyList());
        }
    }

    /**
     * Host for a locale. It falls back to the default host for a null locale or an unknown
     * country; otherwise it returns the country's URL unchanged, which may itself be null.
     */
    public String getServerUrl(String locale) {
        if (locale == null) {
            return "https://stations.example";
        }
        Country c = getCountryByLocale(locale);
        if (c == null) {
            return "https://stations.example";
        }
        return c.getUrl();
    }

    /**
     * Posts to the default host's playlist path with default headers. The page and ajax=2 are
     * always sent. A station adds rid and locale, and a date adds it as yyyy/MM/dd, unlike the
     * dashes used elsewhere. Any error gives null.
     */
    public void getLikedSongs(int page, Date date, LikedSongStation station, Callback<LikedSongsResponse> callback) {


        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");

            FormBody.Builder builder = new FormBody.Builder()
                    .add("actPage", String.valueOf(page))
                    .add("ajax", String.valueOf(2));


            if (station != null) {
                builder.add("rid", station.getRid());
                builder.add("locale", station.getRsv_locale());
            }
            if (date != null) {
                builder.add("date", sdf.format(date));
            }

            Request request = createDefaultRequestAuthHeaders(new Request.Builder())
                    .url("https://stations.example" + USER_PLAYLIST)
                    .post(builder.build())
                    .build();

            String responseString = client.newCall(request).execute().body().string();
            LikedSongsResponse response = new JSONParser().readValue(responseString, LikedSongsResponse.class);
            callback.handle(response);

        } catch (Exception e) {
            Log.e("KL", "Not isset currentSong function!", e);
            callback.handle(null);
        }
    }

    /**
     * Reports only the HTTP status: true for 2xx. The body is closed unread, and the status stays
     * readable after close.
     */
    public void deleteLikedSong(String id, Callback<Boolean> callback) {

        FormBody.Builder builder = new FormBody.Builder()
                .add("method", "rmsong")
                .add("id", id);

        Request request = createDefaultRequestAuthHeaders(new Request.Builder())
                .url("https://stations.example" + USER_PLAYLIST)
                .post(builder.build())
                .build();

        try {
            Response response = client.newCall(request).execute();
            response.close();
            callback.handle(response.isSuccessful());

        } catch (Exception e) {
            Log.e("RM", "RemoveSongError", e);
            callback.handle(false);
        }
    }

    /**
     * A station whose archiveOn is not 1 throws straight into the catch, so the listener gets an
     * empty list. The host follows the selected country, not the station's locale. On success the
     * same details are also stored on the station as a separate LinkedList.
     */
    public void getPodcasts(RadioStation station, Date date, String reqId, Callback<List<PodcastDetails>> callback) {

        try {
            if (station.getArchiveOn() != 1) {
                throw new Exception("Not isset currentSong function!");
            }


            String url = (getActualCountry() == null ? "https://stations.example" : getActualCountry().getUrl()) + "/radio-api" + RADIO_PODCAST;

            FormBody.Builder builder = new FormBody.Builder()
                    .add("rid", station.getRid());
            builder.add("sec-key", Util.generateApiKey());
            if (date != null) {
                // date is posted as yyyy-MM-dd and reqId as "to"; each is sent only when non-null.
                builder.add("date", simpleDateFormat.format(date));

            }
            if (reqId != null) {
                builder.add("to", reqId);
            }

            Request request = createRequestAuthHeaders(new Request.Builder())
                    .url(url)
                    .post(builder.build())
                    .build();

            String responseString = client.newCall(request).execute().body().string();
            PodcastDetails[] details = new JSONParser().readValue(responseString, PodcastDetails[].class);

            if (details != null && details.length > 0) {
                station.setPodcasts(new LinkedList<>(Arrays.asList(details)));

                callback.handle(new LinkedList<>(Arrays.asList(details)));
            } else {
                callback.handle(Collections.emptyList());
            }
        } catch (Exception e) {
            Log.e("K", "Podcast getter ERR: ", e);
            callback.handle(Collections.emptyList());
        }
    }

    /**
     * The URL is built before the try, so a null station throws to the caller instead of reaching
     * the callback. Request or parse errors give null.
     */
    public void getWebcam(RadioStation station, Callback<WebcamData> callback) {
        String url = (getActualCountry() == null ? "https://stations.example" : getActualCountry().getUrl()) + WEBCAM + "/" + station.getR_urlname();

        Request request = createRequestAuthHeaders(new Request.Builder())
                .url(url)
                .get()
                .build();

        try {
            Response response = client.newCall(request).execute();
            callback.handle(new JSONParser().readValue(response.body().string(), WebcamData.class));
        } catch (Exception e) {
            callback.handle(null);
        }
    }


    /**
     * A null reqId is sent as an empty rsid rather than skipped. Any request or parse error gives
     * null.
     */
    public void getLyrics(String reqId, Callback<LyricsResponse> callback) {
        String url = (getActualCountry() == null ? "https://stations.example" : getActualCountry().getUrl()) + "/radio-api" + LYRICS;

        FormBody.Builder builder = new FormBody.Builder()
                .add("sec-key", Util.generateApiKey())
                .add("rsid", reqId == null ? "" : reqId);
        Request request = createRequestAuthHeaders(new Request.Builder())
                .url(url)
                .post(builder.build())
                .build();
        try {
            String responseString = client.newCall(request).execute().body().string();
            callback.handle(new JSONParser().readValue(responseString, LyricsResponse.class));
        } catch (Exception e) {
            callback.handle(null);
        }


    }

    /**
     * Builder fields are read before the try, so station and streamServer must be non-null. Only a
     * reply with status 1 passes its data on; any other status or error gives null.
     */
    public void getShazam(RadioStation station, StreamServer streamServer, Callback<ShazamData> callback) {
        String url = (getActualCountry() == null ? "https://stations.example" : getActualCountry().getUrl()) + "/radio-api" + SHAZAM;

        FormBody.Builder builder = new FormBody.Builder()
                .add("sec-key", Util.generateApiKey())
                .add("rid", station.getRid())
                .add("rsu_id", streamServer.getRsu_id());
        Request request = createRequestAuthHeaders(new Request.Builder())
                .url(url)
                .post(builder.build())
                .build();
        try {
            Response response = client.newCall(request).execute();
            ShazamResponse shazamResponse = new JSONParser().readValue(response.body().string(), ShazamResponse.class);
            if (shazamResponse.getStatus() == 1) {
                callback.handle(shazamResponse.getData());
            } else {
                callback.handle(null);
            }
        } catch (Exception e) {
            callback.handle(null);
        }


    }


    /**
     * GET on the selected country's host. The reply is read as an untyped Map and passed on
     * unchecked as a map of maps. Empty bodies and empty maps give an empty map. Only IOException
     * is caught, so any other exception reaches the caller.
     */
    public void getNowPlaying(Callback<Map<String, Map<String, Object>>> callback) {
        String url = (getActualCountry() == null ? "https://stations.example" : getActualCountry().getUrl()) + RADIO_SONG_LIST;

        Request request = createRequestAuthHeaders(new Request.Builder())
                .url(url)
                .get()
                .build();

        try {
            String responseString = client.newCall(request).execute().body().string();
            if (responseString != null && !responseString.equals("")) {
                Map map = new JSONParser().readValue(responseString, Map.class);
                if (map != null && map.size() > 0) {
                    callback.handle(map);
                } else {
                    callback.handle(Collections.emptyMap());
                }
            } else {
                callback.handle(Collections.emptyMap());
            }

        } catch (IOException e) {
            callback.handle(Collections.emptyMap());
        }
    }

    /**
     * date must be non-null, since formatting it inside the try would otherwise throw and give an
     * empty list. type is fixed to "1". An empty body or empty array gives an empty list.
     */
    public void getPrograms(RadioStation radioStation, Date date, Callback<List<RadioProgram>> callback) {
        MyLog.addMessage("GET Programs!");
        try {
            String url = (getActualCountry() == null ? "https://stations.example" : getActualCountry().getUrl()) + RADIO_PROGRAM;
            FormBody builder = new FormBody.Builder()
                    .add("rid", radioStation.getRid())
                    .add("date", simpleDateFormat.format(date))
                    .add("type", "1")
                    .build();


            Request request = createRequestAuthHeaders(new Request.Builder())
                    .url(url)
                    .post(builder)
                    .build();

            String responseString = client.newCall(request).execute().body().string();
            if (responseString != null && !responseString.equals("")) {
                RadioProgram[] programs = new JSONParser().readValue(responseString, RadioProgram[].class);
                if (programs.length > 0) {
                    callback.handle(new LinkedList<>(Arrays.asList(programs)));
                } else {
                    callback.handle(Collections.emptyList());
                }
            } else {
                callback.handle(Collections.emptyList());
            }

        } catch (Exception e) {
            callback.handle(Collections.emptyList());
        }
    }


    /**
     * Common headers. The Referer follows the selected country, or REFERER when none is selected.
     * The cookie always carries s=1, plus mor-token once saveUser has stored a token.
     */
    private Request.Builder createRequestAuthHeaders(Request.Builder builder) {
        builder.addHeader("Referer", getActualCountry() == null ? REFERER : getActualCountry().getUrl());
        builder.addHeader("x-requested-with", "XMLHttpRequest");
        builder.addHeader("User-Agent", "okhttp/3.12.12 - hu.welvirel.radio.mx.welvirel.onlineradioapplication");

        if (getToken() != null) {
            builder.addHeader("Cookie", "s=1;mor-token=" + getToken());
        } else {
            builder.addHeader("Cookie", "s=1");
        }
        return builder;
    }

    /**
     * Same headers with an explicit referer; a null referer falls back to REFERER.
     */
    private Request.Builder createRequestAuthHeadersReferer(Request.Builder builder, String referer) {
        builder.addHeader("Referer", referer == null ? REFERER : referer);
        builder.addHeader("x-requested-with", "XMLHttpRequest");
        builder.addHeader("User-Agent", "okhttp/3.12.12 - hu.welvirel.radio.mx.welvirel.onlineradioapplication");

        if (getToken() != null) {
            builder.addHeader("Cookie", "s=1;mor-token=" + getToken());
        } else {
            builder.addHeader("Cookie", "s=1");
        }
        return builder;
    }

    /**
     * Same headers but the Referer is always REFERER. It is used for endpoints on the default
     * host.
     */
    private Request.Builder createDefaultRequestAuthHeaders(Request.Builder builder) {
        builder.addHeader("Referer", REFERER);
        builder.addHeader("x-requested-with", "XMLHttpRequest");
        builder.addHeader("User-Agent", "okhttp/3.12.12 - hu.welvirel.radio.mx.welvirel.onlineradioapplication");

        if (getToken() != null) {
            builder.addHeader("Cookie", "s=1;mor-token=" + getToken());
        } else {
            builder.addHeader("Cookie", "s=1");
        }
        return builder;
    }

    /**
     * Explicit referer with no null fallback; the prefetch loop passes each country's URL here.
     */
    private Request.Builder createRequestAuthHeaders(Request.Builder builder, String referer) {
        builder.addHeader("Referer", referer);
        builder.addHeader("x-requested-with", "XMLHttpRequest");
        builder.addHeader("User-Agent", "okhttp/3.12.12 - hu.welvirel.radio.mx.welvirel.onlineradioapplication");

        if (getToken() != null) {
            builder.addHeader("Cookie", "s=1;mor-token=" + getToken());
        } else {
            builder.addHeader("Cookie", "s=1");
        }
        return builder;
    }


    /**
     * Fire-and-forget report through an empty callback.
     */
    public void sendEmail(String msg) {
        sendEmail(msg, new Callback<Boolean>() {
            @Override
            public void handle(Boolean param) {

            }
        });
    }

    /**
     * Posts the message to the email endpoint under BASE_URL. The callback gets null whether the
     * post succeeded or failed, so it only signals completion.
     */
    public void sendEmail(String msg, Callback<Boolean> callback) {
        String url = BASE_URL + EMAIL;


        FormBody.Builder builder = new FormBody.Builder()
                .add("subject", "app subject: Andorid|es_MX|spec|1446")
                .add("sec-key", Util.generateApiKey())
                .add("ver", "andr1446")
                .add("msg", msg);



        Request request = createDefaultRequestAuthHeaders(new Request.Builder())
                .url(url)
                .post(builder.build())
                .build();
        try {
            Response response = client.newCall(request).execute();
            response.close();
            callback.handle(null);
            Log.e("E", "EMAIL: " + response);

        } catch (Exception e) {
            Log.e("VERSION", "error", e);
            callback.handle(null);

        }
    }

    /**
     * Login or registration on the default host. The form is built inside a try because OkHttp's
     * FormBody.Builder.add throws on a null value. A null email, name, provider, source or uuid
     * therefore ends the call after logging, without invoking the callback. Token and secret
     * default to empty strings.
     */
    public void authenticate(AuthBody authBody, Callback<UserResponse> callback) {
        String url = "https://stations.example" + USER_AUTH;

        FormBody.Builder builder;
        try {
            builder = new FormBody.Builder()
                    .add("info[email]", authBody.getEmail())
                    .add("info[extList]", "1")
                    .add("info[first_name]", authBody.getFirst_name())
                    .add("info[last_name]", authBody.getLast_name())
                    .add("info[provider]", authBody.getProvider())
                    .add("info[source]", authBody.getSource())
                    .add("info[token]", authBody.getToken() != null ? authBody.getToken() : "")
                    .add("info[oauthTokenSecret]", authBody.getOauthTokenSecret() != null ? authBody.getOauthTokenSecret() : "")
                    .add("info[uuid]", authBody.getUuid())
                    .add("info[subcription]", new Gson().toJson(authBody.getSubInfo()))
                    .add("info[fav]", new Gson().toJson(authBody.getFav()))
                    .add("info[fav-on]", (authBody.isFavSelected() ? "1" : "0"))
                    .add("info[order]", String.valueOf(authBody.getOrder()))
                    .add("info[squality-on]", authBody.isSquality_on() ? "1" : "0")
                    .add("extList", "1")
                    .add("ver", "andr1446");
        } catch (Exception e) {
            MyLog.addMessage("authenticate ERR", e);
            return;
        }


        Log.d("fav list : ", new Gson().toJson(authBody.getFav()));


        Request request = createDefaultRequestAuthHeaders(new Request.Builder())
                .url(url)
                .post(builder.build())
                .build();
        try {
            String responseString = client.newCall(request).execute().body().string();
            Log.d("LoginResponse", responseString);
            // An empty body gives null, and a non-JSON body makes Gson throw, which also ends in
            // null.
            if (responseString != null && !responseString.equals("")) {
                callback.handle(new Gson().fromJson(responseString, UserResponse.class));
            } else {
                callback.handle(null);
            }
        } catch (Exception e) {
            callback.handle(null);
        }
    }

    /**
     * The callback may be null. It gets true whenever the request completes, whatever the HTTP
     * status, and false only on IOException. The form fields are read before the try, so a null
     * station or song name throws to the caller.
     */
    public void voteSong(RadioStation station, boolean vote, String songName, Callback<Boolean> callback) {
        FormBody.Builder builder = new FormBody.Builder()
                .add("rid", station.getRid())
                .add("rsv_locale", station.getLocale())
                .add("vote", vote ? "1" : "0")
                .add("name", songName)
                .add("sec-key", Util.generateApiKey());

        Request request = createDefaultRequestAuthHeaders(new Request.Builder())
                .url("https://stations.example" + VOTE_LOVE)
                .post(builder.build())
                .build();
        try {

            client.newCall(request).execute().close();

            if (callback != null) {
                callback.handle(true);
            }


        } catch (IOException e) {
            if (callback != null) {
                callback.handle(false);
            }
            e.printStackTrace();
        }

    }


    /**
     * Does nothing without a stored token, and in that case does not call the callback. With a
     * null callback the request is still sent and only the reply is dropped.
     */
    public void syncSettings(String uuid, SubInfo subInfo, Callback<UserResponse> callback) {

        if (getToken() == null) {
            return;
        }
        FormBody.Builder builder = new FormBody.Builder()
                .add("info[uuid]", uuid)
                .add("info[subcription]", new Gson().toJson(subInfo))
                .add("info[source]", "a")
                .add("info[extList]", "1")
                .add("extList", "1");

        Request request = createDefaultRequestAuthHeaders(new Request.Builder())
                .url("https://stations.example" + USER_SYNC)
                .post(builder.build())
                .build();

        try {

            String responseString = client.newCall(request).execute().body().string();
            Log.d("SettingsResponse", responseString);
            if (callback == null) {
                return;
            }
            if (!responseString.equals("")) {
                callback.handle(new Gson().fromJson(responseString, UserResponse.class));
            } else {
                callback.handle(null);
            }


        } catch (Exception e) {
            if (callback != null) {
                callback.handle(null);
            }

        }
    }

    /**
     * Variant that also sends a station rid to the extra sync path. It sends even without a token
     * and has no callback; failures are only reported through sendLogToAdmin.
     */
    public void syncSettings(String uuid, SubInfo subInfo, String rid) {

        FormBody.Builder builder = new FormBody.Builder()
                .add("info[uuid]", uuid)
                .add("info[subcription]", new Gson().toJson(subInfo))
                .add("info[source]", "a")
                .add("info[rid]", rid)
                .add("info[extList]", "1")
                .add("extList", "1");

        Request request = createDefaultRequestAuthHeaders(new Request.Builder())
                .url("https://stations.example" + USER_SYNC_EXTRA)
                .post(builder.build())
                .build();

        try {

            String responseString = client.newCall(request).execute().body().string();
            Log.d("SettingsResponse", responseString);
            if (!responseString.equals("")) {
                UserResponse response = new Gson().fromJson(responseString, UserResponse.class);

            }


        } catch (Exception e) {
            sendLogToAdmin(e);


        }
    }

    /**
     * Each map entry becomes one form field, in the map's iteration order. Without a token it
     * returns without calling back. The callback gets true whenever the request completes,
     * regardless of status.
     */
    public void saveSetting(Map<String, String> shEditItems, Callback<Boolean> callback) {
        if (getToken() == null) {
            return;
        }
        FormBody.Builder builder = new FormBody.Builder();

        for (String s : shEditItems.keySet()) {
            builder.add(s, shEditItems.get(s));
        }
        FormBody formBody = builder.build();

        Request request = createDefaultRequestAuthHeaders(new Request.Builder())
                .url("https://stations.example" + USER_SETTING_SAVE)
                .post(formBody)
                .build();
        try {
            client.newCall(request).execute().close();
            if (callback != null) {
                callback.handle(true);
            }
        } catch (IOException e) {
            if (callback != null) {
                callback.handle(false);
            }
            e.printStackTrace();
        }


    }


    /**
     * TLS handshake failures are not reported, since the report would go over the same connection
     * that just failed.
     */
    public void sendLogToAdmin(Exception lastException) {
        if (lastException instanceof SSLHandshakeException) {
            return;
        }

        sendLogToAdmin(lastException, "");
    }

    /**
     * Runs on a new thread so it can be called from the main thread. The body is a subject line,
     * the extra message and the exception's stack trace, when one is given. Failures of the report
     * itself are only logged.
     */
    public void sendLogToAdmin(Exception lastException, String msg) {

        (new Thread(new Runnable() {
            public void run() {

                try {


                    String url = BASE_URL + EMAIL;
                    String message = "app subject: Andorid|es_MX|spec|1446" + "\r\n" +
                            "extraMsg ->" +
                            msg + "\r\n";
                    if (lastException != null) {
                        StringWriter errors = new StringWriter();
                        lastException.printStackTrace(new PrintWriter(errors));
                        message = message + errors.toString();
                    }
                    Log.e("K", "NM MANAGER: " + message);

                    FormBody builder = new FormBody.Builder()
                            .add("subject", "APP ERR")
                            .add("sec-key", Util.generateApiKey())
                            .add("isDebug", String.valueOf(false))
                            .add("ver", "andr1446")
                            .add("msg", message)
                            .build();


                    Request request = createDefaultRequestAuthHeaders(new Request.Builder())
                            .url(url)
                            .post(builder)
                            .build();
                    try {

                        Log.e("K", "sendLogToAdmin Response - " + client.newCall(request).execute().body().string());

                    } catch (Exception e) {
                        Log.e("VERSION", "error" + e.toString());
                    }


                } catch (Exception e) {
                    Log.e("sendLogToAdmin ERR", e.toString());
                }
            }
        })).start();

    }

    @Background
    public void loadDataFromNetwork(Callback<Boolean> callback) {
        String url = BASE_URL + DICTIONARY + getAppAuthURi();

        FormBody builder = new FormBody.Builder()
                .add("sec-key", Util.generateApiKey())
                .build();

        Request request = new Request.Builder()
                .url(url)
                .post(builder)
                .build();
        try {
            Response response = client.newCall(request).execute();

            saveFile(response.body().string(), context.getFilesDir().getAbsolutePath() + "/" + ".dictionary");
            callback.handle(null);
        } catch (Exception e) {
            Log.d("VERSION", "error", e);
            callback.handle(null);

        }

    }

    /**
     * Locale of the last expanded country; es_MX until saveLastExpandedCountry stores one.
     */
    public String getLastExpandedCountry() {
        return sharedPreferences.getString("lastExpanded", "es_MX");
    }

    public void saveLastExpandedCountry(String locale) {
        sharedPreferences.edit().putString("lastExpanded", locale).apply();
    }

    public String getLocalized(String key) {
        return getLocalized(key, null);
    }

    /**
     * Reads and parses the dictionary file on every call, then looks up the key and the LANG
     * entry. Each params key is replaced literally, in map order: "Hi NAME" with {"NAME": "Ann"}
     * becomes "Hi Ann". A missing file, key or language returns the key itself.
     */
    public String getLocalized(String key, Map<String, String> params) {

        try {
            String data = readFile(".dictionary");

            DictionaryData dictionaryData = new JSONParser().readValue(data, DictionaryData.class);
            Map stringStringMap = dictionaryData.getDictionary().get(key);
            String value = stringStringMap.get(LANG).toString();
            if (params != null) {
                for (String k : params.keySet()) {
                    value = value.replace(k, params.get(k));
                }

            }

            return value;
        } catch (Exception e) {


        }
        return key;

    }


    /**
     * A path containing "/." is used as given, so full paths to hidden files pass through. Any
     * other path is taken relative to the files dir: ".dictionary" contains no "/." and becomes
     * files dir + "/.dictionary". A missing file gives "". Every line gets '\n' appended, so
     * content ends with a newline; on a read error whatever was read so far is returned.
     */
    public String readFile(String filePath) {
        StringBuilder strContent = new StringBuilder("");
        try {
            String fPath;
            // Paths already containing a hidden file are absolute, others are relative to the files dir
            if (filePath.indexOf("/.") > -1) {
                fPath = filePath;

            } else {
                fPath = context.getFilesDir().getAbsolutePath() + "/" + filePath;
            }
            File file = new File(fPath);

            if (!file.exists()) {
                return "";
            }

            FileReader fileReader = new FileReader(file);
            BufferedReader br = new BufferedReader(fileReader);
            String line;
            while ((line = br.readLine()) != null) {
                strContent.append(line);
                strContent.append('\n');
            }
            br.close();
        } catch (Exception e) {
            Log.e("K", "READ FILE FAIL! (" + filePath + "), C: " + context + ", " + e.toString());
        }

        return strContent.toString();
    }

    /**
     * Static twin with the same path rule and output, using the given context for the files dir.
     */
    public static String readFile(Context context, String filePath) {
        StringBuilder strContent = new StringBuilder("");
        try {
            String fPath;
            if (filePath.indexOf("/.") > -1) {
                fPath = filePath;


            } else {
                fPath = context.getFilesDir().getAbsolutePath() + "/" + filePath;
            }
            File file = new File(fPath);

            if (!file.exists()) {

                return "";
            }

            FileReader fileReader = new FileReader(file);
            BufferedReader br = new BufferedReader(fileReader);
            String line;
            while ((line = br.readLine()) != null) {
                strContent.append(line);
                strContent.append('\n');
            }
            br.close();
        } catch (Exception e) {
            Log.e("K", "READ FILE FAIL! (" + filePath + "), C: " + context + ", " + e.toString());
        }

        return strContent.toString();
    }


    /**
     * Overwrites the whole file. fileName must be a full path, because FileWriter resolves
     * relative names against the process working directory, not the files dir. IOException is only
     * printed, so callers cannot tell a failed write.
     */
    public void saveFile(String string, String fileName) {
        try {
            FileWriter file = new FileWriter(fileName);
            file.write(string);
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plain GET with no custom headers. The body is closed unread and only the response headers
     * are passed on; they stay readable after close. Errors give null.
     */
    public void getMediaMetaDataHeader(String url, Callback<Headers> callback) {
        final Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        try {

            final Response response = client.newCall(request).execute();
            response.close();
            callback.handle(response.headers());

        } catch (Exception e) {
            Log.e("k", "ERR: ", e);
            callback.handle(null);
        }
    }

    /**
     * One client shared by all requests, with 30 s connect, write and read timeouts.
     */
    private OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();
    String pattern = "yyyy-MM-dd";

    /**
     * Formats posted dates as yyyy-MM-dd in the device zone for songs, podcasts and programs.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
    Map<String, Map> getSongsCache = new HashMap<>();

    public String getIpAddress() {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String ipAddress = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
        return ipAddress;
    }

    /**
     * Lowercase hex SHA-512 of the string's bytes in the platform charset, 128 characters long.
     * Adding 0x100 and dropping the first digit pads each byte to two digits: 0x0a gives 266,
     * "10a", then "0a"; 0xff gives 511, "1ff", then "ff". It returns null if SHA-512 is
     * unavailable.
     */
    public static String generateSha512(String input) {
        String hashtext = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");

            byte[] messageDigest = md.digest(input.getBytes());

            hashtext = "";
            for (int i = 0; i < messageDigest.length; i++) {
                hashtext += Integer
                        .toString((messageDigest[i] & 0xff)
                                + 0x100, 16)
                        .substring(1);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }

        return hashtext;
    }

    // Daily auth path segment, hashed from the date in Budapest time
    public static String getAppAuthURi() {

        // The hash input is "*", the date and a fixed suffix, so the result has the shape
        // "/app-auth/andr1446/" plus 128 hex chars. It changes at Budapest midnight, independent
        // of the device zone.
        Date d = new Date();
        MyLog.addMessage(" TIME " + d.toString());

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd");
        sdf.setTimeZone(TimeZone.getTimeZone("Europe/Budapest"));
        return "/app-auth/" + "andr1446" + "/" + generateSha512("*" + sdf.format(d) + "APP_AUTH_SALT");
    }

    /**
     * Lowercase hex MD5, 32 characters long. The loop left-pads single-digit bytes, so 0x05 gives
     * "5" and then "05". It returns "" if MD5 is unavailable.
     */
    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Stores the user JSON and builds the token: SHA-512 of a fixed prefix, email, "-" and last
     * login, then "a", the user id, "c" and the password's MD5. A user with id 42 gives 128 hex
     * chars, "a42c", then 32 hex chars. A stored token enables the cookie, syncSettings and
     * saveSetting. Failures are reported with the body's JSON.
     */
    public void saveUser(UserResponse body, String pass) {

        try {
            sharedPreferences.edit().putString(USER_KEY, new Gson().toJson(body)).apply();
            String authCode = generateSha512("TOKEN_SALT" + body.getUser().getU_email() + "-" + body.getUser().getU_last_login());

            sharedPreferences.edit().putString("TOKEN", authCode + "a" + body.getUser().getU_id() + "c" + md5(pass)).apply();
        } catch (Exception e) {

            sendLogToAdmin(e, e.getMessage() + new Gson().toJson(body));
        }
    }

    /**
     * Null until saveUser has stored a token; the header builders and several sync methods branch
     * on that.
     */
    private String getToken() {
        return sharedPreferences.getString("TOKEN", null);
    }


    public static String USER_KEY = "userData";

    public static String PODCAST_STATE_KEY = "podcastState";

    /**
     * A zero time is ignored, so a zero position never overwrites the saved state. Otherwise only
     * the latest podcast id and time are kept as JSON.
     */
    public void saveLastPodcastState(String podCastId, long time) {
        PodcastState state = new PodcastState(podCastId, time);
        if (time == 0) {
            return;
        }
        sharedPreferences.edit().putString(PODCAST_STATE_KEY, new Gson().toJson(state)).apply();
        Log.d("PodState", "Saved: " + podCastId + " time: " + time);
    }

    /**
     * Null when nothing has been saved; otherwise the stored id and time parsed back from JSON.
     */
    public PodcastState getLastPodCastState() {
        String state = sharedPreferences.getString(PODCAST_STATE_KEY, null);
        if (state != null) {
            PodcastState podState = new Gson().fromJson(state, PodcastState.class);
            Log.d("PodState", "Loaded :" + podState.getPodcastId() + " time: " + podState.getPodcastTime());

            return podState;
        }
        return null;
    }

    /**
     * Static lookup with the given context: the key's LANG text without placeholder replacement,
     * or the key itself on any failure.
     */
    public static String getLocalizedString(Context c, String key) {
        try {
            String data = readFile(c, ".dictionary");

            DictionaryData dictionaryData = new JSONParser().readValue(data, DictionaryData.class);
            Map stringStringMap = dictionaryData.getDictionary().get(key);
            String value = stringStringMap.get(LANG).toString();

            return value;
        } catch (Exception e) {


        }
        return key;
    }


    /**
     * Null both when nothing was cached and when the stored JSON cannot be parsed, so callers
     * cannot tell the two apart.
     */
    public List<RadioStation> getCachedFavs() {
        Gson gson = new Gson();
        String cachedSt = sharedPreferences.getString(FAV_CACHE_KEY, null);
        if (cachedSt == null) {
            return null;
        }
        List<RadioStation> stations = null;
        try {
            stations = gson.fromJson(cachedSt, new TypeToken<List<RadioStation>>() {
            }.getType());
        } catch (Exception e) {

        }
        return stations;
    }

    /**
     * Toggles one favorite by fav key. Matching entries are dropped, and the station is added only
     * if nothing was dropped: [A, B] toggled with B gives [A], and with C gives [A, C].
     * FAV_CACHE_TIME_KEY is not updated here.
     */
    public void addOrRemoverFavFromCache(RadioStation fav) {
        List<RadioStation> stations = getCachedFavs();
        boolean isRemoved = false;
        List<RadioStation> newList = new ArrayList<>();
        if (stations != null) {
            for (RadioStation s : stations) {
                if (s.getFavKey().equals(fav.getFavKey())) {
                    isRemoved = true;
                    continue;
                }
                newList.add(s);
            }
        }
        if (!isRemoved) {
            newList.add(fav);
        }


        sharedPreferences.edit().putString(FAV_CACHE_KEY, new Gson().toJson(newList)).apply();


    }

    /**
     * Stores the fetch time and the list JSON through two separate editor commits, time first.
     */
    public void cacheFavs(List<RadioStation> list) {
        sharedPreferences.edit().putLong(FAV_CACHE_TIME_KEY, new Date().getTime()).apply();
        sharedPreferences.edit().putString(FAV_CACHE_KEY, new Gson().toJson(list)).apply();
    }

    public void saveNewFile(String string, String fileName) {



    }



    /**
     * Adds (/set) or removes (/del) a schedule reminder for the push id on the selected country's
     * host; ptype is fixed to "2". The reply is tagged with the selected locale, or es_MX. The
     * callback may be null. Only IOException is caught, so a Gson parse error reaches the caller.
     */
    public void SubscribeScheduleNotification(String streamId, String pushToken, String name, String time, boolean selected, Callback<NotificationEventSyncResponse> callback) {
        String url = (getActualCountry() == null ? "https://stations.example" : getActualCountry().getUrl()) + USER_NOTIFICATION + (selected ? "/set" : "/del");

        FormBody.Builder builder = new FormBody.Builder();

        builder.add("pid", pushToken);
        builder.add("ptype", "2");
        builder.add("type", "schedule");
        builder.add("id", streamId);
        builder.add("name", name);
        builder.add("time", time);

        FormBody fB = builder.build();
        Request request = createRequestAuthHeaders(new Request.Builder())
                .url(url)
                .post(fB)
                .build();
        try {
            Response response = client.newCall(request).execute();
            NotificationEventSyncResponse syncResponse = new Gson().fromJson(response.body().string(), NotificationEventSyncResponse.class);
            if (syncResponse != null) {
                syncResponse.setLocale((getActualCountry() == null ? "es_MX" : getActualCountry().getLocale()));

            }
            if (callback != null) {
                callback.handle(syncResponse);
            }
        } catch (IOException e) {
            if (callback != null) {
                callback.handle(null);
            }
            e.printStackTrace();
        }
    }

    /**
     * Same set/del flow with type "archive" and no name or time fields.
     */
    public void SubscribeArchiveNotification(String streamId, String pushToken, boolean selected, Callback<NotificationEventSyncResponse> callback) {
        String url = (getActualCountry() == null ? "https://stations.example" : getActualCountry().getUrl()) + USER_NOTIFICATION + (selected ? "/set" : "/del");

        FormBody.Builder builder = new FormBody.Builder();

        builder.add("pid", pushToken);
        builder.add("ptype", "2");
        builder.add("type", "archive");
        builder.add("id", streamId);

        FormBody fB = builder.build();
        Request request = createRequestAuthHeaders(new Request.Builder())
                .url(url)
                .post(fB)
                .build();
        try {
            Response response = client.newCall(request).execute();
            NotificationEventSyncResponse syncResponse = new Gson().fromJson(response.body().string(), NotificationEventSyncResponse.class);
            if (syncResponse != null) {
                syncResponse.setLocale((getActualCountry() == null ? "es_MX" : getActualCountry().getLocale()));

            }
            if (callback != null) {
                callback.handle(syncResponse);
            }
        } catch (IOException e) {
            if (callback != null) {
                callback.handle(null);
            }
            e.printStackTrace();
        }
    }

    /**
     * Same set/del flow with type "strmerr".
     */
    public void SubscribeStreamErrorNotification(String streamId, String pushToken, boolean selected, Callback<NotificationEventSyncResponse> callback) {
        String url = (getActualCountry() == null ? "https://stations.example" : getActualCountry().getUrl()) + USER_NOTIFICATION + (selected ? "/set" : "/del");

        FormBody.Builder builder = new FormBody.Builder();

        builder.add("pid", pushToken);
        builder.add("ptype", "2");
        builder.add("type", "strmerr");
        builder.add("id", streamId);

        FormBody fB = builder.build();
        Request request = createRequestAuthHeaders(new Request.Builder())
                .url(url)
                .post(fB)
                .build();
        try {
            Response response = client.newCall(request).execute();
            NotificationEventSyncResponse syncResponse = new Gson().fromJson(response.body().string(), NotificationEventSyncResponse.class);
            if (syncResponse != null) {
                syncResponse.setLocale((getActualCountry() == null ? "es_MX" : getActualCountry().getLocale()));

            }
            if (callback != null) {
                callback.handle(syncResponse);
            }
        } catch (IOException e) {
            if (callback != null) {
                callback.handle(null);
            }
            e.printStackTrace();
        }
    }


    /**
     * Same set/del flow with type "radio".
     */
    public void subscribeRadioNotification(String streamId, String pushToken, boolean selected, Callback<NotificationEventSyncResponse> callback) {
        String url = (getActualCountry() == null ? "https://stations.example" : getActualCountry().getUrl()) + USER_NOTIFICATION + (selected ? "/set" : "/del");

        FormBody.Builder builder = new FormBody.Builder();

        builder.add("pid", pushToken);
        builder.add("ptype", "2");
        builder.add("type", "radio");
        builder.add("id", streamId);

        FormBody fB = builder.build();
        Request request = createRequestAuthHeaders(new Request.Builder())
                .url(url)
                .post(fB)
                .build();
        try {
            Response response = client.newCall(request).execute();
            NotificationEventSyncResponse syncResponse = new Gson().fromJson(response.body().string(), NotificationEventSyncResponse.class);
            if (syncResponse != null) {
                syncResponse.setLocale((getActualCountry() == null ? "es_MX" : getActualCountry().getLocale()));

            }
            if (callback != null) {
                callback.handle(syncResponse);
            }
        } catch (IOException e) {
            if (callback != null) {
                callback.handle(null);
            }
            e.printStackTrace();
        }
    }


    /**
     * Asks the selected country's server to swap the old push id for the new one. The reply is
     * tagged with the selected locale, and the same callback and exception rules as the subscribe
     * methods apply.
     */
    public void renewNotificationToken(String oldPid, String pid, Callback<NotificationEventSyncResponse> callback) {
        String url = (getActualCountry() == null ? "https://stations.example" : getActualCountry().getUrl()) + USER_NOTIFICATION + "/renew";

        FormBody.Builder builder = new FormBody.Builder()
                .add("pid", pid)
                .add("pid_old", oldPid);

        FormBody fB = builder.build();
        Request request = createRequestAuthHeaders(new Request.Builder())
                .url(url)
                .post(fB)
                .build();
        try {
            Response response = client.newCall(request).execute();
            NotificationEventSyncResponse syncResponse = new Gson().fromJson(response.body().string(), NotificationEventSyncResponse.class);
            if (syncResponse != null) {
                syncResponse.setLocale((getActualCountry() == null ? "es_MX" : getActualCountry().getLocale()));

            }
            if (callback != null) {
                callback.handle(syncResponse);
            }
        } catch (IOException e) {
            if (callback != null) {
                callback.handle(null);
            }
            e.printStackTrace();
        }
    }

    /**
     * A null push token calls back null at once without a request, so the callback must be
     * non-null in that case. The later null checks cover only the request path.
     */
    public void checkNotificationToken(String pushToken, Callback<NotificationEventSyncResponse> callback) {
        if (pushToken == null) {
            callback.handle(null);
            return;
        }
        String url = (getActualCountry() == null ? "https://stations.example" : getActualCountry().getUrl()) + USER_NOTIFICATION + "/check";


        FormBody.Builder builder = new FormBody.Builder()
                .add("pid", pushToken);

        FormBody fB = builder.build();
        Request request = createRequestAuthHeaders(new Request.Builder())
                .url(url)
                .post(fB)
                .build();
        try {
            Response response = client.newCall(request).execute();
            NotificationEventSyncResponse syncResponse = new Gson().fromJson(response.body().string(), NotificationEventSyncResponse.class);
            if (syncResponse != null) {
                syncResponse.setLocale((getActualCountry() == null ? "es_MX" : getActualCountry().getLocale()));

            }

            if (callback != null) {
                callback.handle(syncResponse);
            }
        } catch (IOException e) {
            if (callback != null) {
                callback.handle(null);
            }
            e.printStackTrace();
        }
    }


}
