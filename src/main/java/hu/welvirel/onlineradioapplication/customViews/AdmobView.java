/*
 * Hosts a single inline adaptive banner ad whose size follows this view's measured width. `loadAd`
 * works in two phases. While `adSize` is unknown, it waits on a global-layout listener until both
 * dimensions are positive, then calls itself again. Once `adSize` is known, it builds a fresh
 * `AdView` that replaces any earlier banner. `onMeasure` also refreshes `adSize` on each pass, so
 * a measured view skips the wait. The listener given to `setAdListener` is attached only when the
 * next banner is built, so it must be set before `loadAd` to take effect.
 */
package hu.welvirel.onlineradioapplication.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import hu.welvirel.onlineradioapplication.R;

public class AdmobView extends FrameLayout {
    private AdView adView;
    private AdListener adListener;
    /**
     * Null until a measure or layout pass sees a positive width; whether it is null decides which
     * branch `loadAd` takes.
     */
    AdSize adSize;
    private final DisplayMetrics mDisplayMetrics = new DisplayMetrics();

    public AdmobView(Context context) {
        super(context);
    }

    public AdmobView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdmobView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void loadAd(){
        if(adSize == null){
            // Wait for the first layout pass so the banner can be sized to the view's width
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Sizes are converted to dp because the adaptive banner size is requested with
                    // a dp width. The height is only checked to confirm the view has really been
                    // laid out.
                    int adWidth = pxToDp(getMeasuredWidth());
                    int adHeight = pxToDp(getMeasuredHeight());
                    if(adWidth > 0 && adHeight > 0){
                        // The listener removes itself before reloading, so the size is computed
                        // once. Passes where either dimension is still 0 leave it registered for
                        // the next layout.
                        getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        adSize = AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(getContext(), adWidth);
                        loadAd();
                    }
                }
            });
        }
        else{
            // The previous banner is destroyed before it is replaced, so only one `AdView` stays
            // alive in this frame.
            if(adView != null) adView.destroy();
            adView = new AdView(getContext());
            String adUnitId = getContext().getString(R.string.adID);

            adView.setAdUnitId(adUnitId);
            adView.setAdSize(adSize);
            adView.setAdListener(adListener);
            Log.d("CustomAdView", "Loading ad with size: " + adSize.getHeight() + "x" + adSize.getWidth());
            // Clears the frame so the new banner is its only child.
            if(getChildCount() > 0)removeAllViews();
            addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }


    /**
     * Truncates toward zero: 1080 px at density 2.75 gives 392.7, returned as 392 dp.
     */
    private int pxToDp(int px)
    {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return (int) (px / displayMetrics.density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Spec sizes are taken as they are, whatever the measure mode, and become this view's own
        // size.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        // The banner is measured to exactly the frame's size.
        if(adView != null) adView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        int adWidth = pxToDp(getMeasuredWidth());
        int adHeight = pxToDp(getMeasuredHeight());
        // Recomputed on every measure pass with a width, so adSize is usually non-null after the
        // first layout and later loadAd calls skip the wait.
        if(adWidth > 0) adSize = AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(getContext(), adWidth);
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }
}
