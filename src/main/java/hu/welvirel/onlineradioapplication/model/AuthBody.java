/*
 * Fixed set of sign-in values: the constructor sets all thirteen fields once and only getters
 * follow, so a changed value needs a new AuthBody.
 */
package hu.welvirel.onlineradioapplication.model;

import java.util.List;

/**
 * What a sign-in posts to the API's auth method.
 */
public class AuthBody {

    private String email;
    private String first_name;
    private String last_name;
    private String provider;
    private String source;
    private String token;
    private String oauthTokenSecret;
    private String uuid;
    /**
     * SubInfo.getStatus turns a missing status into false, so a SubInfo with no status reads as
     * unpaid.
     */
    private SubInfo subInfo;
    private List<String> fav;
    private boolean favSelected;
    private int order;
    private boolean squality_on;

    /**
     * Eight String parameters come first and in a row, so arguments passed in the wrong order
     * still compile; pass them in the declared order.
     */
    public AuthBody(String email, String first_name, String last_name, String provider, String source, String token,
                    String oauthTokenSecret, String uuid, SubInfo subInfo, List<String> fav, boolean favSelected, int order, boolean squality_on) {
        this.email = email;
        this.first_name = first_name;
        this.last_name = last_name;
        this.provider = provider;
        this.source = source;
        this.token = token;
        this.oauthTokenSecret = oauthTokenSecret;
        this.uuid = uuid;
        this.subInfo = subInfo;
        // The list is stored as passed, not copied, so the caller's later changes to it show in
        // getFav.
        this.fav = fav;
        this.favSelected = favSelected;
        this.order = order;
        this.squality_on = squality_on;
    }

    public String getEmail() {
        return email;
    }

    public String getFirst_name() {
        return first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public String getProvider() {
        return provider;
    }

    public String getSource() {
        return source;
    }

    public String getToken() {
        return token;
    }

    public String getOauthTokenSecret() {
        return oauthTokenSecret;
    }

    public String getUuid() {
        return uuid;
    }

    public SubInfo getSubInfo() {
        return subInfo;
    }

    public List<String> getFav() {
        return fav;
    }

    public boolean isFavSelected() {
        return favSelected;
    }

    public int getOrder() {
        return order;
    }

    public boolean isSquality_on() {
        return squality_on;
    }
}
