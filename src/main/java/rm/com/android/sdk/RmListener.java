package rm.com.android.sdk;

/*
 * Interface built to contain subinterfaces for ad actions Cache, Get, Show, and Open.
 */
public interface RmListener {

  /*
   * Interface defining a listener for ad loading.
   * @implements RmListener.
   */
  interface Cache extends RmListener {

    /*
     * Interface method.
     *
     * Declares what code to execute upon the loading a new ad.
     */
    void onRmAdReceived();

    /*
     * Interface method.
     *
     * Declares what code to execute upon the failure of a new ad from loading.
     *
     * @param message A string indicating what went wrong.
     */
    void onRmAdNotReceived(String message);
  }

  /*
   * Interface defining a listener for ad creation.
   * @implements RmListener.
   */
  interface Get extends RmListener {

    /*
     * Interface method.
     *
     * Declares what code to execute upon ad display.
     */
    void onRmAdDisplayed();

    /*
     * Interface method.
     *
     * Declares what code to execute upon ad retrieval failure.
     *
     * @param message A string indicating what went wrong.
     */
    void onRmAdFailed(String message);

    /*
     * Interface method.
     *
     * Declares what code to execute upon ad dismissal.
     */
    void onRmAdDismissed();

    /*
     * Interface method.
     *
     * Declares what code to execute upon ad click.
     */
    void onRmAdClicked();
  }

  /*
   * Interface defining a listener for ad showing.
   * @implements RmListener.
   */
  interface Show extends RmListener {

    /*
     * Interface method.
     *
     * Declares what code to execute upon ad display.
     */
    void onRmAdDisplayed();

    /*
     * Interface method.
     *
     * Declares what code to execute upon ad failure.
     *
     * @param message A string indicating what went wrong.
     */
    void onRmAdFailed(String message);

    /*
     * Interface method.
     *
     * Declares what code to execute upon ad dismissal.
     */
    void onRmAdDismissed();

    /*
     * Interface method.
     *
     * Declares what code to execute upon ad click.
     */
    void onRmAdClicked();
  }

  /*
   * Interface defining a listener for video completion.
   * @implements RmListener.Show.
   */
  interface ShowRewardedVideo extends Show {

    /*
     * Interface method.
     *
     * Declares what code to execute upon video completion.
     */
    void onRmRewardedVideoCompleted();
  }

  /*
   * Interface defining a listener for ad opening.
   * @implements RmListener.
   */
  interface Open extends RmListener {

    /*
     * Interface method.
     * Declares what code to execute upon ad failure.
     */
    void onRmAdFailed(String message);

    /*
     * Interface method.
     *
     * Declares what code to execute upon ad click.
     */
    void onRmAdClicked();
  }
}
