package rm.com.android.sdk.ads.mraid;

/**
 * Callbacks from the MRAID bridge to the hosting view, one per supported command or state change.
 */
public interface MraidListener
{
    void onClose();
    void onOpen( String url );
    void onExpand( String url, boolean closeOnClick );
    void onUseCustomClose(boolean useCustomClose);
    void onOrientationChange(boolean enabled, int orientation);
    void onResize(int x, int y, int width, int height, String position, boolean offScreen);
    void onReady();
    void onError( String description );
}
