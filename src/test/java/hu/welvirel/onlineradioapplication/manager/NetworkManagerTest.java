/*
 * Exercises NetworkManager end to end under Robolectric against the server the tests run against.
 * Each test drives the manager's callback methods, collects the answers in the shared got list or
 * in local lists, and asserts on their content and order. The assertions read those lists right
 * after each call returns, so every answer must already have been delivered by then. start runs
 * before every test: it fixes the default time zone, resets the host, takes the manager instance
 * and waits for the dictionary file, and end restores the zone. Helpers fetch station lists, sign
 * in a fresh user and read the mail log the server writes.
 */
package hu.welvirel.onlineradioapplication.manager;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import hu.welvirel.onlineradioapplication.TestHost;
import hu.welvirel.onlineradioapplication.model.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** The radio API client against the stand-in server: one test per job N1-N9, then its cache and error paths. */
@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {

    /**
     * A random marker for this class load, put into mail texts so n7 can find its own entries in
     * the mail log, whatever else the log holds.
     */
    static final String RUN = UUID.randomUUID().toString();
    /**
     * Fixed when the class loads. 86400000 ms is 24 hours, so this is the same clock time one day
     * back, which n3 and n5 use to ask for a full day of song history.
     */
    static final Date YESTERDAY = new Date(System.currentTimeMillis() - 86400000L);
    /**
     * Captured when the instance is built, which happens before start replaces the default, so end
     * can put the JVM-wide default back for later tests.
     */
    final TimeZone zone = TimeZone.getDefault();
    /**
     * JUnit builds a new instance per test, so this starts empty in each test. Tests compare the
     * whole list, so an extra or a missing callback shows up as a mismatch.
     */
    final List<Object> got = new ArrayList<>();
    Application app;
    NetworkManager nm;
    SharedPreferences prefs;

    @Before
    public void start() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Budapest")); // the stand-in server's days
        app = RuntimeEnvironment.getApplication();
        TestHost.reset();
        nm = NetworkManager_.getInstance_(app);
        prefs = app.getSharedPreferences("radio.sheredprefs", 0);
        // Waits up to 10000 ms for the dictionary cache file in filesDir to become non-empty, so
        // n2's lookups find loaded strings. The boolean result is ignored, so a timeout lets the
        // test run on.
        TestHost.idleUntil(() -> new File(app.getFilesDir(), ".dictionary").length() > 0, 10000);
    }

    @After
    public void end() {
        TimeZone.setDefault(zone);
    }

    /**
     * Gson's fromJson(String) parses leniently, so tests can write single-quoted, unquoted-name
     * JSON and set only the fields a model needs.
     */
    static <T> T json(String s, Class<T> type) {
        return new Gson().fromJson(s, type);
    }

    /**
     * The list is complete on return only if the callback fired during the call, which every
     * caller relies on.
     */
    List<RadioStation> stations() {
        List<RadioStation> out = new ArrayList<>();
        nm.getRadioStations((s, p) -> out.addAll(s));
        return out;
    }

    /**
     * Same for an explicit country, which lets tests pass countries built by json with unreachable
     * or wrong hosts.
     */
    List<RadioStation> stations(Country c) {
        List<RadioStation> out = new ArrayList<>();
        nm.getRadioStationsByLocale((s, p) -> out.addAll(s), c, false);
        return out;
    }

    /**
     * Uses a new random e-mail each time so the server sees a new account, then saves the answer
     * with a password; later user calls depend on that saved user.
     */
    void signIn() {
        nm.authenticate(new AuthBody("u-" + UUID.randomUUID() + "@example.com", "Ana", "Ríos", "google", "a", null, null,
                "uuid-1", new SubInfo(), Arrays.asList("101-es_MX"), true, 1, false), got::add);
        // remove(0) takes the answer authenticate just added, so got must be empty when signIn
        // runs; callers then assert on got from empty.
        nm.saveUser((UserResponse) got.remove(0), "secret");
    }

    /**
     * Returns an empty string while the log is missing or unreadable, so idleUntil polls keep
     * retrying instead of throwing.
     */
    static String mails() {
        try {
            return new String(Files.readAllBytes(Paths.get("stubs/.run/mail.log")), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void n1StationListsCountriesAndConfig() {
        nm.getRadioStations((s, p) -> got.add(s.size() + "/" + p.size()));
        assertTrue(nm.hasCountryList());
        assertEquals("es_MX", nm.getActualCountry().getLocale());
        Country us = nm.getCountryByLocale("en_US");
        assertEquals("https://us.stations.example", us.getUrl());
        nm.setActualCountry(us);
        // favKey joins rid and locale with a dash, as in 302-en_US. Index 1 is the second station
        // of the en_US list after the country switch.
        assertEquals("302-en_US", stations().get(1).getFavKey());
        nm.LoadRadioStationsByLocalesFromNetwork(Arrays.asList("es_AR", "en_US"), got::add);
        nm.getAllStationsFromCache((s, p) -> got.add(s.size()));
        nm.getAllFavStationsFromCache((s, p) -> got.add(s.size()), Collections.singletonList("es_AR"));
        nm.getRadioStationsLocaleFromCache((s, p) -> got.add(s.size()), "es_MX");
        // In order: "5/4" is the station count and p's size from the first fetch, true comes from
        // the two-locale network load, 10 is all cached stations, 3 is the favourites for es_AR
        // and 5 is the es_MX cache.
        assertEquals(Arrays.asList("5/4", true, 10, 3, 5), got);
        assertEquals("Rock Nacional", nm.getRadioStationByFavKey("202-es_AR").getR_name());
        // An unknown favKey gives null rather than throwing.
        assertNull(nm.getRadioStationByFavKey("999-es_AR"));
        assertEquals(3, nm.getAppConfigFromCache("es_AR").getCountries().size());
        // The static overload reads the same cached config through the Application context.
        assertEquals(3, NetworkManager.getAppConfigFromCache(app).getCountries().size());
    }

    @Test
    public void n2DictionaryAndLocalizedStrings() {
        assertEquals("Aceptar", nm.getLocalized("app-ok"));
        // The map fills the placeholder named radios with emisoras. An unknown key comes back
        // unchanged.
        assertEquals("Todas las emisoras", nm.getLocalized("app-all-radio", Collections.singletonMap("radios", "emisoras")));
        assertEquals("Cancelar", NetworkManager.getLocalizedString(app, "app-cancel"));
        assertEquals("no-such-key", nm.getLocalized("no-such-key"));
    }

    @Test
    public void n3SongHistoryAndNowPlaying() {
        List<RadioStation> list = stations();
        RadioStation sol = list.get(0);
        StreamServer server = sol.getServers().get(0);
        List<SongDetails> today = new ArrayList<>(), day = new ArrayList<>(), around = new ArrayList<>();
        nm.songs(sol, server, today::addAll);
        nm.songs(sol, server, YESTERDAY, "", day::addAll);
        // A full day runs to more than 300 entries, which guarantees that day.get(40) below
        // exists.
        assertTrue(day.size() > 300);
        assertTrue(!today.isEmpty() || new Date().getHours() == 0); // empty only just after midnight
        String mid = day.get(40).getRs_id();
        // Passing an rs_id asks for the songs around it: 11 entries with the given song at index
        // 5, so five on each side.
        nm.songs(sol, server, new Date(), mid, around::addAll);
        assertEquals(11, around.size());
        assertEquals(mid, around.get(5).getRs_id());
        nm.songs(list.get(4), server, got::add); // st_id 0: no song list
        // That station still calls back exactly once, with an empty list rather than null.
        assertEquals(Collections.singletonList(Collections.emptyList()), got);
        nm.getMediaMetaDataHeader(server.getRsu_url(), got::add); // an endless stream: its headers, then closed
        // Reads the private OkHttpClient by reflection. Every pooled connection being idle shows
        // that the endless stream was released once its headers were read.
        OkHttpClient client = ReflectionHelpers.getField(nm, "client");
        assertEquals(client.connectionPool().connectionCount(), client.connectionPool().idleConnectionCount());
        Map<String, Map<String, Object>> now = new HashMap<>();
        nm.getNowPlaying(now::putAll);
        // Now-playing entries are keyed by station id, including suffixed ids such as 105_2, and
        // each value is a field map.
        assertEquals(new HashSet<>(Arrays.asList("101", "105_2", "110", "120", "130")), now.keySet());
        assertTrue(now.get("101").get("rs_artist") instanceof String);
    }

    @Test
    public void n4LikedSongsPageByStationAndDateThenDelete() {
        signIn();
        RadioStation sol = stations().get(0);
        nm.voteSong(sol, true, "Los Girasoles - Luz de mañana", null);
        nm.voteSong(sol, true, "Marea Alta - Sal en la piel", null);
        LikedSongsResponse[] page = new LikedSongsResponse[1];
        // A LikedSongStation with only rid and rsv_locale filters page 1 by that station and
        // today's date.
        nm.getLikedSongs(1, new Date(), json("{rid:'101',rsv_locale:'es_MX'}", LikedSongStation.class), r -> page[0] = r);
        List<SongDetails> songs = page[0].getSongs();
        // Newest vote first: the song voted second is at index 0.
        assertEquals("Sal en la piel|Luz de mañana", songs.get(0).getRs_track() + "|" + songs.get(1).getRs_track());
        nm.deleteLikedSong(songs.get(0).getRs_id(), got::add);
        // Deleting the same id twice reports true, then false.
        nm.deleteLikedSong(songs.get(0).getRs_id(), got::add);
        assertEquals(Arrays.asList(true, false), got);
        // Page 1 with no date and no station filter holds only the song that was not deleted.
        nm.getLikedSongs(1, null, null, r -> page[0] = r);
        assertEquals(1, page[0].getSongs().size());
    }

    @Test
    public void n5PodcastsGuideWebcamLyricsShazam() {
        List<RadioStation> list = stations();
        RadioStation sol = list.get(0), hist = list.get(3);
        List<PodcastDetails> pods = new ArrayList<>(), more = new ArrayList<>(), day = new ArrayList<>();
        nm.getPodcasts(hist, null, null, pods::addAll);
        assertEquals(10, pods.size());
        // Fetching podcasts also sets the station's current podcast, which is 5012 here.
        assertEquals("5012", hist.getActPodcast().getA_id());
        // Passing an a_id lists what follows it: after 5003 come 5002 and then 5001.
        nm.getPodcasts(hist, null, "5003", more::addAll);
        // The deprecated Date(year, month, day) constructor counts years from 1900 and months from
        // 0. This asks for one day's podcasts, and the first of them is 5005.
        nm.getPodcasts(hist, new Date(125, 2, 5), null, day::addAll);
        assertEquals("5002 5001 5005", more.get(0).getA_id() + " " + more.get(1).getA_id() + " " + day.get(0).getA_id());
        nm.getPodcasts(sol, null, null, got::add); // no archive
        nm.getPrograms(sol, new Date(125, 0, 8), got::add);
        nm.getWebcam(sol, got::add);
        // got holds, in order: an empty list for the station without an archive, then the program
        // list, then the webcam data.
        assertEquals(Collections.emptyList(), got.get(0));
        assertEquals("Despierta México", ((List<RadioProgram>) got.get(1)).get(0).getTitle());
        assertEquals("https://cam.stations.example/radio-sol", ((WebcamData) got.get(2)).getUrl());
        List<SongDetails> songs = new ArrayList<>();
        nm.songs(sol, sol.getServers().get(0), YESTERDAY, "", songs::addAll);
        // Lyrics need the rs_id of a song from yesterday's history whose track is Órbita;
        // findFirst().get() throws if no such song is present.
        nm.getLyrics(songs.stream().filter(x -> x.getRs_track().equals("Órbita")).findFirst().get().getRs_id(), got::add);
        nm.getShazam(sol, sol.getServers().get(0), got::add);
        // Index 3 is the lyrics answer and index 4 is the Shazam answer.
        assertTrue(((LyricsResponse) got.get(3)).getLyrics().startsWith("Doy vueltas"));
        assertFalse(((ShazamData) got.get(4)).getRs_track().isEmpty());
    }

    @Test
    public void n6UserAuthenticateSyncSaveAndVote() throws Exception {
        signIn();
        nm.syncSettings("uuid-2", new SubInfo(), got::add);
        assertNotNull(((UserResponse) got.remove(0)).getUser().getU_id());
        // This overload takes a station id instead of a callback, so its effect is checked only
        // through the raw sync-app call below.
        nm.syncSettings("uuid-3", new SubInfo(), "101");
        nm.saveSetting(Collections.singletonMap("squality-on", "1"), got::add);
        nm.voteSong(stations().get(0), true, "Marea Alta - Sal en la piel", got::add);
        nm.getLikedSongs(1, null, null, got::add);
        assertEquals(Arrays.asList(true, true), got.subList(0, 2));
        assertEquals("Marea Alta", ((LikedSongsResponse) got.get(2)).getSongs().get(0).getRs_artist());
        // Posts directly with OkHttp, sending the stored TOKEN as the mor-token cookie, to read
        // the user record as the server holds it.
        String user = new OkHttpClient().newCall(new Request.Builder().url("https://stations.example/user/method/sync-app")
                .header("Cookie", "mor-token=" + prefs.getString("TOKEN", null)).post(new FormBody.Builder().build()).build())
                .execute().body().string();
        // The last sync's uuid and rid and the saved squality-on value must all be stored. The
        // body doubles as the failure message.
        assertTrue(user, user.contains("\"uuid\":\"uuid-3\"") && user.contains("\"rid\":\"101\"") && user.contains("\"squality-on\":\"1\""));
    }

    @Test
    public void n7ReportsReachTheAdminMailbox() {
        nm.sendEmail("mail " + RUN, got::add);
        nm.sendLogToAdmin(new IllegalStateException("boom " + RUN), "extra " + RUN);
        // sendEmail answers null through its callback, and sendLogToAdmin takes no callback.
        assertEquals(Collections.singletonList(null), got);
        // Mail is written asynchronously, so this polls for up to 10000 ms. The log mail carries
        // the extra text after an "extraMsg ->" prefix.
        assertTrue(TestHost.idleUntil(() -> mails().contains("boom " + RUN), 10000));
        assertTrue(mails().contains("mail " + RUN));
        assertTrue(mails().contains("extraMsg ->extra " + RUN));
    }

    @Test
    public void n8LocalFavCachePodcastStateAndLastCountry() {
        RadioStation a = json("{rid:'1',locale:'es_MX'}", RadioStation.class), b = json("{rid:'2',locale:'en_US'}", RadioStation.class);
        // The method toggles: adding a, then b, then a again leaves only b, whose favKey is
        // 2-en_US.
        nm.addOrRemoverFavFromCache(a);
        nm.addOrRemoverFavFromCache(b);
        nm.addOrRemoverFavFromCache(a);
        assertEquals(1, nm.getCachedFavs().size());
        assertEquals("2-en_US", nm.getCachedFavs().get(0).getFavKey());
        // Two favourites remain after passing a and b, so b is not stored twice.
        nm.cacheFavs(Arrays.asList(a, b));
        assertEquals(2, nm.getCachedFavs().size());
        // A time of 0 leaves no state to read back, so the getter returns null until a time such
        // as 1500 is saved.
        nm.saveLastPodcastState("5001", 0);
        assertNull(nm.getLastPodCastState());
        nm.saveLastPodcastState("5001", 1500);
        assertEquals("5001/1500", nm.getLastPodCastState().getPodcastId() + "/" + nm.getLastPodCastState().getPodcastTime());
        // With nothing saved yet, the last expanded country reads es_MX.
        assertEquals("es_MX", nm.getLastExpandedCountry());
        nm.saveLastExpandedCountry("en_US");
        assertEquals("en_US", nm.getLastExpandedCountry());
    }

    @Test
    public void n9NotificationSetDelRenewCheck() {
        String pid = "pid-" + RUN, renewed = "pid2-" + RUN;
        List<NotificationEventSyncResponse> r = new ArrayList<>();
        // Each call answers with the server's full lists for the push id, so r.get(4) is the state
        // after the radio unsubscribe.
        nm.subscribeRadioNotification("101", pid, true, r::add);
        nm.SubscribeArchiveNotification("5001", pid, true, r::add);
        nm.SubscribeScheduleNotification("101-1", pid, "Faro", "10:00", true, r::add);
        nm.SubscribeStreamErrorNotification("1011", pid, true, r::add);
        nm.subscribeRadioNotification("101", pid, false, r::add);
        NotificationEventSyncResponse last = r.get(4);
        assertEquals("es_MX", last.getLocale());
        assertTrue(last.getRadio().isEmpty());
        assertEquals("5001 Faro 10:00 1011", last.getArchive().get(0).getId() + " " + last.getSchedule().get(0).getName() + " "
                + last.getSchedule().get(0).getTime() + " " + last.getStrmerr().get(0).getId());
        // Renewing moves the subscriptions to the new id: r.get(5) still shows archive 5001, the
        // old id then checks empty, and the new id keeps the schedule entry.
        nm.renewNotificationToken(pid, renewed, r::add);
        nm.checkNotificationToken(pid, r::add);
        nm.checkNotificationToken(renewed, r::add);
        nm.checkNotificationToken(null, r::add); // no push token: no request
        assertEquals("5001", r.get(5).getArchive().get(0).getId());
        assertTrue(r.get(6).getArchive().isEmpty());
        assertEquals("101-1", r.get(7).getSchedule().get(0).getId());
        // Although no request is sent, the callback still receives null, so r holds nine answers.
        assertNull(r.get(8));
    }

    @Test
    public void liveListIsKeptFor60sThenFetchedAgain() throws Exception {
        stations();
        for (long age : new long[]{59000, 61000}) { // a cache file that the network would not give
            Files.write(new File(app.getFilesDir(), ".dataes_MX").toPath(), "{radios:[{rid:'9'}]}".getBytes());
            // Back-dates the es_MX stamp by age. At 59000 ms the one-station file is still read,
            // giving 1 and 1; at 61000 ms it is stale, and the network list of 5 replaces it.
            prefs.edit().putLong("es_MX", System.currentTimeMillis() - age).commit();
            // At 59000 ms this still reports true even though the cached single station is kept.
            nm.LoadRadioStationsByLocalesFromNetwork(Collections.singletonList("es_MX"), got::add);
            nm.getRadioStationsLocaleFromCache((s, p) -> got.add(s.size()), "es_MX");
            // File and stamp are written again because the load above may have replaced them.
            Files.write(new File(app.getFilesDir(), ".dataes_MX").toPath(), "{radios:[{rid:'9'}]}".getBytes());
            prefs.edit().putLong("es_MX", System.currentTimeMillis() - age).commit();
            got.add(stations().size());
        }
        // The stale pass re-stamped es_MX with the current time.
        assertTrue(prefs.getLong("es_MX", 0) > System.currentTimeMillis() - 5000);
        nm.LoadRadioStationsByLocalesFromNetwork(Collections.singletonList("zz_ZZ"), got::add); // no such country
        assertEquals(Arrays.asList(true, 1, 1, true, 5, 5, false), got);
    }

    @Test
    public void emptyOrFailedLiveAnswerFallsBackToTheCache() {
        Country down = json("{locale:'xx_XX',url:'https://down.invalid'}", Country.class);
        assertTrue(stations(down).isEmpty()); // nothing cached yet
        nm.getAllStationsFromCache((s, p) -> got.add(s)); // no config yet: no countries
        assertEquals(Collections.singletonList(Collections.emptyList()), got);
        // Loads the config and caches the current country's stations, which the later failures
        // fall back to.
        stations();
        // The host cannot be reached, so the answer falls back to the five cached stations.
        assertEquals(5, stations(down).size()); // unreachable host
        // Records the log length so the search below matches only mail sent after this point.
        int at = mails().length();
        assertEquals(5, stations(json("{locale:'yy_YY',url:'https://stream.stations.example'}", Country.class)).size()); // not a country: no stations
        // Neither failed nor empty answers store a fetch time under their locales.
        assertFalse(prefs.contains("xx_XX") || prefs.contains("yy_YY"));
        // An empty live answer is mailed with the server's body quoted after EmptyStationList.
        assertTrue(TestHost.idleUntil(() -> mails().indexOf("EmptyStationList : {\"status\":0}", at) >= 0, 10000));
    }

    @Test
    public void userCallsWithoutOrWithARefusedToken() {
        nm.syncSettings("u", new SubInfo(), got::add);
        nm.saveSetting(Collections.singletonMap("a", "1"), got::add);
        assertTrue(got.isEmpty()); // no token: nothing sent, nothing answered
        // The saved user has no token the server accepts, so calls now go out and are refused: a
        // null user, false and a null song list.
        nm.saveUser(json("{user:{u_id:'1',u_email:'x@example.com',u_last_login:'2000-01-01 00:00:00'}}", UserResponse.class), "pw");
        nm.syncSettings("u", new SubInfo(), got::add);
        nm.deleteLikedSong("1", got::add);
        nm.getLikedSongs(1, null, null, got::add);
        assertNull(((UserResponse) got.get(0)).getUser());
        assertEquals(false, got.get(1));
        assertNull(((LikedSongsResponse) got.get(2)).getSongs());
    }

    @Test
    public void unreachableCountryHostGivesEmptyAnswers() {
        nm.setActualCountry(json("{locale:'xx_XX',url:'https://down.invalid'}", Country.class));
        RadioStation st = json("{rid:'101',r_urlname:'radio-sol'}", RadioStation.class);
        nm.subscribeRadioNotification("101", "pid", true, got::add);
        nm.getLyrics("101-1", got::add);
        nm.getWebcam(st, got::add);
        nm.getNowPlaying(got::add);
        nm.getPrograms(st, new Date(), got::add);
        // Each call still answers exactly once: null for the notification, lyrics and webcam
        // calls, an empty map for now playing and an empty list for programs.
        assertEquals(Arrays.asList(null, null, null, Collections.emptyMap(), Collections.emptyList()), got);
    }
}
