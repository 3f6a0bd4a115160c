/*
 * Declares the callbacks through which an implementer learns of MRAID creative requests, such as
 * closing, opening a url, resizing or playing video.
 */
package rm.com.android.sdk.ads.mraid;

public interface MraidListener
{
    void onClose();
    void onOpen( String url );
    void onExpand( String url, boolean hideCloseButton );
    void onUseCustomClose(boolean useCustomClose);
    void onOrientationChange(boolean enabled, int orientation);
    void onResize(int width, int height, int offsetX, int offsetY, String customClosePosition, boolean allowOffScreen);
    void onShrink();
    void onPlayVideo( String url );
}
