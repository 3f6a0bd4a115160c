/*
 * Holds the VAST tracking lists of a video ad, one list of strings per playback or interaction
 * event. Each list is read from the array of the same name in the vast JSON object that VideoModel
 * passes in.
 */
package rm.com.android.sdk.ad.model;

import static rm.com.android.sdk.util.JsonUtils.getArray;
import static rm.com.android.sdk.util.JsonUtils.toStringList;

import java.util.ArrayList;

import org.json.JSONObject;

public class VastTrackers {
    /**
     * Each field holds the strings converted by toStringList from the array of the same key.
     */
    private ArrayList<String> creativeView;
    private ArrayList<String> start;
    private ArrayList<String> midpoint;
    private ArrayList<String> firstQuartile;
    private ArrayList<String> thirdQuartile;
    private ArrayList<String> complete;
    private ArrayList<String> mute;
    private ArrayList<String> unmute;
    private ArrayList<String> resume;
    private ArrayList<String> close;
    private ArrayList<String> click;
    private ArrayList<String> impression;
    private ArrayList<String> companionCreativeView;
    private ArrayList<String> error;

    /**
     * The fields are filled once here and have no setters, so the contents are fixed at
     * construction unless a caller changes a returned list.
     */
    public VastTrackers(JSONObject vast) {
        creativeView = toStringList(getArray(vast, "creativeView"));
        start = toStringList(getArray(vast, "start"));
        midpoint = toStringList(getArray(vast, "midpoint"));
        firstQuartile = toStringList(getArray(vast, "firstQuartile"));
        thirdQuartile = toStringList(getArray(vast, "thirdQuartile"));
        complete = toStringList(getArray(vast, "complete"));
        mute = toStringList(getArray(vast, "mute"));
        unmute = toStringList(getArray(vast, "unmute"));
        resume = toStringList(getArray(vast, "resume"));
        close = toStringList(getArray(vast, "close"));
        click = toStringList(getArray(vast, "click"));
        impression = toStringList(getArray(vast, "impression"));
        companionCreativeView = toStringList(getArray(vast, "companionCreativeView"));
        error = toStringList(getArray(vast, "error"));
    }
    /**
     * The getters return the stored list objects themselves, so any change a caller makes to a
     * list is seen by every other holder of this tracker.
     */
    public ArrayList<String> getError() {
        return error;
    }
    public ArrayList<String> getCompanionCreativeView() {
        return companionCreativeView;
    }
    public ArrayList<String> getCreativeView() {
        return creativeView;
    }
    public ArrayList<String> getStart() {
        return start;
    }
    public ArrayList<String> getMidpoint() {
        return midpoint;
    }
    public ArrayList<String> getFirstQuartile() {
        return firstQuartile;
    }
    public ArrayList<String> getThirdQuartile() {
        return thirdQuartile;
    }
    public ArrayList<String> getComplete() {
        return complete;
    }
    public ArrayList<String> getMute() {
        return mute;
    }
    public ArrayList<String> getUnmute() {
        return unmute;
    }
    public ArrayList<String> getResume() {
        return resume;
    }
    public ArrayList<String> getClose() {
        return close;
    }
    public ArrayList<String> getClick() {
        return click;
    }
    public ArrayList<String> getImpression() {
        return impression;
    }
}
