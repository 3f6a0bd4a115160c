/*
 * Shows one banner creative inside a RelativeLayout. loadAd sizes the slot, then BannerController
 * calls back into showImage for a bitmap or loadWebAd for MRAID markup. Either path adds a
 * centered ad view and waits for the first layout in which it is shown, then loads the markup or
 * reports an impression and signals display. Clicks release the ad view and may ask the controller
 * to reload, which runs loadAd again.
 */
package rm.com.android.sdk.ads.banner;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.ads.mraid.MraidBridge;
import rm.com.android.sdk.ads.mraid.MraidView;
import rm.com.android.sdk.util.BidCache;
import rm.com.android.sdk.util.BidTier;
import rm.com.android.sdk.util.ErrorReport;

public class RMBannerView extends RelativeLayout
{
    private Activity activity;

    View adView;
    private float screenWidth;
    private float screenHeight;
    private int adWidth;
    private int adHeight;
    private BannerController controller;
    private String adMarkup; //used by webview ads
    private boolean ready;
    private boolean layoutDone;
    private int orientation;



    /**
     * These are static, so all banner views share whichever ratio applyBaseSize set last.
     */
    private static float baseWidth = 320;
    private static float baseHeight = 50;

    public RMBannerView(Activity activity, BannerController controller)
    {
        super(activity);
        this.activity = activity;
        this.controller = controller;
    }
    public void loadAd(boolean closeActivityOnClick)
    {
        layoutDone = false;
        ready = false;
        // computeSize runs before the controller callback because centerAdView sizes the new ad
        // view from adWidth and adHeight.
        computeSize();
        setBackgroundColor(Color.TRANSPARENT);
        controller.loadBanner(this, closeActivityOnClick);
        orientation = getResources().getConfiguration().orientation;
    }

    public void showImage(Bitmap image, boolean closeOnClick)
    {
        adView = new ImageView(activity);
        ((ImageView) adView).setImageBitmap(image);
        centerAdView();
        // A tap always reports the click and releases the view; closeOnClick only decides whether
        // a reload follows.
        adView.setOnClickListener(createCloseListener(closeOnClick));
        this.addView(adView);
        waitForLayout(false);
    }

    public void loadWebAd(String markup, final String adId, boolean closeOnClick)
    {
        this.adMarkup = markup;
        adView = new MraidView( activity, this, Rm.AdUnit.BANNER, adId, closeOnClick,
            new MraidView.MraidListener(){
                public void onNavigation(String urlToOpen, boolean closeRequested, boolean closeOnClick)
                {
                    // Each navigation stamps tier T7. A close request takes the same path as an
                    // image tap, and any other navigation takes the url click path, both with a
                    // null view.
                    BidCache.recordBid(Rm.AdUnit.BANNER, adId, BidTier.T7, System.currentTimeMillis());
                    if ( closeRequested )
                    {
                        createCloseListener(closeOnClick).onClick(null);
                    } else
                    {
                        createClickListener(urlToOpen).onClick(null);
                    }
                }

                public void onLoadError(Integer errorCode, String errorMessage, String urlOfFailure)
                {
                    controller.onWebViewFailed(errorCode, errorMessage, urlOfFailure);
                    // The report carries a fresh Exception and is tagged with the error code, the
                    // banner unit and the failing url.
                    new ErrorReport.ErrorReportBuilder(new Exception() )
                            .setLocation( "onrmWebViewFailed : " + errorCode )
                            .setAdUnit( Rm.AdUnit.BANNER )
                            .setUrl( urlOfFailure )
                            .build().sendInBackground();
                }

                public void onClose()
                {
                    // The creative's close command: the banner is released, clearing adView on
                    // the next main-loop pass.
                    RMBannerView.this.release();
                }
        } );
        centerAdView();
        setGravity(Gravity.CENTER);
        setPadding(0, 0, 0, 0);
        addView(adView);
        waitForLayout(true);
    }

