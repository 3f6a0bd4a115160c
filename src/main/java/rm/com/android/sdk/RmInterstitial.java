/*
 * Shows a full-screen ad. It reads the placement id and ad unit from the Intent that launched it,
 * takes the Show listener registered for that placement, and lets an AdContainer build the view.
 * Back presses, pauses and configuration changes are all handed to that container.
 */
package rm.com.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import rm.com.android.sdk.network.ListenerRegistry;
import rm.com.android.sdk.ads.fullscreen.AdContainer;

public class RmInterstitial extends Activity {

    /**
     * Created in onCreate. The back, pause and configuration handlers all use it and assume
     * onCreate has already run.
     */
    private AdContainer adContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(android.R.style.Theme_Translucent);

        Intent intent = getIntent();
        String placementId = intent.getStringExtra("placementId");
        Rm.AdUnit adUnit =
                (Rm.AdUnit) intent.getSerializableExtra("adUnit");
        // The listener is looked up by placement id, so the launching code must register it under
        // that same id before starting this activity.
        RmListener.Show showListener =
                ListenerRegistry.getInstance().get(placementId);

        adContainer = new AdContainer(this,
                placementId,
                showListener,
                adUnit);

        // Window features must be requested before setContentView, which is why this comes ahead
        // of adding the view.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        View adView = adContainer.getView();
        if (adView == null) {
            // With no view, the activity stays open with no content set.
            return;
        }
        setContentView(adView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so pressing back does not finish the activity by
        // itself; the container decides what happens.
        adContainer.handleBack();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This runs on every pause, not only when the activity is finishing.
        adContainer.release();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Android calls this instead of restarting the activity only for configuration changes the
        // activity is declared to handle.
        adContainer.onConfigurationChanged();
    }
}
