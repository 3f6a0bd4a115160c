package rm.com.android.sdk.ads.nativeAd;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.ads.mraid.MraidView;
import rm.com.android.sdk.util.BidCache;
import rm.com.android.sdk.util.BidTier;

/**
 * Class that contains the content of a native ad.
 */
public class RMNativeViewStandard extends RelativeLayout {

    //region inner variables
    private final String modelNullMessage = "Couldn't retrieve Native Ad model from storage";
    private Activity activity;
    private View contentView;
    private String html;

    private int viewHeight;
    private int viewWidth;

    /**
     * These are static, so chooseBaseSize on one view changes the base size seen by every other
     * instance.
     */
    private static float baseWidth = 320;
    private static float baseHeight = 50;

    private float screenWidth;
    private float screenHeight;

    private boolean displayed;
    private boolean ready;
    private NativeAdController controller;
    //endregion

    //region constructors
    public RMNativeViewStandard(Activity activity, NativeAdController controller) {
        super(activity);

        this.activity = activity;
        this.controller = controller;
    }

    /**
     * Reports ad to {@link NativeAdController}
     */
    public void load() {
        // The flags are reset before binding, so a reloaded view reports its display again.
        displayed = false;
        ready = false;
        // The size must be computed before bindView, since loadContent uses viewWidth and
        // viewHeight to lay out the content.
        updateSize();
        controller.bindView(this);
    }

    /**
     * Checks if banner's size is possible and sets it's size
     */
    private void updateSize() {
        chooseBaseSize();

        // Explicit positive layout params win over the parent; negative values such as
        // MATCH_PARENT or WRAP_CONTENT fall through to the parent check.
        if (getLayoutParams() != null && getLayoutParams().width > 0 && getLayoutParams().height > 0) {

            float width = getLayoutParams().width;
            // The height keeps the banner ratio; with a 320x50 base and a width of 640 this gives
            // 100.
            float height = ((width * baseHeight) / baseWidth);

            // If the ratio-derived height does not fit, height is clamped and width shrinks to
            // match, so the box always fits both limits.
            if (height > getLayoutParams().height) {
                height = getLayoutParams().height;
                width = ((height * baseWidth) / baseHeight);
            }

            viewWidth = ((int) width);
            viewHeight = ((int) height);
            return;
        }

        if (getParent() != null) {
            View parent = ((View) getParent());

            if (parent.getHeight() > 0 && parent.getWidth() > 0) {
                float width = parent.getWidth();
                float height = ((width * baseHeight) / baseWidth);

                if (height > parent.getHeight()) {
                    height = parent.getHeight();
                    width = ((height * baseWidth) / baseHeight);
                }

                viewWidth = ((int) width);
                viewHeight = ((int) height);
            } else if (parent.getWidth() > 0) {
                float width = parent.getWidth();
                viewWidth = ((int) width);
                viewHeight = ((int) ((width * baseHeight) / baseWidth));
            } else if (parent.getHeight() > 0) {
                float height = parent.getHeight();
                viewHeight = ((int) height);
                viewWidth = ((int) ((height * baseWidth) / baseHeight));
            } else {
                // With no measured parent size the shorter screen side is used as width, so
                // orientation does not change the result.
                float width = Math.min(screenHeight, screenWidth);
                viewWidth = ((int) width);
                viewHeight = ((int) ((width * baseHeight) / baseWidth));
            }
        } else {
            // screenWidth and screenHeight are set in isLargeScreen, called through chooseBaseSize
            // at the start of this method.
            float width = Math.min(screenHeight, screenWidth);
            viewWidth = ((int) width);
            viewHeight = ((int) ((width * baseHeight) / baseWidth));
        }
    }

    //endregion

    //region internal methods

    /**
     * Loads an mraid view to display current native ad
     *
     * @param html        html body that must be loaded into webview
     */
    public void loadContent(String html, final String placementId, boolean allowSkip) {
        this.html = html;
        contentView = new MraidView(activity, this,
                Rm.AdUnit.NATIVE, placementId, allowSkip, new MraidView.MraidListener() {
            @Override
            public void onNavigation(String url, boolean wasClick, boolean wasHtmlCreative) {
                // Every navigation, click or not, stamps tier T7 before the click is routed.
                BidCache.recordBid(Rm.AdUnit.NATIVE, placementId, BidTier.T7, System.currentTimeMillis());

                if (wasClick)
                    createClickListener().onClick(null);
                else {
                    createUrlClickListener(url).onClick(null);
                }
            }

            @Override
            public void onLoadError(Integer errorCode, String description, String failingUrl) {
                controller.onWebError(errorCode, description, failingUrl);
            }

            @Override
            public void onClose() {
                // The creative's close command: the content is released.
                release();
            }
        });

        centerContent();
        setGravity(Gravity.CENTER);
        setPadding(0, 0, 0, 0);
        addView(contentView);
        // true makes the first global layout where the content is shown load the html into the
        // WebView.
        observeLayout(true);
    }

