/*
 * Pairs a fixed parentId with a handled flag; the id is final, so only the flag can change after
 * construction, through setHandled.
 */
package hu.welvirel.onlineradioapplication.model;

public class SyncStateHolder {

    private final String parentId;
    private boolean handled;

    public SyncStateHolder(String parentId, boolean handled) {
        this.parentId = parentId;
        this.handled = handled;
    }

    public String getParentId() {
        return parentId;
    }

    public boolean isHandled() {
        return handled;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }
}
