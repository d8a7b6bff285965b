/*
 * Binds the album section in part_album_section: the constructor looks up the four views once
 * under the given root and keeps them in final fields. bind is the only way to build one; a view
 * whose id is missing under the root is left null.
 */
package hu.welvirel.onlineradioapplication.databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import hu.welvirel.onlineradioapplication.R;
import hu.welvirel.onlineradioapplication.customViews.AdmobView;

/**
 * View binding of layout/part_album_section: the now-playing album section.
 */
public class PartAlbumSectionBinding {

    public final View root;
    public final AdmobView albumAdsViewAD;
    public final LinearLayout albumCoverContainer;
    public final ImageButton adButton;
    public final ImageButton boritoButton;

    private PartAlbumSectionBinding(View root) {
        this.root = root;
        albumAdsViewAD = root.findViewById(R.id.albumAdsViewAD);
        albumCoverContainer = root.findViewById(R.id.album_cover_container);
        adButton = root.findViewById(R.id.adButton);
        boritoButton = root.findViewById(R.id.boritoButton);
    }

    public static PartAlbumSectionBinding bind(View root) {
        return new PartAlbumSectionBinding(root);
    }
}
