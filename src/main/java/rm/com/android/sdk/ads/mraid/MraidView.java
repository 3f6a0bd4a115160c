package rm.com.android.sdk.ads.mraid;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.cache.AdDownloader;
import rm.com.android.sdk.info.DeviceInfo;
import rm.com.android.sdk.util.BidCache;
import rm.com.android.sdk.util.BidTier;
import rm.com.android.sdk.util.DebugLog;
import rm.com.android.sdk.util.ErrorReport;
import rm.com.android.sdk.util.RmLog;
import rm.com.android.sdk.util.SdkUtils;

public class MraidView extends WebView {
    private final ViewGroup parentContainer;
    Activity activity;
    private final Rm.AdUnit adUnit;
    /**
     * Once set it is never cleared by this class, so every later non-mraid navigation is swallowed
     * for the life of the view.
     */
    private boolean urlHandled;
    /**
     * Null when the ad unit's camel-case name matches neither placement label.
     */
    private final PlacementType placementType;
    /**
     * The activity's requested orientation, captured by the first lockOrientation call; null means
     * nothing has been saved, and applyOrientation with forceToNormal restores and clears it.
     */
    private Integer savedOrientation;
    /**
     * Package-visible so ExpandToUrlListener can switch it to EXPANDED_TO_URL once the page loads.
     */
    ViewState state;
    /**
     * Display size in pixels from updateScreenSize, refreshed on construction, on expand and on
     * orientation changes while expanded, but not on resize.
     */
    float screenWidth;
    float screenHeight;
    /**
     * True while resize may capture defaultLayoutParams again; a successful resize clears it, and
     * each refusal and closeAd set it back.
     */
    private boolean defaultLayoutActive = true;
    /**
     * Built from getRight and getBottom before the view leaves its container; closeView and
     * closeAd both read it, so it has to be set before either runs.
     */
    private ViewGroup.LayoutParams defaultLayoutParams;
    private final MraidListener listener;
    /**
     * Page download for expandToUrl; a new one starts only when none exists or the last one has
     * FINISHED.
     */
    private AdDownloader.PageLoader urlLoader;
    /**
     * State label sent in the ready event: "default" for the inline view, "expanded" for the view
     * created by expandToUrl.
     */
    private String initialState;
    /**
     * Second view created by expandToUrl; while it is non-null, closeView detaches it instead of
     * the view it was given.
     */
    MraidView expandedView;
    private String placementId;
    private final int cancelErrorCode = 1234;
    /**
     * Holds whichever close button was built last, since showCloseButton and buildCloseLayout both
     * overwrite it; closeView hides the current one.
     */
    private ImageView closeButton;
    boolean useCustomClose;
    /**
     * Last visibility reported to the page, so the bridge hears only real changes.
     */
    private boolean visible;
    /**
     * Run on the bridge's shrink request; for the view made by expandToUrl, it closes that
     * expansion through the view that created it.
     */
    private OnCloseListener closeCallback;
    /**
     * Configuration orientation recorded by refreshSizeAndOrientation; it starts at 0, so the
     * first orientation event after expand triggers a refresh.
     */
    private int lastOrientation;
    private OrientationEventListener orientationListener;

    /**
     * Inline form: state label "default", ViewState NORMAL and no close callback.
     */
    public MraidView(Activity context, ViewGroup parentContainer, Rm.AdUnit adUnit, String placementId, boolean interactive, MraidListener listener) {
        this(context, parentContainer, adUnit, "default", ViewState.NORMAL, placementId, null, interactive, listener);
    }

