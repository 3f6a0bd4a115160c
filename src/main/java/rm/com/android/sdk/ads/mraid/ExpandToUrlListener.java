/*
 * Finishes an expand-to-URL request once MraidView.expandToUrl's page download completes. A
 * non-empty result is loaded as HTML, together with the MRAID script, into the owner's
 * expandedView. The owner is then marked EXPANDED_TO_URL and that view is attached full-screen to
 * the activity. The default close button is added unless either flag suppresses it.
 */
package rm.com.android.sdk.ads.mraid;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import rm.com.android.sdk.cache.AdDownloader;
import rm.com.android.sdk.util.DebugLog;

class ExpandToUrlListener implements AdDownloader.PageLoader.OnPageLoadedListener {
    final MraidView owner;
    final boolean hideCloseButton;

    ExpandToUrlListener(MraidView owner, boolean hideCloseButton) {
        this.owner = owner;
        this.hideCloseButton = hideCloseButton;
    }

    @Override
    public void onPageLoaded(final String url) {
        // An empty or null result does nothing: the owner keeps its previous state and no view is
        // attached.
        if (!TextUtils.isEmpty(url)) {
            owner.expandedView.loadData(MraidBridge.buildHtml(url, "https://assets.example/mraid.js"), "text/html", null);

            DebugLog.logError("expanding to URLL : " + (int)owner.screenWidth + " x " + (int)owner.screenHeight);

            // These screen-sized params are set on the view first, but the posted task attaches it
            // with MATCH_PARENT params, and those replace them.
            RelativeLayout.LayoutParams fullscreenLayout = new RelativeLayout.LayoutParams((int)owner.screenWidth, (int)owner.screenHeight);
            fullscreenLayout.setMargins(0,0,0,0);
            fullscreenLayout.addRule(RelativeLayout.RIGHT_OF);

            owner.state = MraidView.ViewState.EXPANDED_TO_URL;
            owner.removeView(owner.expandedView);
            owner.expandedView.setLayoutParams(fullscreenLayout);
            // Posting keeps the attach ahead of showCloseButton's own posted attach, so the button
            // lands above the expanded page.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams fullscreenLayout = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    owner.activity.addContentView(owner.expandedView, fullscreenLayout);
                }
            });

            // useCustomClose is read from the owner at load time, not at the moment of the expand
            // request.
            if (!hideCloseButton && !owner.useCustomClose) {
                owner.showCloseButton(owner.expandedView);
            }
        }
    }
}
