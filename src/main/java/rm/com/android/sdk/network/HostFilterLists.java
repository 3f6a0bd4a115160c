/*
 * Each ad unit gets a query, add and remove method over its own list. The interstitial query and
 * remove work on two lists at once. The lists are static, so every caller in the process shares
 * them.
 */
package rm.com.android.sdk.network;

import java.util.ArrayList;

/**
 * The placements whose load is under way, one list per ad unit. Static, unsynchronized string
 * lists with linear lookups. add keeps duplicates, and remove drops only the first matching
 * occurrence.
 */
public class HostFilterLists {
    /**
     * Adds and removes should pair up: after two adds of "p" and one remove, isInBannerList("p")
     * is still true. Each list below behaves the same way.
     */
    private static ArrayList<String> bannerList = new ArrayList<String>();
    private static ArrayList<String> nativeCustomList = new ArrayList<String>();
    private static ArrayList<String> nativeStandardList = new ArrayList<String>();
    private static ArrayList<String> linkList = new ArrayList<String>();
    private static ArrayList<String> interstitialList = new ArrayList<String>();
    private static ArrayList<String> interstitialFallbackList = new ArrayList<String>();
    private static ArrayList<String> rewardedVideoList = new ArrayList<String>();

    public static boolean isInBannerList(String o){
        // This is a linear scan with equals. A null o is allowed and matches a stored null.
        return bannerList.contains(o);
    }
    public static void addToBannerList(String o){
        bannerList.add(o);
    }
    public static void removeFromBannerList(String o){
        bannerList.remove(o);
    }

    public static boolean isInNativeCustomList(String o){
        return nativeCustomList.contains(o);
    }
    public static void addToNativeCustomList(String o){
        nativeCustomList.add(o);
    }
    public static void removeFromNativeCustomList(String o){
        nativeCustomList.remove(o);
    }

    public static boolean isInNativeStandardList(String o){
        return nativeStandardList.contains(o);
    }
    public static void addToNativeStandardList(String o){
        nativeStandardList.add(o);
    }
    public static void removeFromNativeStandardList(String o){
        nativeStandardList.remove(o);
    }

    public static boolean isInLinkList(String o){
        return linkList.contains(o);
    }
    public static void addToLinkList(String o){
        linkList.add(o);
    }
    public static void removeFromLinkList(String o){
        linkList.remove(o);
    }

    /**
     * The interstitial fallback list is only queried and cleared in this class; nothing here adds
     * to it.
     */
    public static boolean isInInterstitialLists(String o){
        // A hit in either list counts, so for this check the two interstitial lists act as one set
        // of placements.
        return interstitialList.contains(o) || interstitialFallbackList.contains(o);
    }
    public static void addToInterstitialList(String o){
        interstitialList.add(o);
    }
    public static void removeFromInterstitialLists(String o){
        // Each list drops one occurrence of o if it holds one; a list without o is left unchanged.
        interstitialList.remove(o);
        interstitialFallbackList.remove(o);
    }

    public static boolean isInRewardedVideoList(String o){
        return rewardedVideoList.contains(o);
    }
    public static void addToRewardedVideoList(String o){
        rewardedVideoList.add(o);
    }
    public static void removeFromRewardedVideoList(String o){
        rewardedVideoList.remove(o);
    }
}
