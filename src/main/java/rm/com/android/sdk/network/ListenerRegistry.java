package rm.com.android.sdk.network;

import java.util.HashMap;

import rm.com.android.sdk.RmListener;

/**
 * Hands a Show listener from the caller of showAd to the RmInterstitial activity, by placement id.
 */
public class ListenerRegistry {
    private static final ListenerRegistry instance = new ListenerRegistry();

    /**
     * One listener per placement id: a later put for the same id replaces the earlier one.
     */
    private final HashMap<String, RmListener.Show> listeners = new HashMap<>();

    public static ListenerRegistry getInstance() {
        return instance;
    }

    /**
     * Synchronized because showAd puts on the caller's thread and the activity gets later.
     */
    public synchronized void put(String placementId, RmListener.Show listener) {
        listeners.put(placementId, listener);
    }

    public synchronized RmListener.Show get(String placementId) {
        return listeners.get(placementId);
    }
}
