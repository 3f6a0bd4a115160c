/*
 * Nine tiers; BidCache maps T0 to T7 onto matrix cells and ignores T8.
 */
package rm.com.android.sdk.util;

public enum  BidTier {
    T0,
    T1,
    T2,
    T3,
    T4,
    T5,
    T6,
    T7,
    T8
}
