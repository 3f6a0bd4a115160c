/*
 * RelativeLayout that shows an interstitial in one of two modes. In HTML mode, an MRAID web view
 * loads the creative once the view is first shown. In image mode, a full-screen image is chosen by
 * orientation. Each mode adds a close button in the top-right corner. Both wait for a global
 * layout with the content shown before acting: HTML mode then loads the creative, and image mode
 * tracks an impression; either way the presenter's onDisplayed is called. Clicks, navigation,
 * close and load errors are passed back to the InterstitialPresenter.
 */
package rm.com.android.sdk.ads.fullscreen;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.RmInterstitial;
import rm.com.android.sdk.ads.mraid.MraidView;
import rm.com.android.sdk.util.BidCache;
import rm.com.android.sdk.util.BidTier;
import rm.com.android.sdk.util.ErrorReport;
import rm.com.android.sdk.util.SdkUtils;

public class InterstitialView extends RelativeLayout {

    private Activity activity;
    private InterstitialPresenter presenter;

    private View contentView;
    private String html;
    private boolean loaded;

    public InterstitialView(Activity activity, InterstitialPresenter presenter) {
        super(activity);
        this.activity = activity;
        this.presenter = presenter;
    }

    /**
     * The bitmaps are kept in fields so that layoutImage can lay them out again after an
     * orientation change.
     */
    public RelativeLayout setImages(Bitmap portrait, Bitmap landscape, Bitmap close) {
        this.portrait = portrait;
        this.landscape = landscape;
        this.close = close;

        layoutImage();
        return this;
    }

    /**
     * Keeps the HTML for the deferred load in waitForLayout. Setting it also turns layoutImage
     * into a no-op for this view.
     */
    public RelativeLayout loadCreative(String html, final String adId, Bitmap close, boolean isInline) {

        this.html = html;
        this.contentView = new MraidView(activity, this, Rm.AdUnit.INTERSTITIAL, adId, isInline, new MraidView.MraidListener() {
            @Override
            public void onClose() {
                if (presenter != null) {
                    presenter.onDismiss();
                }

                if (activity instanceof RmInterstitial) {
                    activity.finish();
                }
            }

            @Override
            public void onNavigation(String url, boolean shouldDismissAd, boolean shouldOpenInNativeBrowser) {
                // Every navigation records tier T7 before it is handled, whether or not it
                // dismisses the ad.
                BidCache.recordBid(Rm.AdUnit.INTERSTITIAL, adId, BidTier.T7, System.currentTimeMillis());

                if (shouldDismissAd) {
                    // The listeners are built and called straight away with a null view. Their
                    // onClick bodies never read the view.
                    createDismissListener().onClick(null);
                } else {
                    createLinkListener(url).onClick(null);
                }
            }

            @Override
            public void onLoadError(Integer errorCode, String description, String failingUrl) {
                // The presenter reports the failure to the listener first, then an error report is
                // sent in the background with the failing URL and the code in its location text.
                presenter.onWebViewError(errorCode, description, failingUrl);
                new ErrorReport.ErrorReportBuilder(new Exception())
                        .setLocation("onrmWebViewFailed " + errorCode)
                        .setAdUnit(Rm.AdUnit.INTERSTITIAL)
                        .setUrl(failingUrl)
                        .build()
                        .sendInBackground();
            }
        });

        // The layout params must be set before addView. The content is added before the close
        // button so that the button is drawn on top of it.
        centerContent();
        bringToFront();
        addView(contentView);
        addCloseButton(close);
        waitForLayout(true);

        return this;
    }

    private void centerContent() {
        RelativeLayout.LayoutParams contentParams =
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The params already match the parent in both directions, so centring horizontally only
        // matters if the content ends up narrower than the parent.
        contentParams.addRule(CENTER_HORIZONTAL);
        contentView.setLayoutParams(contentParams);
    }

