/*
 * Program entry with title, start and end strings and a nullable Integer type, so a missing type
 * is null rather than 0 and unboxing it needs a check.
 */
package hu.welvirel.onlineradioapplication.model;

public class RadioProgram {

    private String title;
    private String start;
    private String end;
    private Integer type;

    public String getTitle() {
        return title;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    public Integer getType() {
        return type;
    }
}
