/*
 * Opens a link ad. The constructor takes the LINK model for its ad id from the shared AdCache, and
 * open hands the model's click handler to ClickHandler, then tells the optional listener of the
 * click.
 */
package rm.com.android.sdk.ads.link;

import android.app.Activity;

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.RmListener;
import rm.com.android.sdk.ad.model.ClickModel;
import rm.com.android.sdk.cache.click.ClickHandler;
import rm.com.android.sdk.network.AdCache;

public class LinkOpener
{
    private Activity activity;
    private ClickModel model;
    private RmListener.Open listener;
    private String adId;

    public LinkOpener(Activity activity, String adId, RmListener.Open listener)
    {
        this.activity = activity;
        this.adId = adId;
        this.listener = listener;
        this.model = (ClickModel) AdCache.getInstance().takeAd(Rm.AdUnit.LINK, adId);
    }

    public void open()
    {
        // With no model, nothing opens and the listener is not told.
        if (this.model == null) return;

        new ClickHandler(activity, model.getClickHandler()).handleClick(Rm.AdUnit.LINK, this.adId, model.getFetchId());
        if ( listener != null ) listener.onRmAdClicked();
    }
}
