package rm.com.android.sdk.network;

import java.util.ArrayList;

/**
 * Static, unsynchronized string lists with linear lookups. add keeps duplicates, and remove drops
 * only the first matching occurrence.
 */
public class HostFilterLists {
    private static ArrayList<String> firstList = new ArrayList<String>();
    private static ArrayList<String> secondList = new ArrayList<String>();
    private static ArrayList<String> thirdList = new ArrayList<String>();
    private static ArrayList<String> fourthList = new ArrayList<String>();
    private static ArrayList<String> fifthList = new ArrayList<String>();
    private static ArrayList<String> sixthList = new ArrayList<String>();
    private static ArrayList<String> seventhList = new ArrayList<String>();

    public static boolean isInFirstList(String o){
        return firstList.contains(o);
    }
    public static void addToFirstList(String o){
        firstList.add(o);
    }
    public static void removeFromFirstList(String o){
        firstList.remove(o);
    }

    public static boolean isInSecondList(String o){
        return secondList.contains(o);
    }
    public static void addToSecondList(String o){
        secondList.add(o);
    }
    public static void removeFromSecondList(String o){
        secondList.remove(o);
    }

    public static boolean isInThirdList(String o){
        return thirdList.contains(o);
    }
    public static void addToThirdList(String o){
        thirdList.add(o);
    }
    public static void removeFromThirdList(String o){
        thirdList.remove(o);
    }

    public static boolean isInFourthList(String o){
        return fourthList.contains(o);
    }
    public static void addToFourthList(String o){
        fourthList.add(o);
    }
    public static void removeFromFourthList(String o){
        fourthList.remove(o);
    }

    /**
     * The sixth list is only queried and cleared in this class; nothing here adds to it.
     */
    public static boolean isInFifthOrSixthList(String o){
        return fifthList.contains(o) || sixthList.contains(o);
    }
    public static void addToFifthList(String o){
        fifthList.add(o);
    }
    /**
     * Removes at most one occurrence from each of the two lists.
     */
    public static void removeFromFifthAndSixthList(String o){
        fifthList.remove(o);
        sixthList.remove(o);
    }

    public static boolean isInSeventhList(String o){
        return seventhList.contains(o);
    }
    public static void addToSeventhList(String o){
        seventhList.add(o);
    }
    public static void removeFromSeventhList(String o){
        seventhList.remove(o);
    }
}
