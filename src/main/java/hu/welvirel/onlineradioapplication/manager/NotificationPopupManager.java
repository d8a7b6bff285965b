/*
 * Shows the app's dialogs for a radio station's stream errors and notices, and one-off
 * notification popups, from an app-wide singleton bean. Popups arrive through
 * setNotificationPopups. showPopup picks the first popup not yet shown whose version and
 * start-count filters match, stores its token in shared preferences so later calls skip it, and
 * passes it to DialogBoxService. Every dialog is shown on the activity last given to setActivity
 * or setMActivity. The preferences are opened in init, once injection has supplied the root
 * context.
 */
package hu.welvirel.onlineradioapplication.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import hu.welvirel.onlineradioapplication.model.NotificationPopup;
import hu.welvirel.onlineradioapplication.model.RadioStation;
import hu.welvirel.onlineradioapplication.service.DialogBoxService;
import hu.welvirel.onlineradioapplication.util.Callback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@EBean(scope = EBean.Scope.Singleton)
public class NotificationPopupManager {

    /**
     * Not injected; only the two setters fill it, and each show method passes it to
     * DialogBoxService as the dialog's host.
     */
    Activity activity;
    @RootContext
    Context context;

    @Bean
    RadioManager radioManager;

    @Bean
    NetworkManager networkManager;

    @Bean
    EventSubscribeManager eventSubscribeManager;

    /**
     * Replaced wholesale by setNotificationPopups; a null list makes showPopup return false
     * without showing anything.
     */
    List<NotificationPopup> notificationPopups = new ArrayList<>();

    public void setContext(Context context) {
        this.context = context;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setMActivity(Activity activity) {
        this.activity=activity;
    }

    private SharedPreferences prefs;

    /**
     * Runs after injection has filled context, which getSharedPreferences needs; the file keeps
     * the shown-popup token set under key showd_noti_popup.
     */
    @AfterInject
    protected void init() {
        prefs = context.getSharedPreferences("visit_counters", Context.MODE_MULTI_PROCESS);
    }

    public void setNotificationPopups(List<NotificationPopup> notificationPopups) {
        this.notificationPopups = notificationPopups;
    }

    /**
     * Tokens of popups already shown; showPopup reloads it from preferences on every call, so
     * earlier calls' writes are seen.
     */
    Set<String> viewdPopUpTokens= new HashSet<>();

    /**
     * Decides by the first server's rsu_error count: below 5 nothing is shown and false is
     * returned, so "3" gives false while "7" shows the dialog and returns true. A non-numeric
     * count throws NumberFormatException, and an empty server list throws from get(0).
     */
    public Boolean showStreamErroPopup(RadioStation station, Callback<Integer> callback) {
        int n = Integer.parseInt( station.getServers().get(0).getRsu_error());
        boolean errShow = true;
        if (n < 5) {
            errShow = false;
        }else {
            String messages = networkManager.getLocalized("app-stdebug-primary-err");
            // The hint about trying another server is added only when the station has more than
            // one server.
            if(station.getServers().size() >1){
                messages = messages+"\r\n\r\n"+networkManager.getLocalized("app-stdebug-primary-err-try-o");
            }

            messages = messages+"\r\n\r\n"+plainHTML(networkManager.getLocalized("stdebug-primary-err-bell"));

            // The bell dialog's toggle starts in the station's current error-subscription state.
            boolean enabled = eventSubscribeManager.isSubScribedToError(station.getRid());
            DialogBoxService.getInstance().showBellDialog(activity,
                    networkManager.getLocalized("app-attention"),
                    messages,
                    networkManager.getLocalized("app-ok"),
                    callback,
                    enabled);
        }

        return errShow;

    }
    /**
     * Parses the HTML into styled text and copies out its characters, so tags and entities are
     * gone and only the visible text remains.
     */
    String plainHTML(String html){
        Spanned sp = Html.fromHtml(html);
        char[] plain = new char[sp.length()];
        TextUtils.getChars(sp, 0, sp.length(), plain, 0);
        return new String(plain);
    }

    public Boolean showRadioMessage(RadioStation station) {


        boolean errShow = true;
        // An empty notice shows nothing and returns false; a null notice throws
        // NullPointerException from equals.
        if (!station.getR_notice().equals("")) {
            DialogBoxService.getInstance().showDialog(activity, networkManager.getLocalized("app-attention"), station.getR_notice(),networkManager.getLocalized("app-ok"), 0, null);
        } else {
            errShow = false;
        }

        return errShow;
    }




    public Boolean showPopup() {
        viewdPopUpTokens = prefs.getStringSet("showd_noti_popup", new HashSet<String>());
        if (notificationPopups == null) {
            return false;
        }
        int appversion = 1446;
        // First popup not yet shown whose version and visit filters match
        NotificationPopup popupToShow = null;
        // A null filter field matches anything; a set one must equal the current value as a
        // string, so np_app_visit "3" matches only when getStarts() is 3, and np_app_version
        // matches only "1446".
        for (NotificationPopup np : notificationPopups) {
            if (viewdPopUpTokens != null && viewdPopUpTokens.contains(np.getNp_token())) {
                continue;
            } else if (np.getNp_app_version() != null && !np.getNp_app_version().equals(String.valueOf(appversion))) {
                continue;
            } else if (np.getNp_app_ver_visit() != null && !np.getNp_app_ver_visit().equals(String.valueOf(radioManager.getStartsCurrentApp()))) {
                continue;
            } else if (np.getNp_app_visit() != null && !np.getNp_app_visit().equals(String.valueOf(radioManager.getStarts()))) {
                continue;
            } else {
                popupToShow = np;
                break;
            }
        }

        if (popupToShow != null) {
            SharedPreferences.Editor editor = prefs.edit();
            viewdPopUpTokens.add(popupToShow.getNp_token());
            // clear() removes every key in the visit_counters file before the token set is written
            // back, so nothing else stored there survives.
            editor.clear();
            editor.putStringSet("showd_noti_popup", viewdPopUpTokens);
            editor.apply();
            // The token is saved before the dialog opens, so this popup is skipped next time even
            // if the dialog is never seen.
            DialogBoxService.getInstance().showDialog(activity, popupToShow.getNp_title(), popupToShow.getNp_description(), networkManager.getLocalized("app-ok"), 0, null);
            return true;
        }
        return false;
    }


    /**
     * Closes whichever dialog DialogBoxService currently holds, not only a popup from this class.
     */
    public void closePopup() {
        DialogBoxService.getInstance().closeDialogBox();
    }
}
