/*
 * Keeps this device's push-notification subscriptions in sync with a backend through
 * `NetworkManager`. The subscriptions cover podcasts, scheduled programs, stations and stream
 * errors, and each request is identified by the Firebase messaging token saved in
 * SharedPreferences. `init` opens the preferences and requests that token. Every subscribe or sync
 * call needs the token already stored and otherwise reports false or does nothing. Each non-null
 * server response goes through `updateCacheFromResponse`, which rewrites the stored lists and the
 * in-memory caches that the `isSubScribed*` checks read. Lists and play counters are stored per
 * country locale. `trackStationPopularity` counts plays and auto-subscribes a station once it
 * reaches ten.
 */
package hu.welvirel.onlineradioapplication.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import hu.welvirel.onlineradioapplication.activity.fragment.SettingsFragment;
import hu.welvirel.onlineradioapplication.model.NotificationEvent;
import hu.welvirel.onlineradioapplication.model.NotificationEventSyncResponse;
import hu.welvirel.onlineradioapplication.model.RadioStation;
import hu.welvirel.onlineradioapplication.service.DialogBoxService;
import hu.welvirel.onlineradioapplication.util.Callback;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton-scoped bean, so the caches and preferences below are shared by every injection point.
 */
@EBean(scope = EBean.Scope.Singleton)
public class EventSubscribeManager {
    @Bean
    NetworkManager networkManager;
    FirebaseManager firebaseManager;
    @RootContext
    Context context;
    public static String EVENT_SUB_PREFERENCES = "event_sub_preference";
    public static String EVENT_SUB_PREFERENCES_ENABLED = "event_sub_preference_enabled";
    public static String EVENT_SUB_PREFERENCES_TOKEN = "event_sub_preference_token";
    /**
     * This key and every key below it are stored with `getActualLocale()` (or a response locale)
     * appended, so each country has its own lists. The token and enabled flags above are not
     * suffixed.
     */
    public static String SUBSCRIBED_STATIONS_KEY = "subscribed_stations";
    public static String SUBSCRIBED_AUTO_STATIONS_KEY = "subscribed_stations_auto";
    public static String STATIONS_PODCAST_KEY = "stations_podcast";
    public static String STATIONS_PROGRAM_KEY = "stations_program";
    public static String STATIONS_POPULARITY_KEY = "stations_popularity";
    public static String STATIONS_ERROR_KEY = "stations_error";
    private SharedPreferences preferences;
    /**
     * In-memory copies of the stored lists. An empty list is treated as "not loaded yet", so an
     * empty subscription set is re-read from preferences on every check.
     */
    List<String> subscribedStations = new ArrayList<>();
    List<String> subscribedPodcast = new ArrayList<>();
    List<String> subscribedPrograms = new ArrayList<>();
    /**
     * Locale of the last cache fill; `setSubscribeCache` compares against it to decide whether a
     * refetch is needed.
     */
    String cacheLocale = null;

