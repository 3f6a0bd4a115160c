/*
 * Keeps bid values in static maps for the life of the process, one Matrix3 per ad unit kind and ad
 * unit id. recordBid picks the map for the kind and creates a new Matrix3 on the first use of an
 * id. It then lets applyTier write the value into the cell chosen by the tier. findBid hands back
 * that same stored instance. Kinds outside the five handled cases are ignored when recording and
 * give null on lookup.
 */
package rm.com.android.sdk.util;

import java.util.HashMap;

import rm.com.android.sdk.Rm;

public class BidCache {
    /**
     * There is one map per kind, so the same id keeps separate matrices under different kinds; no
     * shown path removes an id for good.
     */
    private static HashMap<String, Matrix3> bannerBids = new HashMap<>();
    private static HashMap<String, Matrix3> nativeBids = new HashMap<>();
    private static HashMap<String, Matrix3> rewardedBids = new HashMap<>();
    private static HashMap<String, Matrix3> interstitialBids = new HashMap<>();
    private static HashMap<String, Matrix3> linkBids = new HashMap<>();

    /**
     * Sets one cell and leaves the cells set by earlier calls as they were; for example, recording
     * T0 and then T4 for id "a" under BANNER leaves both M00 and M11 set in one matrix. A null
     * adUnit or tier throws NullPointerException at the switch.
     */
    public static void recordBid(Rm.AdUnit adUnit, String adUnitId, BidTier tier, double value) {
        Matrix3 matrix;
        switch (adUnit) {
            case INTERSTITIAL:
                if (interstitialBids.containsKey(adUnitId)) {
                    // applyTier changes the stored matrix and returns that same object, so the
                    // remove and put keep one instance under the key.
                    matrix = applyTier(tier, interstitialBids.get(adUnitId), value);
                    interstitialBids.remove(adUnitId);
                    interstitialBids.put(adUnitId, matrix);
                } else {
                    // First bid for this id: the other cells keep whatever the Matrix3 constructor
                    // gives them.
                    matrix = applyTier(tier, new Matrix3(), value);
                    interstitialBids.put(adUnitId, matrix);
                }
                break;
            case BANNER:
                if (bannerBids.containsKey(adUnitId)) {
                    matrix = applyTier(tier, bannerBids.get(adUnitId), value);
                    bannerBids.remove(adUnitId);
                    bannerBids.put(adUnitId, matrix);
                } else {
                    matrix = applyTier(tier, new Matrix3(), value);
                    bannerBids.put(adUnitId, matrix);
                }
                break;
            case NATIVE:
                if (nativeBids.containsKey(adUnitId)) {
                    matrix = applyTier(tier, nativeBids.get(adUnitId), value);
                    nativeBids.remove(adUnitId);
                    nativeBids.put(adUnitId, matrix);
                } else {
                    matrix = applyTier(tier, new Matrix3(), value);
                    nativeBids.put(adUnitId, matrix);
                }
                break;
            case REWARDED_VIDEO:
                if (rewardedBids.containsKey(adUnitId)) {
                    matrix = applyTier(tier, rewardedBids.get(adUnitId), value);
                    rewardedBids.remove(adUnitId);
                    rewardedBids.put(adUnitId, matrix);
                } else {
                    matrix = applyTier(tier, new Matrix3(), value);
                    rewardedBids.put(adUnitId, matrix);
                }
                break;
            case LINK:
                if (linkBids.containsKey(adUnitId)) {
                    matrix = applyTier(tier, linkBids.get(adUnitId), value);
                    linkBids.remove(adUnitId);
                    linkBids.put(adUnitId, matrix);
                } else {
                    matrix = applyTier(tier, new Matrix3(), value);
                    linkBids.put(adUnitId, matrix);
                }
                break;
            // Any other ad unit kind records nothing.
            default:
                break;
        }
    }

    /**
     * Returns the cached matrix itself, so changes the caller makes show up in later lookups;
     * returns null if the id was never recorded for that kind.
     */
    public static Matrix3 findBid(Rm.AdUnit adUnit, String adUnitId) {
        switch (adUnit) {
            case INTERSTITIAL:
                if (interstitialBids.containsKey(adUnitId)) {
                    return interstitialBids.get(adUnitId);
                }
                break;
            case BANNER:
                if (bannerBids.containsKey(adUnitId)) {
                    return bannerBids.get(adUnitId);
                }
                break;
            case NATIVE:
                if (nativeBids.containsKey(adUnitId)) {
                    return nativeBids.get(adUnitId);
                }
                break;
            case REWARDED_VIDEO:
                if (rewardedBids.containsKey(adUnitId)) {
                    return rewardedBids.get(adUnitId);
                }
                break;
            case LINK:
                if (linkBids.containsKey(adUnitId)) {
                    return linkBids.get(adUnitId);
                }
                break;
            default:
                break;
        }
        // Reached for an id that was never recorded or for an unhandled kind.
        return null;
    }

    // Writes the value into the matrix cell selected by the tier; T8 leaves the matrix unchanged.
    private static Matrix3 applyTier(BidTier tier, Matrix3 matrix, double value) {
        // Tiers fill cells row by row: T0 to T2 fill the first row, T3 to T5 the second, and T6
        // and T7 the first two cells of the third; no tier writes M22.
        switch (tier) {
            case T0:
                matrix.setM00(value);
                break;
            case T1:
                matrix.setM01(value);
                break;
            case T2:
                matrix.setM02(value);
                break;
            case T3:
                matrix.setM10(value);
                break;
            case T4:
                matrix.setM11(value);
                break;
            case T5:
                matrix.setM12(value);
                break;
            case T6:
                matrix.setM20(value);
                break;
            case T7:
                matrix.setM21(value);
                break;
            default:
                break;
        }
        return matrix;
    }
}