    /**
     * Web ads get their markup only once the view is shown, and image ads get an impression report
     * instead; web ads report none here. If adView or its observer is null, no listener is added
     * and notifyDisplayed never fires.
     */
    private void waitForLayout(final boolean loadData)
    {
        if ( adView == null ) return;
        ViewTreeObserver observer = adView.getViewTreeObserver();
        if ( observer == null ) return;
        observer.addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    public void onGlobalLayout()
                    {
                        // Kept until the view is shown, so a layout while it is still hidden
                        // does not lose the load and the callbacks.
                        if ( adView != null && adView.isShown() && !layoutDone )
                        {
                            adView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            if ( loadData )
                            {
                                // MraidBridge wraps the markup with the MRAID script url, and the
                                // page loads with a null base url. layoutDone and notifyDisplayed
                                // follow even when adView is not a WebView.
                                if ( adView instanceof WebView )
                                    ((WebView)adView).loadDataWithBaseURL(null,
                                        MraidBridge.buildHtml( adMarkup ,
                                        "https://assets.example/mraid.js" ), "text/html", "UTF-8", null);
                            }
                            else
                            {
                                controller.reportImpression();
                            }
                            layoutDone = true;
                            controller.notifyDisplayed();
                        }
                    }
                }
        );
    }

    private void centerAdView()
    {
        LayoutParams params = new LayoutParams(adWidth, adHeight);
        params.addRule(CENTER_IN_PARENT);
        params.setMargins(0, 0, 0, 0);
        adView.setLayoutParams(params);
    }

    /**
     * The url is reported before the view is released, and a fresh banner is requested whatever
     * closeOnClick was.
     */
    private View.OnClickListener createClickListener(final String url)
    {
        return new View.OnClickListener()
        {
            public void onClick(View v)
            {
                controller.onLinkClicked(url);
                RMBannerView.this.release();
                controller.reloadBanner(RMBannerView.this);
            }
        };
    }

    /**
     * Used for image taps and MRAID close requests.
     */
    private View.OnClickListener createCloseListener(final boolean closeOnClick)
    {
        return new View.OnClickListener()
        {
            public void onClick(View v)
            {
                controller.onBannerClicked();
                RMBannerView.this.release();
                if ( closeOnClick ) controller.reloadBanner(RMBannerView.this);
            }
        };
    }

    /**
     * Re-adds the view kept by hide. Once a release has run its posted step, adView is null and
     * this does nothing.
     */
    public void show()
    {
        if ( adView != null )
        {
            removeAllViews();
            addView(adView);
        }
    }

    public void hide() { removeView( false ); }

    public void release() { removeView( true ); }


    /**
     * Children go at once, but detaching adView from any parent and clearing the field are posted
     * to the main looper. adView therefore stays set until that pass runs, and hide passes false
     * so show can reuse it.
     */
    private void removeView( final boolean clearView )
    {
        removeAllViews();
        if ( adView != null ) new Handler(Looper.getMainLooper()).post( new Runnable()
        {
            public void run()
            {
                if (adView != null)
                {
                    ViewGroup parent = ((ViewGroup) adView.getParent());
                    if (parent != null)
                    {
                        parent.removeView(adView);
                    }
                }
                if (clearView)
                {
                    adView = null;
                }
            }
        });
    }

    /**
     * Picks the pixel size from the first usable source: this view's explicit size, the parent's
     * width and height, the parent's width alone, its height alone, and finally the shorter screen
     * side. With two bounds the ratio is fit inside them: on the 320x50 base, bounds of 640x200
     * give 640x100, while 640x80 give 512x80.
     */
    private void computeSize()
    {
        applyBaseSize();

        // Both must be positive, which excludes MATCH_PARENT and WRAP_CONTENT because those
        // constants are negative.
        if ( getLayoutParams() != null && getLayoutParams().width > 0 && getLayoutParams().height > 0)
        {
            float virtualWidth = getLayoutParams().width;
            float virtualHeight = virtualWidth*baseHeight/baseWidth;
            if (virtualHeight > getLayoutParams().height)
            {
                virtualHeight = getLayoutParams().height;
                virtualWidth = virtualHeight*baseWidth/baseHeight;
            }
            adWidth = (int) virtualWidth;
            adHeight = (int) virtualHeight;
        }
        else if (getParent() != null && ((View) getParent()).getHeight() > 0 && ((View) getParent()).getWidth() > 0)
        {
            float virtualWidth = ((View) getParent()).getWidth();
            float virtualHeight = virtualWidth*baseHeight/baseWidth;
            if (virtualHeight > ((View) getParent()).getHeight())
            {
                virtualHeight = ((View) getParent()).getHeight();
                virtualWidth = virtualHeight*baseWidth/baseHeight;
            }
            adWidth = (int) virtualWidth;
            adHeight = (int) virtualHeight;
        }
        else if (getParent() != null && ((View) getParent()).getWidth() > 0)
        {
            float virtualWidth = ((View) getParent()).getWidth();
            float virtualHeight = virtualWidth*baseHeight/baseWidth;
            adWidth = (int) virtualWidth;
            adHeight = (int) virtualHeight;
        }
        else if (getParent() != null && ((View) getParent()).getHeight() > 0)
        {
            float virtualHeight = ((View) getParent()).getHeight();
            float virtualWidth = virtualHeight*baseWidth/baseHeight;
            adWidth = (int) virtualWidth;
            adHeight = (int) virtualHeight;
        }
        else
        {
            // applyBaseSize has already read the screen size. A 1080x1920 screen gives 1080x168 on
            // the 320x50 base.
            float virtualWidth = Math.min(screenHeight, screenWidth);
            adWidth = (int) virtualWidth;
            adHeight = (int) (virtualWidth*baseHeight/baseWidth);
        }
    }

    // leaderboard proportions on tablets, standard banner proportions otherwise
    private void applyBaseSize()
    {
        if ( isTabletSized() )
        {
            baseWidth = 728;
            baseHeight = 90;
        } else
        {
            baseWidth = 320;
            baseHeight = 50;
        }
    }

    /**
     * Counts as a tablet when the shorter screen side in dp, plus the navigation bar height in dp,
     * reaches 600. At density 2, 1200x1920 px gives 600 dp and qualifies with no bar. At density
     * 3, 1080x1920 gives 360 dp plus the bar.
     */
    private boolean isTabletSized()
    {
        readScreenSize();
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float dpWidth = screenWidth / metrics.density;
        float dpHeight = screenHeight / metrics.density;

        if ( ( dpWidth > dpHeight ? dpHeight : dpWidth ) + (getNavigationBarHeight( activity ) / metrics.density) >= 600)
            return true;
        return false;
    }

    private void readScreenSize()
    {
        screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
    }

    private float getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the dimension is absent, and the bar height then counts as
        // 0.
        int id = resources.getIdentifier( "navigation_bar_height", "dimen", "android" );
        if (id > 0) return resources.getDimensionPixelSize(id);
        else return 0;
    }
}