    private OnClickListener createDismissListener() {
        // Routes the click through the presenter's click handler, then takes the content off
        // screen.
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onAdClicked();
                dismiss();
            }
        };
    }

    private OnClickListener createLinkListener(final String url) {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.handleClick(url);
                dismiss();
            }
        };
    }

    /**
     * The removal is posted to the main looper, so it runs on the UI thread whichever thread calls
     * this. Only the content view is removed; the close button and this layout stay in place.
     */
    public void dismiss() {

        if (contentView != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup parent = (ViewGroup) contentView.getParent();
                    // contentView is read again when the runnable runs, so the view removed is the
                    // one current at that time.
                    if (parent != null && contentView != null) {
                        parent.removeView(contentView);
                    }
                }
            });
        }
    }

    //Image only
    Bitmap portrait, landscape, close;

    public RelativeLayout.LayoutParams image, closeButton;
    public int closeSize;

    /**
     * Runs only in image mode, where html is null or empty. It rebuilds all children from scratch
     * each time, so calling it repeatedly does not stack duplicate images or buttons.
     */
    public void layoutImage() {
        if (html == null || html.isEmpty()) {
            removeAllViews();

            // An ARGB colour: alpha 0xdd is 221 of 255, a mostly opaque black behind the image.
            setBackgroundColor(0xdd000000);
            setGravity(Gravity.TOP);
            contentView = new ImageView(activity);

            ((ImageView) contentView).setScaleType(ImageView.ScaleType.FIT_XY);
            contentView.setOnClickListener(createDismissListener());

            final int orientation = getResources().getConfiguration().orientation;

            // Only the portrait and landscape cases set a bitmap; any other orientation value
            // leaves the image empty.
            switch (orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    ((ImageView) contentView).setImageBitmap(portrait);
                    break;

                case Configuration.ORIENTATION_LANDSCAPE:
                    ((ImageView) contentView).setImageBitmap(landscape);
                    break;

            }

            image = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            addView(contentView, image);
            bringToFront();

            addCloseButton(close);
            waitForLayout(false);
        }
    }

    /**
     * Each call adds a new button. layoutImage clears the children first, but loadCreative does
     * not, so it should run only once per view.
     */
    private void addCloseButton(Bitmap bitmap) {

        ImageView closeButton = new ImageView(activity);
        closeButton.setImageBitmap(bitmap);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (presenter != null) {
                    presenter.onDismiss();
                }

                if (activity instanceof RmInterstitial) {
                    activity.finish();
                }
            }
        });

        // The button is a square of sizeLarge dp, converted to pixels, with a sizeSmall dp margin
        // from the top and right edges. The params are kept in the public fields.
        closeSize = SdkUtils.dpToPx(activity, SdkUtils.sizeLarge);
        this.closeButton = new LayoutParams(closeSize, closeSize);
        final int margin = SdkUtils.dpToPx(activity, SdkUtils.sizeSmall);
        this.closeButton.rightMargin = margin;
        this.closeButton.topMargin = margin;
        this.closeButton.addRule(ALIGN_PARENT_RIGHT);
        this.closeButton.addRule(ALIGN_TOP);
        addView(closeButton, this.closeButton);
    }

    /**
     * The loaded flag makes the load, the impression and the onDisplayed callback happen once per
     * view, even though global layout fires many times. It is never reset, so a second layoutImage
     * call does not track again. Once loaded, each listener removes itself.
     */
    private void waitForLayout(final boolean isMRAID) {
        final ViewTreeObserver observer = contentView.getViewTreeObserver();
        // If no observer is available, no listener is added, so the load, impression and
        // onDisplayed never happen for this content.
        if (observer != null) {
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (contentView != null) {
                        if (contentView.isShown() && !loaded) {

                            if (isMRAID) {
                                ((WebView) contentView).loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                            } else {
                                presenter.trackImpression();
                            }

                            loaded = true;

                            presenter.onDisplayed();
                        }
                        if (loaded)
                            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }
    }
}