    /**
     * Generates a click listener that points to the current controller onclick method
     * that way, the native view doesn't have to care what should be done on click
     *
     * @return click listener
     */
    private OnClickListener createClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.reportClick();
                release();
            }
        };
    }

    /**
     * Generates a click listener that passes the given url to the controller
     * that way, the native view doesn't have to care what should be done on click
     *
     * @return click listener
     */
    private OnClickListener createUrlClickListener(final String url) {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.handleClickUrl(url);
                release();
            }
        };
    }

    /**
     * Observes if view isn't shown already and calls displayed if it is
     *
     * @param doWebviewLoad if true, it will call load of the WebView
     */
    private void observeLayout(final boolean doWebviewLoad) {

        ViewTreeObserver observer = contentView.getViewTreeObserver();
        if (observer != null)
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The displayed flag makes this run once per load; once displayed, each
                    // listener removes itself.
                    if (contentView != null &&
                            contentView.isShown() &&
                            !displayed) {
                        // The html loads only once the view is visible, so nothing is fetched for
                        // a hidden ad.
                        if (doWebviewLoad && contentView instanceof WebView)
                            ((WebView) contentView).
                                    loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

                        displayed = true;
                        controller.reportDisplayed();
                    }
                    if (contentView != null && displayed)
                        contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
    }

    /**
     * Sets the content view layout params
     */
    private void centerContent() {
        LayoutParams layoutParams =
                new LayoutParams(viewWidth, viewHeight);
        layoutParams.addRule(CENTER_HORIZONTAL);

        contentView.setLayoutParams(layoutParams);
    }

    /**
     * Hide view without releasing content
     */
    public void hide() {
        detachContent(false);
    }

    /**
     * Release view's content
     */
    public void release() {
        detachContent(true);
    }

    /**
     * Shows view after hiding
     */
    public void show() {
        if (contentView != null) {
            removeAllViews();
            addView(contentView);
        }
    }

    /**
     * Detaches the inner view from parent, optionally removing it's reference
     *
     * @param fullRelease if true, will remove reference to contentView of the view
     */
    private void detachContent(final boolean fullRelease) {
        if (contentView != null) {
            // Removal is posted to the main looper, so detaching is safe to call from any thread
            // but takes effect later.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // An earlier queued full release may already have dropped the content.
                    if (contentView == null) return;

                    ViewGroup parent = ((ViewGroup) contentView.getParent());
                    // If the content has no parent, the reference is kept even on a full release.
                    if (parent != null) {
                        parent.removeView(contentView);

                        if (fullRelease)
                            contentView = null;
                    }
                }
            });
        }
    }

    /**
     * Knowing the measurements of the current screen, will choose which size
     * of banner we will use as our view's base size.
     */
    private void chooseBaseSize() {
        if (isLargeScreen()) {
            baseWidth = 728;
            baseHeight = 90;
        } else {
            baseWidth = 320;
            baseHeight = 50;
        }
    }

    /**
     * Return true if the screen's smaller side is at least 600dp
     */
    private boolean isLargeScreen() {

        DisplayMetrics metrics = new DisplayMetrics();

        screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();

        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);


        float target = 600;
        // The navigation bar height is added back because the reported display size excludes it; a
        // 360dp-wide phone stays below 600dp.
        float size = (Math.min(screenWidth / metrics.density, screenHeight / metrics.density)) + (getNavigationBarHeight(activity) / metrics.density);

        if (size >= target)
            return true;

        return false;
    }

    /**
     * Returns the height of the navigation bar in pixels, 0 if none
     */
    private float getNavigationBarHeight(Context ctx) {
        Resources resources = ctx.getResources();
        // The id is 0 when the platform has no such dimension, and 0 pixels is then returned.
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (id > 0) {
            return resources.getDimensionPixelSize(id);
        }
        return 0;
    }
    //endregion

}
