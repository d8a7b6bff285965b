/*
 * Holds a station id and a locale parsed from an id-locale query string.
 */
package hu.welvirel.onlineradioapplication.model;

public class LocalizedRadioStation {

    String rId;
    String locale;

    public LocalizedRadioStation(String rId, String locale){
        this.locale = locale;
        this.rId = rId;
    }

    /**
     * Null gives null, and a query with no hyphen becomes the id with locale es_MX. Otherwise the
     * first and last parts are used: "a-b-en_US" gives "a" and "en_US". "abc-" splits to a single
     * part, so the whole "abc-" is kept as the id.
     */
    public static LocalizedRadioStation parseLocalizedStation(String query){
        LocalizedRadioStation result=null;
        if(query == null){
            return result;
        }

        String[] splitted = query.split("-");
        if(splitted.length == 1){
            result=new LocalizedRadioStation(query, "es_MX");
        } else {
            result=new LocalizedRadioStation(splitted[0], splitted[splitted.length-1]);
        }

        return result;
    }
    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getrId() {
        return rId;
    }

    public void setrId(String rId) {
        this.rId = rId;
    }


}