    /**
     * Stores the fields and then sets up the WebView: JavaScript and DOM storage are on; file,
     * content and cross-file URL access are off; form and password saving are off. Remote content
     * debugging is enabled only for debuggable apps on KitKat or later.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public MraidView(final Activity context, ViewGroup parentContainer, final Rm.AdUnit adUnit, String initialState, ViewState state, final String placementId, OnCloseListener closeListener, final boolean interactive, MraidListener listener) {
        super(context);

        this.listener = listener;
        placementType = PlacementType.fromLabel(adUnit.toCamelCase());
        this.adUnit = adUnit;

        activity = context;
        this.initialState = initialState;
        // Starts from the real visibility, so the first change the page hears is a genuine one.
        visible = getVisibility() == VISIBLE;
        this.state = state;
        this.parentContainer = parentContainer;
        this.placementId = placementId;
        this.closeCallback = closeListener;

        setScrollContainer(false);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setLoadsImagesAutomatically(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setSaveFormData(false);
        getSettings().setSavePassword(false);
        getSettings().setAllowFileAccess(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getSettings().setAllowContentAccess(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getSettings().setAllowFileAccessFromFileURLs(false);
            getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        // Must run before any page finishes, because onPageFinished sends the stored display size
        // in the ready event.
        updateScreenSize();

        setWebChromeClient(new WebChromeClient());
        setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                DebugLog.logError("onLoadResource"+url);
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                DebugLog.logError("onPageStarted"+url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                DebugLog.logError("shouldOverrideUrlLoading" + url);

                if (url.startsWith("mraid://")) {
                    attachBridge(url);

                    return true;
                }

                if (urlHandled) {
                    return true;
                }

                // only the first navigation is forwarded to the listener
                urlHandled = true;

                // Returning true for every URL keeps the WebView itself from ever navigating away
                // from the creative.
                listener.onNavigation(url, isClickUrl(url), interactive);

                return true;
            }

            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                DebugLog.logError("onReceivedError"+error.toString());
                super.onReceivedError(view, request, error);
                // The default implementation above hands main-frame errors to the callback below.
                if (!request.isForMainFrame())
                    listener.onLoadError(0, error.toString(), request.getUrl().toString());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                DebugLog.logError("onReceivedError"+description);

                // Main-frame errors arrive here with their numeric code, while sub-frame errors
                // from the newer callback above reach the listener with code 0.
                listener.onLoadError(errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                DebugLog.logError("onReceivedHttpAuthRequest"+host);
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                DebugLog.logError("onReceivedHttpError"+errorResponse.toString());
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // causeCode stays -1 for any error type not listed. Every branch cancels the
                // handler, so a page with any certificate error is not loaded. Each such error is
                // then sent as an error report in the background, with its cause and the page URL.
                int causeCode = -1;

                switch (error.getPrimaryError()) {
                    case SslError.SSL_NOTYETVALID:
                        causeCode = SslError.SSL_NOTYETVALID;
                        handler.cancel();
                        break;
                    case SslError.SSL_EXPIRED:
                        causeCode = SslError.SSL_EXPIRED;
                        handler.cancel();
                        break;
                    case SslError.SSL_IDMISMATCH:
                        causeCode = SslError.SSL_IDMISMATCH;
                        handler.cancel();
                        break;
                    case SslError.SSL_UNTRUSTED:
                        causeCode = SslError.SSL_UNTRUSTED;
                        handler.cancel();
                        break;
                    case cancelErrorCode:
                        handler.cancel();
                        break;
                    default:
                        handler.cancel();
                        break;
                }

                new ErrorReport.ErrorReportBuilder(new Exception())
                        .setLocation("onReceivedSslError:" + causeCode + " " + error)
                        .setAdUnit(adUnit)
                        .setUrl(view.getUrl())
                        .build().sendInBackground();
            }

            @Override
            public void onPageFinished(WebView view, final String url) {
                DebugLog.logError("onPageFinished"+url);

                // Screen position in pixels; notifyAdLayout converts it to dp along with the
                // sizes.
                int location[] = getScreenLocation(MraidView.this);
                // placementType is null for ad units other than banner and interstitial (native
                // html ads); such ads never receive the ready event and no bid is recorded.
                if(placementType!=null) {
                    notifyAdLayout(initialState, placementType.toString().toLowerCase(), (int) screenWidth,
                            (int) screenHeight, view.getWidth(), view.getHeight(),
                            location[0], location[1]);
                    // Runs on every finished page load of a banner or interstitial, stamped with
                    // the current time.
                    BidCache.recordBid(adUnit, placementId, BidTier.T6, System.currentTimeMillis());
                }
            }
        });
    }

    /**
     * True only for a URL whose text ends in "#click", which the listener receives as wasClick.
     */
    private boolean isClickUrl(final String url) {
        return url.endsWith("#click");
    }

