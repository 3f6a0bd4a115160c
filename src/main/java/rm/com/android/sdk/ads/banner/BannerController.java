/*
 * Drives one banner slot by fetching the cached banner model for its ad id, handing an image or
 * HTML creative to an RMBannerView, and relaying display, click and failure outcomes to an
 * optional listener. The view calls back into it for impressions, clicks, web errors and reloads,
 * and those callbacks read the model, so loadBanner must run first.
 */
package rm.com.android.sdk.ads.banner;

import android.app.Activity;
import android.graphics.Bitmap;

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.RmInterstitial;
import rm.com.android.sdk.RmListener;
import rm.com.android.sdk.ad.model.BannerModel;
import rm.com.android.sdk.ads.cache.AdCache;
import rm.com.android.sdk.a.a.report.EventReporter;
import rm.com.android.sdk.cache.click.ClickHandler;
import rm.com.android.sdk.cache.click.ClickWebView;
import rm.com.android.sdk.util.AdEventType;
import rm.com.android.sdk.util.BidCache;
import rm.com.android.sdk.util.BidTier;
import rm.com.android.sdk.util.RmManager;

public class BannerController extends AdCache
{
    private Activity activity;
    private RmListener.Get listener;
    private String adId;

    private BannerModel model;
    private RMBannerView bannerView;

    private final String modelErrorMessage = "Couldn't retrieve Banner Model";
    private final String noCreativeMessage = "No Banner creative found";
    private final String imageErrorMessage = "Couldn't find Banner image";
    private final String webViewErrorMessage = "Error while opening Banner Ad on Webview";
    private final String reloadErrorMessage = "Failed to reload RMBanner after click";

    public BannerController(Activity activity, String adId, RmListener.Get listener)
    {
        this.activity = activity;
        this.adId = adId;
        this.listener = listener;
    }
    /**
     * Fills bannerView synchronously. An image wins over HTML when both are present, and every
     * failure reaches the listener as onRmAdFailed rather than as an exception.
     */
    public void loadBanner(RMBannerView bannerView, boolean closeOnClick)
    {
        this.bannerView = bannerView;
        this.model = (BannerModel) getModel(Rm.AdUnit.BANNER, adId);

        // validateModel returns true on failure after it has already notified the listener, so
        // returning here means nothing was shown.
        if (validateModel()) return;

        if ( this.model.getImage() != null )
        {
            Bitmap image = loadBitmap(activity, model.getImage());
            if (image != null)
            {
                this.bannerView.showImage(image, closeOnClick);
            }
            else
            {
                // A null bitmap from the inherited loader counts as a failure, and showImage is
                // not called.
                notifyFailed(imageErrorMessage);
            }
        } else if ( this.model.getHtml() != null )
        {
            this.bannerView.loadWebAd(model.getHtml(), this.adId, closeOnClick);
        }
    }

    /**
     * The view calls this once an image banner is first shown. It stamps tiers T5 and T6 with the
     * current time and sends an IMPRESSION event tagged with the model's fetch id.
     */
    public void reportImpression()
    {
        BidCache.recordBid(Rm.AdUnit.BANNER, adId, BidTier.T5, System.currentTimeMillis());
        BidCache.recordBid(Rm.AdUnit.BANNER, adId, BidTier.T6, System.currentTimeMillis());
        new EventReporter().reportEvent(activity, Rm.AdUnit.BANNER, adId, model.getFetchId(), AdEventType.IMPRESSION);
    }

    public void notifyDisplayed()
    {
        if ( listener != null ) listener.onRmAdDisplayed();
    }

    public void closeActivity()
    {
        // Only an RmInterstitial host is finished, so a banner inside an ordinary activity leaves
        // that activity open.
        if ( activity instanceof RmInterstitial ) activity.finish();
    }

    public void onBannerClicked()
    {
        // The close callback finishes an interstitial host. The listener hears of the click as
        // soon as handleClickWithListener returns.
        new ClickHandler(activity, model.getClickHandler())
            .handleClickWithListener(Rm.AdUnit.BANNER, adId, model.getFetchId(), new ClickWebView.CloseListener() {
                public void onClose() {
                    closeActivity();
                }
            });
        if ( listener != null ) listener.onRmAdClicked();
    }

    public void onLinkClicked(String url)
    {
        // Unlike onBannerClicked, this sends the CLICK event itself before notifying the listener
        // and opening the url.
        new EventReporter().reportEvent(activity, Rm.AdUnit.BANNER, adId, model.getFetchId(), AdEventType.CLICK);

        if ( listener != null ) listener.onRmAdClicked();
        new ClickHandler(activity, model.getClickHandler()).openUrlWithListener(activity, url, adId, new ClickWebView.CloseListener() {
            public void onClose() {
                closeActivity();
            }
        }, Rm.AdUnit.BANNER, model.getFetchId());
    }

    public void onWebViewFailed(int errorCode, String errorMessage, String failingUrl)
    {
        // The code, message and url are ignored, so the listener only gets the fixed web-view
        // reason.
        notifyFailed(webViewErrorMessage);
    }

    /**
     * On success the view reloads with closeOnClick true whatever it used before. On failure the
     * manager's reason is replaced by the fixed reload message.
     */
    public void reloadBanner(final RMBannerView banner)
    {
        RmManager.getInstance().loadAd(Rm.AdUnit.BANNER, adId, new RmListener.Cache()
        {
            public void onRmAdReceived()
            {
                banner.loadAd(true);
            }

            public void onRmAdNotReceived(String reason)
            {
                notifyFailed(reloadErrorMessage);
            }
        });
    }

    private boolean validateModel()
    {
        if (this.model == null)
        {
            notifyFailed(modelErrorMessage);
            return true;
        } else if (hasNoCreative())
        {
            notifyFailed(noCreativeMessage);
            return true;
        }
        return false;
    }

    private boolean hasNoCreative()
    {
        return (this.model.getImage() == null && this.model.getHtml() == null);
    }

    private void notifyFailed(String reason)
    {
        if (listener != null) listener.onRmAdFailed(reason);
    }

}