    public EventSubscribeManager(){
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @AfterInject
    public void init(){
        preferences = context.getSharedPreferences(EVENT_SUB_PREFERENCES, Context.MODE_MULTI_PROCESS);
        // The token arrives asynchronously, and a failed task is ignored. Until
        // `saveFirebaseToken` has stored a token, `loadFirebaseToken` returns null and every
        // subscribe path reports false.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (task.isSuccessful()) {
                            saveFirebaseToken(task.getResult());
                        }
                    }
                });

        // Uses the current country's locale, or `"es_MX"` when no country is set, matching
        // `getActualLocale`.
        cacheLocale = networkManager.getActualCountry() != null ? networkManager.getActualCountry().getLocale() : "es_MX";
    }

    /**
     * Stores only the flag; no server call is made here.
     */
    public void setNotificationEnabled(boolean isEnabled){
        preferences.edit().putBoolean(EVENT_SUB_PREFERENCES_ENABLED, isEnabled).apply();
    }

    public boolean isNotificationsEnabled(){
        return preferences.getBoolean(EVENT_SUB_PREFERENCES_ENABLED, false);
    }

    /**
     * Subscribing runs four steps: a permission check (which may show its own dialog and return
     * false at once), a confirmation dialog, a token check, then the server call. Unsubscribing
     * skips both dialogs. The callback gets true only when the server returns a non-null response,
     * which also refreshes all caches.
     */
    public void manageSubscribePodcast(Activity activity, String apr_id, boolean toSubscribe, Callback<Boolean> callback){
        if(toSubscribe){
            if(!checkNotificationsAllowed(activity)){
                callback.handle(false);
                return;
            }
            DialogBoxService.getInstance().showDialog(activity, networkManager.getLocalized("push-msg-schedule-pop-title"), "", networkManager.getLocalized("app-ok"), 0, new Callback<Integer>() {
                @Override
                public void handle(Integer button) {
                    // Button 0 is the OK choice; the cancel button or any other value reports
                    // false without contacting the server.
                    if(button == 0){
                        if(loadFirebaseToken() == null) {
                            callback.handle(false);
                            return;
                        }
                        networkManager.SubscribeArchiveNotification(apr_id, loadFirebaseToken(), true, new Callback<NotificationEventSyncResponse>() {
                            @Override
                            public void handle(NotificationEventSyncResponse notificationEventSyncResponse) {
                                if(notificationEventSyncResponse != null)updateCacheFromResponse(notificationEventSyncResponse);
                                callback.handle(notificationEventSyncResponse != null);
                            }
                        });
                    }
                    else callback.handle(false);
                }
            }, networkManager.getLocalized("app-cancel"));
        }else{
            if(loadFirebaseToken() == null) {
                callback.handle(false);
                return;
            }
            networkManager.SubscribeArchiveNotification(apr_id, loadFirebaseToken(), false, new Callback<NotificationEventSyncResponse>() {
                @Override
                public void handle(NotificationEventSyncResponse notificationEventSyncResponse) {
                    if(notificationEventSyncResponse != null)updateCacheFromResponse(notificationEventSyncResponse);
                    callback.handle(notificationEventSyncResponse != null);
                }
            });
        }
    }
    /**
     * Same flow as `manageSubscribePodcast`, but it also sends the program name and time. The
     * cache stores such entries as `id-name-time`, which is the form `isSubScribedToProgram` must
     * be given.
     */
    public void manageSubscribeSchedule(Activity activity, String rsId, String name, String time, boolean toSubscribe, Callback<Boolean> callback){
        if(toSubscribe){
            if(!checkNotificationsAllowed(activity)){
                callback.handle(false);
                return;
            }
            DialogBoxService.getInstance().showDialog(activity, networkManager.getLocalized("push-msg-schedule-pop-title"), "", networkManager.getLocalized("app-ok"), 0, new Callback<Integer>() {
                @Override
                public void handle(Integer button) {
                    if(button == 0){
                        if(loadFirebaseToken() == null) {
                            callback.handle(false);
                            return;
                        }
                        networkManager.SubscribeScheduleNotification(rsId, loadFirebaseToken(), name, time, true, new Callback<NotificationEventSyncResponse>() {
                            @Override
                            public void handle(NotificationEventSyncResponse notificationEventSyncResponse) {
                                if(notificationEventSyncResponse != null)updateCacheFromResponse(notificationEventSyncResponse);
                                callback.handle(notificationEventSyncResponse != null);
                            }
                        });
                    }
                    else callback.handle(false);
                }
            }, networkManager.getLocalized("app-cancel"));
        }else{
            if(loadFirebaseToken() == null) {
                callback.handle(false);
                return;
            }
            networkManager.SubscribeScheduleNotification(rsId, loadFirebaseToken(), name, time, false, new Callback<NotificationEventSyncResponse>() {
                @Override
                public void handle(NotificationEventSyncResponse notificationEventSyncResponse) {
                    if(notificationEventSyncResponse != null)updateCacheFromResponse(notificationEventSyncResponse);
                    callback.handle(notificationEventSyncResponse != null);
                }
            });
        }
    }
    /**
     * Same flow as the other user-driven paths. A successful unsubscribe also puts the station on
     * the per-locale ignore list that `isTrackingIgnoredToChannel` reads.
     */
    public void manageSubscribeRadioStation(Activity activity, String rsId, boolean toSubscribe, Callback<Boolean> callback){
        if(toSubscribe){
            if(!checkNotificationsAllowed(activity)){
                callback.handle(false);
                return;
            }
            DialogBoxService.getInstance().showDialog(activity, networkManager.getLocalized("push-msg-schedule-pop-title"), "", networkManager.getLocalized("app-ok"), 0, new Callback<Integer>() {
                @Override
                public void handle(Integer button) {
                    if(button == 0){
                        if(loadFirebaseToken() == null) {
                            callback.handle(false);
                            return;
                        }
                        networkManager.subscribeRadioNotification(rsId, loadFirebaseToken(), true, new Callback<NotificationEventSyncResponse>() {
                            @Override
                            public void handle(NotificationEventSyncResponse notificationEventSyncResponse) {
                                if(notificationEventSyncResponse != null)updateCacheFromResponse(notificationEventSyncResponse);
                                callback.handle(notificationEventSyncResponse != null);
                            }
                        });
                    }
                    else callback.handle(false);
                }
            }, networkManager.getLocalized("app-cancel"));
        }else{
            if(loadFirebaseToken() == null) {
                callback.handle(false);
                return;
            }
            networkManager.subscribeRadioNotification(rsId, loadFirebaseToken(), false, new Callback<NotificationEventSyncResponse>() {
                @Override
                public void handle(NotificationEventSyncResponse notificationEventSyncResponse) {
                    if(notificationEventSyncResponse != null){
                        updateCacheFromResponse(notificationEventSyncResponse);
                        addStationToIgnoreList(rsId);
                    }
                    callback.handle(notificationEventSyncResponse != null);
                }
            });
        }
    }

    /**
     * Subscribes to a station without any UI; this is the path `trackStationPopularity` takes once
     * the play count reaches ten.
     */
    public void manageAutoSubscribeRadioStation(String rsId, Callback<Boolean> callback){
        // Unlike the user-driven paths, no dialog is shown and the call fails silently.
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED){
            callback.handle(false);
            return;
        }
        if(loadFirebaseToken() == null) {
            callback.handle(false);
            return;
        }
        networkManager.subscribeRadioNotification(rsId, loadFirebaseToken(), true, new Callback<NotificationEventSyncResponse>() {
            @Override
            public void handle(NotificationEventSyncResponse notificationEventSyncResponse) {
                if(notificationEventSyncResponse != null)updateCacheFromResponse(notificationEventSyncResponse);
                callback.handle(notificationEventSyncResponse != null);
            }
        });
    }
    /**
     * `enabled` chooses between subscribing and unsubscribing. Like the auto path, it shows no
     * dialog and needs the permission and token already in place.
     */
    public void manageStreamErrorSubscribe(String rsId, boolean enabled, Callback<Boolean> callback){
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED){
            callback.handle(false);
            return;
        }
        if(loadFirebaseToken() == null) {
            callback.handle(false);
            return;
        }
        networkManager.SubscribeStreamErrorNotification(rsId, loadFirebaseToken(), enabled, new Callback<NotificationEventSyncResponse>() {
            @Override
            public void handle(NotificationEventSyncResponse notificationEventSyncResponse) {
                if(notificationEventSyncResponse != null)updateCacheFromResponse(notificationEventSyncResponse);
                callback.handle(notificationEventSyncResponse != null);
            }
        });
    }

    /**
     * Returns true only when the permission is granted. When it is denied, this shows an
     * explanation dialog and returns false straight away, before the user answers, so the calling
     * operation has already failed and must be retried after the grant. Any button records
     * `"DialogShown"`; only OK (0) asks for the permission, using the request code from
     * `SettingsFragment`.
     */
    boolean checkNotificationsAllowed(Activity activity){
        if(ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED){
            DialogBoxService.getInstance().showDialog(activity, networkManager.getLocalized("app-notification-allow"), networkManager.getLocalized("app-notification-descr"), networkManager.getLocalized("app-ok"), 0, new Callback<Integer>() {
                @Override
                public void handle(Integer button) {
                    preferences.edit().putBoolean("DialogShown",true).apply();
                    DialogBoxService.getInstance().closeDialogBox();
                    if(button == 0){
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, SettingsFragment.REQUEST_NOTIFICATION_PERMISSION);
                    }
                }
            }, networkManager.getLocalized("app-cancel"));
            return false;
        }
        return true;
    }

    /**
     * Refreshes every list from the server. It does nothing without a token, and a null response
     * leaves the caches as they are.
     */
    public void syncSubscribeStatuses(){
        if(loadFirebaseToken() == null) return;
        networkManager.checkNotificationToken(loadFirebaseToken(), new Callback<NotificationEventSyncResponse>() {
            @Override
            public void handle(NotificationEventSyncResponse notificationEventSyncResponse) {
                if(notificationEventSyncResponse != null)updateCacheFromResponse(notificationEventSyncResponse);
            }
        });
    }

    /**
     * Reads preferences on every call; stream-error subscriptions have no in-memory cache.
     */
    public boolean isSubScribedToError(String rsId){
        List<String> subList = getStoredListByKey(STATIONS_ERROR_KEY);
        for (String s : subList) {
            if(s.equals(rsId))return true;
        }
        return false;
    }
    /**
     * Matches the station's `getRid()` against the cached station ids, loading them from
     * preferences first while the cache is empty.
     */
    public boolean isSubScribedToStation(RadioStation station){
        if(subscribedStations.isEmpty()){
            subscribedStations = getStoredListByKey(SUBSCRIBED_STATIONS_KEY);
        }

        for (String s : subscribedStations) {
            if(s.equals(station.getRid()))return true;
        }
        return false;
    }

    public boolean isSubScribedToPodcast(String apd_id){
        if(subscribedPodcast.isEmpty()){
            subscribedPodcast = getStoredListByKey(STATIONS_PODCAST_KEY);
        }

        for (String s : subscribedPodcast) {
            if(s.equals(apd_id))return true;
        }
        return false;
    }
    /**
     * Entries are composite strings built in `updateCacheFromResponse`: id `"12"`, name `"News"`,
     * time `"08:00"` is stored as `"12-News-08:00"`. The argument has to match that whole string.
     */
    public boolean isSubScribedToProgram(String apd_id){
        if(subscribedPrograms.isEmpty()){
            subscribedPrograms = getStoredListByKey(STATIONS_PROGRAM_KEY);
        }

        for (String s : subscribedPrograms) {
            if(s.equals(apd_id))return true;
        }
        return false;
    }

    /**
     * True when the station is on the ignore list that a user-driven unsubscribe fills.
     */
    public boolean isTrackingIgnoredToChannel(String rsId){
        List<String> autoList = getStoredListByKey(SUBSCRIBED_AUTO_STATIONS_KEY);
        for (String s : autoList) {
            if(s.equals(rsId))return true;
        }
        return false;
    }

    /**
     * Each call adds one play before checking. A station with 9 stored plays returns 10 and
     * triggers the auto-subscribe, and every later call (11, 12, …) triggers it again. Below ten,
     * the callback gets false at once.
     */
    public void trackStationPopularity(String rsId, Callback<Boolean> callback){
        int value = saveStationPopularity(rsId);
        Log.e("StationPopularity", rsId + ": " + value);
        if(value >= 10){
            manageAutoSubscribeRadioStation(rsId, callback);
            return;
        }
        callback.handle(false);
    }
    /**
     * Adds the id only if it is absent, then rewrites the whole list under the same
     * locale-suffixed key it was read from.
     */
    public void addStationToIgnoreList(String rsId){
        List<String> ignoreList = getStoredListByKey(SUBSCRIBED_AUTO_STATIONS_KEY);
        if(!ignoreList.contains(rsId)) ignoreList.add(rsId);
        overrideListContent(SUBSCRIBED_AUTO_STATIONS_KEY + getActualLocale(), ignoreList);
    }
    /**
     * Returns the new count for the station: a stored 4 becomes 5, and an unseen id is stored and
     * returned as 1. The whole map is written back as JSON under the current locale.
     */
    int saveStationPopularity(String rsId){
        Map<String, Integer> map = loadStationPopularity();
        boolean found = false;
        int count = 1;
        for (String s : map.keySet()) {
            if (s.equals(rsId)) {
                count += map.get(s);
                map.put(s, count);
                found = true;
                break;
            }
        }
        if(!found) map.put(rsId, 1);

        preferences.edit()
                .putString(
                        STATIONS_POPULARITY_KEY + getActualLocale(),
                        new Gson().toJson(map)
                )
                .apply();
        return count;
    }
    /**
     * A missing entry, or JSON that parses to null, yields an empty mutable map.
     */
    Map<String, Integer> loadStationPopularity(){
        Map<String, Integer> map = new HashMap<>();
        String json = preferences.getString(STATIONS_POPULARITY_KEY + getActualLocale(), null);
        if(json == null) return map;
        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, Integer>>() {}.getType();
        Map<String, Integer> myMap = gson.fromJson(json, type);
        if(myMap != null) map = myMap;
        return map;
    }


    /**
     * `key` is given without the locale suffix, which is appended here. A missing value or one
     * that fails to parse yields an empty list.
     */
    public List<String> getStoredListByKey(String key){
        String stationsJson = preferences.getString(key + getActualLocale(), null);
        ArrayList<String> stations = new ArrayList<>();
        if(stationsJson != null){
            try{
                stations = new Gson().fromJson(stationsJson, new TypeToken<List<String>>() {}.getType());
            }catch (Exception e){
                // Unparsable stored value: fall back to an empty list
            }
        }
        return stations;
    }
    /**
     * Replaces all four lists wholesale with the server's view, storing them under the response's
     * locale rather than the current one. The podcast, program and station caches are swapped in
     * memory too; stream errors are only persisted. `cacheLocale` is then set to that locale.
     */
    public void updateCacheFromResponse(NotificationEventSyncResponse response){
        List<String> podcastCache = new ArrayList<>();
        for (NotificationEvent notificationEvent : response.getArchive()) {
            podcastCache.add(notificationEvent.getId());
        }
        subscribedPodcast = podcastCache;
        overrideListContent(STATIONS_PODCAST_KEY + response.getLocale(), podcastCache);

        List<String> programCache = new ArrayList<>();
        for (NotificationEvent notificationEvent : response.getSchedule()) {
            programCache.add(notificationEvent.getId() + "-" + notificationEvent.getName() + "-" + notificationEvent.getTime());
        }
        subscribedPrograms = programCache;
        overrideListContent(STATIONS_PROGRAM_KEY + response.getLocale(), programCache);


        List<String> stationCache = new ArrayList<>();
        for (NotificationEvent notificationEvent : response.getRadio()) {
            stationCache.add(notificationEvent.getId());
        }
        subscribedStations = stationCache;
        overrideListContent(SUBSCRIBED_STATIONS_KEY + response.getLocale(), stationCache);


        List<String> errorCache = new ArrayList<>();
        for (NotificationEvent notificationEvent : response.getStrmerr()) {
            errorCache.add(notificationEvent.getId());
        }
        overrideListContent(STATIONS_ERROR_KEY + response.getLocale(), errorCache);
        cacheLocale = response.getLocale();
    }

    /**
     * Overwrites the whole stored value. `key` must already include its locale suffix.
     */
    void overrideListContent(String key, List<String> contentList){
        String contentJson = new Gson().toJson(contentList);
        preferences
                .edit()
                .putString(key, contentJson)
                .apply();
    }

    /**
     * The callback always gets true. It is called immediately when there is no token, no current
     * country, or the locale already matches `cacheLocale`. Otherwise it is called after the
     * refetch, even if the response is null.
     */
    public void setSubscribeCache(String locale, Callback<Boolean> callback){
        if(loadFirebaseToken() == null) {
            callback.handle(true);
            return;
        }
        if(networkManager.getActualCountry() == null || cacheLocale.equals(locale)){
            callback.handle(true);
            return;
        }else{
            try {
                // Switches the current country first, so later locale-suffixed reads use the new
                // locale. A failed lookup is only logged, and the refetch still runs.
                networkManager.setActualCountry(networkManager.getCountryByLocale(locale));
            } catch (Exception e){
                Log.e("EventCache", "CACHE COUNTRY ERROR");
            }
            networkManager.checkNotificationToken(loadFirebaseToken(), new Callback<NotificationEventSyncResponse>() {
                @Override
                public void handle(NotificationEventSyncResponse notificationEventSyncResponse) {
                    if(notificationEventSyncResponse != null)updateCacheFromResponse(notificationEventSyncResponse);
                    Log.e("EventCache", "CACHE UPDATED");
                    callback.handle(true);
                }
            });
        }
    }
    /**
     * A first token is stored directly, and an unchanged token does nothing. A changed token is
     * renewed on the server with the old and new values, and the new one is saved only when the
     * server callback runs, whatever the response.
     */
    public void saveFirebaseToken(String token){
        String registeredToken = loadFirebaseToken();
        if(registeredToken != null && !registeredToken.equals(token)){
            networkManager.renewNotificationToken(registeredToken, token, new Callback<NotificationEventSyncResponse>() {
                @Override
                public void handle(NotificationEventSyncResponse notificationEventSyncResponse) {
                    preferences
                            .edit()
                            .putString(EVENT_SUB_PREFERENCES_TOKEN, token)
                            .apply();
                }
            });

        }
        else if(registeredToken == null){
            preferences
                    .edit()
                    .putString(EVENT_SUB_PREFERENCES_TOKEN, token)
                    .apply();
        }
    }


    /**
     * Suffix used for every per-locale preference key; it falls back to `"es_MX"` when no country
     * is set.
     */
    public String getActualLocale(){
        return networkManager.getActualCountry() != null ? networkManager.getActualCountry().getLocale() : "es_MX";
    }
    /**
     * Null until a token has been saved, which is the check every subscribe path makes first.
     */
    public String loadFirebaseToken(){
        return preferences.getString(EVENT_SUB_PREFERENCES_TOKEN,null);
    }
}
