/*
 * Keeps one socket.io connection for the playing station to receive its now-playing songs.
 * initMediaDataSocketService first drops any earlier socket. It then connects to the server for
 * the station's locale, with the station id and hash as query. Each "song" event is parsed from
 * JSON on the socket's thread and handed to the main thread. There it becomes the service's last
 * song detail and the session metadata.
 */
package hu.welvirel.onlineradioapplication.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import hu.welvirel.onlineradioapplication.manager.PlayerManager;
import hu.welvirel.onlineradioapplication.manager.RadioManager;
import hu.welvirel.onlineradioapplication.model.RadioStation;
import hu.welvirel.onlineradioapplication.model.SongDetails;
import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * The now-playing channel: a socket.io connection to the station's country server, which sends the
 * station's current song ("song") on connect and whenever it changes. Each song becomes the
 * session's metadata and the service's last song detail.
 */
public class SocketIOService {

    private final BackgroundAudioService service;
    /**
     * Socket events arrive off the main thread; this handler moves their effects onto it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Socket socket;

    public SocketIOService(BackgroundAudioService service) {
        this.service = service;
    }

    public void initMediaDataSocketService(RadioStation station, String rsuHash, MyMediaSessionService mediaSessionService,
                                           RadioManager radioManager, PlayerManager playerManager, Context context) {
        // Keeps at most one socket, so songs of a previous station stop arriving.
        disconnectSocket();
        IO.Options options = new IO.Options();
        options.query = "rid=" + station.getRid() + "&hash=" + rsuHash;
        try {
            socket = IO.socket(service.getNetworkManager().getServerUrl(station.getLocale()), options);
        } catch (Exception e) {
            // A bad server address ends setup with no socket; nothing retries.
            MyLog.addMessage("socket url", e);
            return;
        }
        socket.on("song", args -> {
            // Only the first event argument is read.
            SongDetails song = new Gson().fromJson(args[0].toString(), SongDetails.class);
            mainHandler.post(() -> {
                service.setLastSongDetail(song);
                mediaSessionService.initMediaSessionMetadata(song, radioManager, playerManager, context);
            });
        });
        socket.connect();
    }

    public void disconnectSocket() {
        if (socket != null) {
            // Removing the listeners before disconnecting means a late event cannot update
            // metadata.
            socket.off();
            socket.disconnect();
            socket = null;
        }
    }
}