    /**
     * INVISIBLE and GONE both count as hidden; the page is told only when the hidden or shown
     * status flips.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        boolean isVisible = visibility == VISIBLE;

        if (isVisible != visible) {
            visible = isVisible;

            MraidBridge.fireVisibilityChanged(this, visible);
        }
    }

    private void updateScreenSize() {
        // Default display size in pixels, stored as floats and truncated to int wherever it is
        // sent.
        screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
    }

    /**
     * A view with no parent is left alone, so calling this twice in a row is harmless.
     */
    private void removeFromParent(View view) {
        if (view.getParent() != null) {
            ViewGroup parentViewGroup = (ViewGroup) view.getParent();
            parentViewGroup.removeView(view);
        }
    }

    /**
     * Converts the requested dp size and offsets to pixels and places the ad relative to its
     * current screen position. Unless off-screen is allowed, it clamps the ad into the display. It
     * gives up, leaving state and layout unchanged, when the ad cannot fit or the close area falls
     * outside the content root or outside the ad. Otherwise it adds the close overlay and moves
     * this view into the activity's content view at the new rectangle.
     */
    void resize(int width, int height, int offsetX, int offsetY, String customClosePosition, boolean allowOffScreen) {
        DebugLog.logError("resizing to : " + width + " x " + height);

        // Captures the inline size only on the first resize after a restore, so repeated resizes
        // still return to the original size.
        if (defaultLayoutActive) {
            defaultLayoutParams = new RelativeLayout.LayoutParams(getRight(), getBottom());
            defaultLayoutActive = false;
        }

        int[] location = new int[2];
        this.getLocationOnScreen(location);

        int widthPx = SdkUtils.dpToPx(activity, width);
        int heightPx = SdkUtils.dpToPx(activity, height);
        int offsetXPx = SdkUtils.dpToPx(activity, offsetX);
        int offsetYPx = SdkUtils.dpToPx(activity, offsetY);

        // Offsets are measured from where the ad sits now; for example, a view at screen (0, 100)
        // with offsets of 10 and 20 dp at density 2 starts at (20, 140).
        int x = location[0] + offsetXPx;
        int y = location[1] + offsetYPx;

        Rect mraidAdRect = new Rect(x, y, x + widthPx, y + heightPx);

        if (!allowOffScreen) {
            Rect activityRect = new Rect(
                0, 0,
                activity.getWindowManager().getDefaultDisplay().getWidth(),
                activity.getWindowManager().getDefaultDisplay().getHeight()
            );

            // An ad bigger than the display cannot be clamped into it, so the request is refused,
            // and the next call may capture the default size again.
            if (mraidAdRect.width() > activityRect.width() || mraidAdRect.height() > activityRect.height()) {
                DebugLog.logError("ad cant appear inside screen");
                defaultLayoutActive = true;

                return;
            }

            // Clamps each axis into the display; for example, on a 1080 px wide display a 400 px
            // wide ad at left 900 moves to 680 (1080 - 400), and one at left -50 moves to 0.
            int offsetLeft = Math.max(activityRect.left, Math.min(mraidAdRect.left, activityRect.right - mraidAdRect.width()));
            int offsetTop = Math.max(activityRect.top, Math.min(mraidAdRect.top, activityRect.bottom - mraidAdRect.height()));

            mraidAdRect.offsetTo(offsetLeft, offsetTop);
        }

        Rect closeRect = new Rect();
        // closeRect is filled in here, and the checks below test it before the overlay is ever
        // added.
        View rlContainer = buildCloseLayout(customClosePosition, mraidAdRect, closeRect);

        // The activity's content root; its screen bounds are the area the close control must stay
        // within.
        ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
        int[] rootLocation = new int[2];
        rootView.getLocationOnScreen(rootLocation);

        Rect rootRect = new Rect();

        rootRect.set(
                rootLocation[0],
                rootLocation[1],
                rootLocation[0] + rootView.getWidth(),
                rootLocation[1] + rootView.getHeight()
        );

        if (!rootRect.contains(closeRect)) {
            DebugLog.logError("close cant appear within screen");
            defaultLayoutActive = true;

            return;
        }

        if (!mraidAdRect.contains(closeRect)) {
            DebugLog.logError("close cant appear within the resized ad");
            defaultLayoutActive = true;

            return;
        }

        addView(rlContainer, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        FrameLayout.LayoutParams resizedLayout = new FrameLayout.LayoutParams(mraidAdRect.width(), mraidAdRect.height());
        // Margins are relative to the content root, so its screen offset is subtracted; for
        // example, an ad top of 300 with a root top of 75 gives a topMargin of 225.
        resizedLayout.leftMargin = mraidAdRect.left - rootRect.left;
        resizedLayout.topMargin = mraidAdRect.top - rootRect.top;

        // State becomes RESIZED only after every check passes, and the onResize bridge callback
        // relies on that.
        state = ViewState.RESIZED;
        removeFromParent(this);
        activity.addContentView(this, resizedLayout);
    }

    /**
     * hideCloseButton true means the default close button is not added; useCustomClose suppresses
     * it too.
     */
    void expand(boolean hideCloseButton) {
        DebugLog.logError("expanding to : " + (int) screenWidth + " x " + (int) screenHeight);

        // Set before the view moves, so key handling and closeView already see EXPANDED.
        state = ViewState.EXPANDED;

        removeFromParent(this);

        setBackgroundColor(Color.TRANSPARENT);

        // Unlike resize, this captures the inline size again on every expand.
        defaultLayoutParams = new RelativeLayout.LayoutParams(this.getRight(), this.getBottom());
        // The attach runs on the main looper after this method returns, so the size sent below
        // comes from the display, not from a measured view.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams fullscreenLayout = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                fullscreenLayout.gravity = Gravity.CENTER;
                fullscreenLayout.setMargins(0,0,0,0);

                activity.addContentView(MraidView.this, fullscreenLayout);
            }
        });
        updateScreenSize();
        // show the default close button unless the ad draws its own
        if (!hideCloseButton && !useCustomClose) {
            // The button's own attach is posted after the view's, so it is added later and sits on
            // top.
            showCloseButton(this);
        }

        updateSize((int)screenWidth, (int)screenHeight);

        // Disables any earlier listener, so only one reacts to orientation events at a time.
        if (orientationListener != null) orientationListener.disable();
        orientationListener = new OrientationEventListener(activity, SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int orientation) {
                DebugLog.logError("onOrientationChanged: " + orientation);

                // Sensor events arrive for small angle changes, but only a change in the
                // configuration orientation since the last refresh triggers a new size report.
                if (getResources().getConfiguration().orientation != lastOrientation) {
                    updateScreenSize();
                    updateSize((int)screenWidth, (int)screenHeight);
                    refreshSizeAndOrientation();
                }
            }
        };

        orientationListener.enable();
    }

    /**
     * Creates the second view that will show the fetched page, with a close callback that closes
     * the expansion through this view, and starts the download. ExpandToUrlListener finishes the
     * expansion when the page arrives. While an earlier download is still running, a new request
     * replaces expandedView without starting another download.
     */
    void expandToUrl(String url, boolean hideCloseButton) {
        expandedView = new MraidView(activity, parentContainer, adUnit, "expanded", ViewState.EXPANDED_TO_URL,
            placementId, new OnCloseListener() {
            @Override
            public void onClose() {
                closeView(MraidView.this);
            }
        }, true, listener);
        // Captured here because closeView reads it after the URL expansion is closed.
        defaultLayoutParams = new RelativeLayout.LayoutParams(this.getRight(), this.getBottom());

        if (urlLoader == null || urlLoader.getStatus() == AsyncTask.Status.FINISHED) {
            urlLoader = new AdDownloader.PageLoader(url, new ExpandToUrlListener(this, hideCloseButton));
            urlLoader.execute();
        }
    }

    /**
     * Builds the default close button from an embedded PNG; tapping it runs closeView on this
     * view. The button is attached to the activity's content view, above whatever was attached
     * before it.
     */
    void showCloseButton(final WebView view) {

        closeButton = new ImageView(activity);
        byte[] decodedString = Base64.decode(SdkUtils.closeButtonPng, Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        closeButton.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), decodedByte));
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeView(MraidView.this);
            }
        });
        // Button size and spacing are defined in dp and converted to pixels for this display.
        final int size = SdkUtils.dpToPx(activity, SdkUtils.sizeLarge);
        final int margin = SdkUtils.dpToPx(activity, SdkUtils.sizeSmall);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams closeLayout = new FrameLayout.LayoutParams(size, size);
                closeLayout.setMargins(margin, margin, 0, 0);
                closeLayout.gravity = Gravity.RIGHT;
                // Places the button near the right edge: for example, a screen width of 1080 px
                // and a margin of 16 px give a left margin of 1032 (1080 - 3 * 16).
                closeLayout.setMargins((int)screenWidth - 3 * margin, margin, 0, 0);
                activity.addContentView(closeButton, closeLayout);

            }
        });

    }

    /**
     * Builds a transparent 50 px tap area inside a full-size RelativeLayout for a resized ad. It
     * also fills closeRect with where that area lands inside mraidAdRect, using the same position
     * keyword, so resize can check the area before adding the layout.
     */
    private View buildCloseLayout(String customClosePosition, Rect mraidAdRect, Rect closeRect) {
        closeButton = new ImageView(activity);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                closeAd(v);

                DebugLog.logError("close touched!");
            }
        });
        final int size = 50;

        RelativeLayout contentView = new RelativeLayout(activity);
        contentView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        RelativeLayout.LayoutParams closeLayout = new RelativeLayout.LayoutParams(size, size);

        applyCloseAlignment(closeLayout, customClosePosition);

        contentView.addView(closeButton, closeLayout);

        // For example, "bottom-left" with an ad rectangle of (100, 200, 500, 500) gives a
        // closeRect of (100, 450, 150, 500).
        Gravity.apply(getCloseGravity(customClosePosition), size, size, mraidAdRect, closeRect);

        return contentView;
    }

    /**
     * Hides the current close button and detaches either the URL expansion or the given view. It
     * tells the page the ad closed and, when the ad was EXPANDED or RESIZED, puts the view back
     * into parentContainer. It also stops orientation tracking and restores the saved orientation.
     * Last, it reports the "default" state and the saved size.
     */
    private void closeView(WebView view) {
        if (closeButton != null) {
            closeButton.setVisibility(INVISIBLE);
            closeButton.setImageDrawable(null);
        }

        // When a URL expansion exists, only that view is detached, once; this view is not, and
        // defaultLayoutParams is not reapplied to it.
        if (expandedView != null) {
            removeFromParent(expandedView);
            MraidBridge.fireAdClosed(expandedView);
            expandedView = null;
        } else {
            removeFromParent(view);
            view.setLayoutParams(defaultLayoutParams);
            MraidBridge.fireAdClosed(this);
        }

        // EXPANDED_TO_URL is reset to NORMAL without adding anything back to parentContainer.
        if (state != ViewState.NORMAL) {
            if (state == ViewState.EXPANDED || state == ViewState.RESIZED) {
                parentContainer.addView(view, defaultLayoutParams);
            }

            state = ViewState.NORMAL;

            if (orientationListener != null) {
                orientationListener.disable();
            }

            // Restores the orientation saved before the ad locked it.
            applyOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, true);
        }

        notifyState("default");
        // Reports the saved inline size in dp, along with the view's current screen position.
        updateSize(defaultLayoutParams.width, defaultLayoutParams.height);
    }

    /**
     * Close path of the resize overlay. It works like closeView but always acts on this view and
     * ignores expandedView, and it also lets the next resize capture the default size again.
     */
    private void closeAd(View currentView) {
        defaultLayoutActive = true;

        // The view passed in is the tapped close area, which is hidden so it no longer takes taps.
        if (currentView != null) {
            currentView.setVisibility(INVISIBLE);
        }

        removeFromParent(this);
        setLayoutParams(defaultLayoutParams);
        MraidBridge.fireAdClosed(this);
        if (state != ViewState.NORMAL) {
            if (state == ViewState.EXPANDED || state == ViewState.RESIZED) {
                // put the view back into its original container
                parentContainer.addView(this, defaultLayoutParams);
            }

            state = ViewState.NORMAL;

            if (orientationListener != null) {
                orientationListener.disable();
            }

            // Restores the orientation saved before the ad locked it.
            applyOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, true);
        }

        notifyState("default");
        updateSize(defaultLayoutParams.width, defaultLayoutParams.height);
    }

    /**
     * Maps the position keyword to RelativeLayout rules that match getCloseGravity, so the drawn
     * tap area and the checked closeRect agree; an unknown keyword falls back to top-right.
     */
    private void applyCloseAlignment(RelativeLayout.LayoutParams closeLayout, String customClosePosition) {
        if (TextUtils.isEmpty(customClosePosition)) {
            closeLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            closeLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }

        if (customClosePosition.equals("top-left")) {
            closeLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            closeLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else if (customClosePosition.equals("top-right")) {
            closeLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            closeLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else if (customClosePosition.equals("center")) {
            closeLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
        } else if (customClosePosition.equals("bottom-left")) {
            closeLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            closeLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else if (customClosePosition.equals("bottom-right")) {
            closeLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            closeLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else if (customClosePosition.equals("top-center")) {
            closeLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            closeLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else if (customClosePosition.equals("bottom-center")) {
            closeLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            closeLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else {
            closeLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            closeLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
    }

    /**
     * Same keywords as applyCloseAlignment, expressed as Gravity flags for Gravity.apply; an empty
     * or unknown keyword gives top-right.
     */
    private int getCloseGravity(String customClosePosition) {
        if (TextUtils.isEmpty(customClosePosition)) {
            return Gravity.RIGHT | Gravity.TOP;
        }

        if (customClosePosition.equals("top-left")) {
            return Gravity.LEFT | Gravity.TOP;
        } else if (customClosePosition.equals("top-right")) {
            return Gravity.RIGHT | Gravity.TOP;
        } else if (customClosePosition.equals("center")) {
            return Gravity.CENTER;
        } else if (customClosePosition.equals("bottom-left")) {
            return Gravity.LEFT | Gravity.BOTTOM;
        } else if (customClosePosition.equals("bottom-right")) {
            return Gravity.RIGHT | Gravity.BOTTOM;
        } else if (customClosePosition.equals("top-center")) {
            return Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        } else if (customClosePosition.equals("bottom-center")) {
            return Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        } else {
            return Gravity.RIGHT | Gravity.TOP;
        }
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        DebugLog.logError("rm WebView dispatchKeyEventPreIme(" + event + ")");

        // Back pressed while a banner is out of NORMAL closes it and consumes the key. Other ad
        // units, other keys and key releases go on to the WebView.
        if (state != ViewState.NORMAL && event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    if (adUnit == Rm.AdUnit.BANNER) {
                        closeView(MraidView.this);

                        return true;
                    }
                    break;
            }
        }

        return super.dispatchKeyEventPreIme(event);
    }

    /**
     * Labels are compared with AdUnit.toCamelCase values; fromLabel returns null for any other
     * value, and onPageFinished uses that null to skip the ready event.
     */
    private enum PlacementType {
        INLINE("banner"),
        INTERSTITIAL("interstitial");

        private final String label;

        PlacementType(String label) {
            this.label = label;
        }

        static PlacementType fromLabel(String label) {
            for (PlacementType placementType : PlacementType.values()) {
                if (placementType.label.equals(label)) {
                    return placementType;
                }
            }

            return null;
        }
    }

    /**
     * Does nothing when the activity cannot take the orientation, or when the view is RESIZED or
     * EXPANDED_TO_URL. UNSPECIFIED with forceToNormal restores the saved orientation once;
     * UNSPECIFIED alone locks to the current device orientation. Any other value is locked
     * directly.
     */
    public void applyOrientation(int orientation, boolean forceToNormal) {
        if (!isOrientationAllowed(orientation)) {
            return;
        }

        if ((state != ViewState.EXPANDED) && (state != ViewState.NORMAL)) {

            return;
        }

        if (orientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            if (forceToNormal) {
                if (savedOrientation != null) {
                    lockOrientation(savedOrientation);
                    savedOrientation = null;
                }
            } else {
                try {
                    lockOrientation(getDeviceOrientation());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            lockOrientation(orientation);
        }
    }

    /**
     * Returns 0 when DeviceInfo reports "0" or "180", and -1 for other values or on any exception;
     * -1 is the value of SCREEN_ORIENTATION_UNSPECIFIED.
     */
    private int getDeviceOrientation() {
        try {

            DeviceInfo deviceInfo = DeviceInfo.getInstance(activity.getApplicationContext());

            String deviceOrientation = deviceInfo.getOrientation();
            if ("0".equals(deviceOrientation) || "180".equals(deviceOrientation)) {
                return 0;
            }

            if ("0".equals(deviceOrientation) || "180".equals(deviceOrientation)) {
                return 1;
            }

        } catch (Exception e) {
            // no-op
        }

        return -1;
    }

    boolean isOrientationAllowed(int orientation) {
        // Accepted before any lookup, because UNSPECIFIED is also the value used to restore the
        // saved orientation.
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            return true;
        }

        if (activity == null) {
            // If there's no activity, the orientation can't be changed.
            return false;
        }

        ActivityInfo info = null;
        try {
            info = activity
                .getPackageManager()
                .getActivityInfo(
                    new ComponentName(activity, activity.getClass()), 0
                );

        } catch (PackageManager.NameNotFoundException ex) {
            // If the activity can't be looked up, the orientation change is not allowed.
            return false;
        }

        int currentOrientation = info.screenOrientation;

        if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            // If the activity orientation is not defined, then any device
            // orientation change is allowed, as long as configChanges is set
            // to handle it.

            // orientation and screenSize are handled if our API level is 13 or greater
            boolean hasOrientation = SdkUtils.hasBit(info.configChanges, ActivityInfo.CONFIG_ORIENTATION);
            boolean handlesOrientation = hasOrientation;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                boolean hasScreenSize = SdkUtils.hasBit(info.configChanges, ActivityInfo.CONFIG_SCREEN_SIZE);

                // For example, configChanges with orientation but not screenSize gives false on
                // API 13 and up, but true below it.
                handlesOrientation = handlesOrientation && hasScreenSize;
            }

            return handlesOrientation;
        }
        // If the activity orientation is defined, the configChanges property
        // is ignored, and the change is allowed if the orientation matches the
        // requested device orientation.
        return currentOrientation == orientation;
    }

    /**
     * Only the first lock saves the activity's prior request, so later locks cannot overwrite the
     * value that applyOrientation restores. The change is posted to the main looper, and the page
     * hears the new size only if the activity accepted the requested orientation.
     */
    private void lockOrientation(final int orientation) {
        if (savedOrientation == null) {
            savedOrientation = activity.getRequestedOrientation();
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                activity.setRequestedOrientation(orientation);

                if (activity.getRequestedOrientation() == orientation) {
                    refreshSizeAndOrientation();
                }
            }
        });
    }

    /**
     * Sends the size and current screen position to the page, each converted by SdkUtils.pxToDp
     * and truncated to int.
     */
    private void updateSize(int widthPx, int heightPx) {
        int[] currentPosition = getScreenLocation(this);

        MraidBridge.fireSizeChanged(
            this,
            (int) SdkUtils.pxToDp(widthPx, activity),
            (int) SdkUtils.pxToDp(heightPx, activity),
            (int) SdkUtils.pxToDp(currentPosition[0], activity),
            (int) SdkUtils.pxToDp(currentPosition[1], activity)
        );

        DebugLog.logError("w: " + widthPx + " h: " + heightPx + " x: " + currentPosition[0] + " y: " + currentPosition[1]);
    }

    private int[] getScreenLocation(View view) {
        int[] currentPosition = new int[2];

        view.getLocationOnScreen(currentPosition);

        return currentPosition;
    }

    /**
     * Reports the current display size and stores the configuration orientation that the expand
     * listener compares against.
     */
    private void refreshSizeAndOrientation() {
        updateSize(
                activity.getWindowManager().getDefaultDisplay().getWidth(),
                activity.getWindowManager().getDefaultDisplay().getHeight()
        );
        lastOrientation = getResources().getConfiguration().orientation;
    }

    void attachBridge(final String url) {
        MraidBridge.handleUrl(this, url, new rm.com.android.sdk.ads.mraid.MraidListener() {
            @Override
            public void onClose() {
                listener.onClose();
            }

            @Override
            public void onOpen(String url) {
                // Opens from the bridge are always reported as interactive, whatever this view was
                // built with.
                listener.onNavigation(url, isClickUrl(url), true);

                // Only an expanded or resized ad has anything to close.
                if (state != ViewState.NORMAL) closeView(MraidView.this);
            }

            @Override
            public void onExpand(String url, boolean hideCloseButton) {
                DebugLog.logError("onExpand - " + url);

                // An empty URL expands this view in place, while any other URL is fetched into a
                // second view. The page hears "expanded" in both cases, before any URL expansion
                // has loaded.
                if (TextUtils.isEmpty(url)) {
                    expand(hideCloseButton);
                } else {
                    expandToUrl(url, hideCloseButton);
                }

                notifyState(ViewState.EXPANDED.toString().toLowerCase());
            }

            @Override
            public void onUseCustomClose(boolean useCustomClose) {
                MraidView.this.useCustomClose = useCustomClose;
            }

            @Override
            public void onPlayVideo(String url) {
                RmLog.debug("onPlayVideo(" + url + ")");

                // Hands the video URL to another app via ACTION_VIEW, limited to activities in the
                // browsable category.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);

                activity.startActivity(intent);
            }

            @Override
            public void onResize(int width, int height, int offsetX, int offsetY, String customClosePosition, boolean allowOffScreen) {
                resize(width, height, offsetX, offsetY, customClosePosition, allowOffScreen);
                // A refused resize leaves the state as it was.
                if (state == ViewState.RESIZED) notifyState(ViewState.RESIZED.toString().toLowerCase());
            }

            @Override
            public void onOrientationChange(boolean forceToNormal, int orientation) {
                applyOrientation(orientation, forceToNormal);
            }

            @Override
            public void onShrink() {
                // Only views built with a close callback react to shrink; the inline view has
                // none.
                if (closeCallback != null) {
                    closeCallback.onClose();
                }
            }
        });
    }

    /**
     * Sends the ready event with the screen size, view size and view position, each converted from
     * pixels to dp.
     */
    void notifyAdLayout(String currentState, String placementLabel, int screenWidth, int screenHeight, int viewWidth, int viewHeight, int viewX, int viewY) {
        MraidBridge.fireReadyEvent(
            this,
            currentState,
            placementLabel,
            (int) SdkUtils.pxToDp(screenWidth, activity),
            (int) SdkUtils.pxToDp(screenHeight, activity),
            (int) SdkUtils.pxToDp(viewWidth, activity),
            (int) SdkUtils.pxToDp(viewHeight, activity),
            (int) SdkUtils.pxToDp(viewX, activity),
            (int) SdkUtils.pxToDp(viewY, activity)
        );
    }

    /**
     * Tells the page the new state label, such as "default", "expanded" or "resized".
     */
    void notifyState(String state) {
        MraidBridge.fireStateChanged(this, state);
     }

    /**
     * EXPANDED_TO_URL applies to the owner once its URL page has loaded and to the view created
     * for that page.
     */
    enum ViewState {
        NORMAL,
        EXPANDED,
        EXPANDED_TO_URL,
        RESIZED
    }

    /**
     * Used by the view made in expandToUrl to close the expansion through the view that created
     * it.
     */
    private interface OnCloseListener {
        void onClose();
    }

    /**
     * Callbacks to the ad's host: navigations from the page and from bridge opens, load errors,
     * and the bridge's close request.
     */
    public interface MraidListener {
        void onNavigation(String url, boolean wasClick, boolean interactive);
        void onLoadError(Integer errorCode, String description, String failingUrl);

        void onClose();
    }
}
