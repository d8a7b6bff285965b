// Stand-in for Huawei Ads Kit's BannerView: shows a plain box with the word "Ad"; the real kit
// fetches the banner from Huawei's ad servers. loadAd reports onAdLoaded when a size and ad id are
// set, and a click on a loaded box reports onAdClicked and onAdOpened.
package com.huawei.hms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class BannerView extends View {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BannerAdSize bannerAdSize;
    private String adId;
    private AdListener adListener;
    private boolean loaded;
    private boolean destroyed;

    public BannerView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(200, 230, 255));
        textPaint.setColor(Color.rgb(33, 33, 33));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(16 * getResources().getDisplayMetrics().density);
        setOnClickListener(v -> {
            if (loaded && adListener != null) {
                adListener.onAdClicked();
                adListener.onAdOpened();
            }
        });
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public String getAdId() {
        return adId;
    }

    public void setBannerAdSize(BannerAdSize bannerAdSize) {
        this.bannerAdSize = bannerAdSize;
        requestLayout();
    }

    public BannerAdSize getBannerAdSize() {
        return bannerAdSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * The adParam argument is ignored here, unlike the real BannerView, which sends its options
     * with the ad request.
     */
    public void loadAd(AdParam adParam) {
        if (destroyed) {
            return;
        }
        boolean ready = bannerAdSize != null && adId != null && !adId.isEmpty();
        handler.post(() -> {
            loaded = ready;
            invalidate();
            if (adListener == null) {
                return;
            }
            if (ready) {
                adListener.onAdLoaded();
            } else {
                adListener.onAdFailed(1);
            }
        });
    }

    /** Drops pending callbacks and the listener; later loads are ignored. */
    public void destroy() {
        destroyed = true;
        loaded = false;
        adListener = null;
        handler.removeCallbacksAndMessages(null);
    }

    public boolean isLoaded() {
        return loaded;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = bannerAdSize == null ? 0 : Math.round(bannerAdSize.getWidth() * density);
        int height = bannerAdSize == null ? 0 : Math.round(bannerAdSize.getHeight() * density);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText("Ad", getWidth() / 2f, y, textPaint);
    }
}
