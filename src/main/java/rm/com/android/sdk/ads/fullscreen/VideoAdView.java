/*
 * Builds a full-screen video ad layout in code. A VideoView fills a black RelativeLayout, and
 * above it sit a companion end-card image, a thin progress bar at the bottom, and close, replay,
 * sound and download controls. The constructor order matters: createPresenter builds a
 * VideoPresenter whose constructor loads the cached VideoModel and hands it back through
 * setVideoModel; loadBitmaps then reads that model, buildViews uses the loaded bitmaps, and
 * bindClickListeners needs the built views. Taps go to the presenter, which drives this view back
 * through its show/hide methods, its progress setters and getVideoView.
 */
package rm.com.android.sdk.ads.fullscreen;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import rm.com.android.sdk.RmListener;
import rm.com.android.sdk.ad.model.VideoModel;
import rm.com.android.sdk.util.SdkUtils;

/**
 * VideoAdView
 * <p/>
 * Video ad view.
 *
 */
public class VideoAdView extends RelativeLayout {
    /**
     * Hosting activity, used for dp conversion, for resources when wrapping bitmaps, and passed to
     * the presenter and the bitmap loader.
     */
    protected Activity activity;
    /**
     * May be null; every read of it checks for null and falls back to built-in icons and colours.
     */
    private VideoModel videoModel;
    private VideoPresenter presenter;

    private VideoView videoView;
    private ProgressBar progressBar;
    private ImageView close;
    private ImageView replay;
    private ImageView sound;
    private ImageView companionImage;
    /**
     * A LinearLayout holding the DOWNLOAD label, so the rounded state background wraps the text
     * and its margins.
     */
    private LinearLayout download;

    /**
     * Sizes in dp, converted with SdkUtils.dpToPx at each use: 40 dp square buttons, a 4 dp
     * progress bar height, and 15 dp edge margins.
     */
    private int buttonSize = 40;
    private int smallMargin = 4;
    private int largeMargin = 15;

    /**
     * Companion images for the end card. Each stays null when the model has no value for that
     * orientation, since no default is decoded for them.
     */
    private Bitmap portraitCompanionBitmap;
    private Bitmap landscapeCompanionBitmap;

    /**
     * Icons taken from the model. When absent, close and replay stay null and their button
     * builders decode bundled defaults instead, while loadBitmaps fills both sound icons from
     * bundled Base64 PNGs.
     */
    private Bitmap closeIcon;
    private Bitmap replayIcon;
    private Bitmap soundOnIcon;
    private Bitmap soundOffIcon;

    /**
     * Default palette as #RRGGBB strings for Color.parseColor: primary fills the progress bar and
     * the download button, light is the progress track, dark is the pressed download button.
     */
    private final String colorPrimary = "#53A232";
    private final String colorLight = "#C2E1BA";
    private final String colorDark = "#44812A";

    public VideoAdView(Activity activity, String adId, RmListener.Show listener) {
        super(activity);
        this.activity = activity;
        createPresenter(adId, listener);
        // Running buildViews before this would leave closeIcon, replayIcon and soundOnIcon null,
        // so close and replay would fall back to defaults and the sound button would wrap a null
        // bitmap.
        loadBitmaps(presenter);
        buildViews();
        bindClickListeners();
    }

    // Using overriding to allow template to be easily customized
    protected void createPresenter(String adId, RmListener.Show listener) {
        // The presenter field is only assigned after the VideoPresenter constructor returns, so
        // that constructor must not call back into methods of this view that use presenter.
        presenter = new VideoPresenter(activity, this, adId, listener);
    }

    /**
     * Puts the layout back into its playback state for a replay: progress, close, sound and
     * download are shown, replay and the end card are hidden. Replay and sound share the top-left
     * slot, so only one of them is shown at a time.
     */
    public void showVideoControls() {
        progressBar.setVisibility(VISIBLE);
        close.setVisibility(VISIBLE);
        replay.setVisibility(INVISIBLE);
        sound.setVisibility(VISIBLE);
        companionImage.setVisibility(INVISIBLE);
        download.setVisibility(VISIBLE);
    }

    /**
     * A null model makes every flag false. In that case only the two sound icons get defaults
     * here; the companion, close and replay bitmaps remain null and their consumers deal with
     * that.
     */
    protected void loadBitmaps(VideoPresenter presenter) {
        boolean portraitNotEmpty = videoModel != null
                && !videoModel.getImagePortrait().isEmpty();

        boolean landscapeNotEmpty = videoModel != null
                && !videoModel.getImageLandscape().isEmpty();

        boolean closeNotEmpty = videoModel != null
                && !videoModel.getCloseButton().isEmpty();

        boolean replayNotEmpty = videoModel != null
                && !videoModel.getReplayButton().isEmpty();

        boolean soundOnNotEmpty = videoModel != null
                && !videoModel.getSoundOn().isEmpty();

        boolean soundOffNotEmpty = videoModel != null
                && !videoModel.getSoundOff().isEmpty();

        if (portraitNotEmpty) {
            portraitCompanionBitmap = presenter.loadBitmap(activity,
                    videoModel.getImagePortrait());
        }

        if (landscapeNotEmpty) {
            landscapeCompanionBitmap = presenter.loadBitmap(activity,
                    videoModel.getImageLandscape());
        }

        if (closeNotEmpty) {
            closeIcon = presenter.loadBitmap(activity,
                    videoModel.getCloseButton());
        }

        if (replayNotEmpty) {
            replayIcon = presenter.loadBitmap(activity,
                    videoModel.getReplayButton());
        }

        if (soundOnNotEmpty) {
            soundOnIcon = presenter.loadBitmap(activity,
                    videoModel.getSoundOn());
        } else {
            // Default bitmaps need decoding as they are Base64 encoded
            byte[] decodedString = Base64.decode(SdkUtils.soundOnPng, Base64.DEFAULT);
            soundOnIcon = BitmapFactory.decodeByteArray(decodedString, 0,
                    decodedString.length);
        }

        if (soundOffNotEmpty) {
            soundOffIcon = presenter.loadBitmap(activity,
                    videoModel.getSoundOff());
        } else {
            // Default bitmaps need decoding as they are Base64 encoded
            byte[] decodedString = Base64.decode(SdkUtils.soundOffPng, Base64.DEFAULT);
            soundOffIcon = BitmapFactory.decodeByteArray(decodedString, 0,
                    decodedString.length);
        }
    }

    /**
     * Children are added in drawing order (video, end card, then controls), so later children draw
     * on top of the full-size video and companion image.
     */
    protected void buildViews() {
        this.setLayoutParams(new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        videoView = createVideoView();
        addView(videoView);

        companionImage = createOverlayImage();
        addView(companionImage);

        progressBar = createProgressBar();
        addView(progressBar);
        progressBar.bringToFront();

        close = createCloseButton();
        addView(close);
        close.bringToFront();

        replay = createReplayButton();
        addView(replay);
        replay.bringToFront();

        sound = createSoundButton();
        addView(sound);
        sound.bringToFront();

        download = createDownloadButton();
        addView(download);
        download.bringToFront();

        this.setBackgroundColor(Color.BLACK);
    }

    /**
     * Centred at full size, so the black background shows wherever the video does not cover the
     * screen.
     */
    private VideoView createVideoView() {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        params.addRule(CENTER_IN_PARENT);

        VideoView video = new VideoView(getContext());
        video.setLayoutParams(params);
        return video;
    }

    /**
     * Thin horizontal bar pinned to the bottom, smallMargin (4 dp) tall. The presenter sets its
     * max and progress in milliseconds.
     */
    private ProgressBar createProgressBar() {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                SdkUtils.dpToPx(activity, smallMargin));
        params.addRule(ALIGN_PARENT_BOTTOM);

        ProgressBar bar = new ProgressBar(getContext(), null,
                android.R.attr.progressBarStyleHorizontal);
        // Reuses the layered drawable of the platform horizontal style and swaps its layers by id,
        // so ProgressBar still finds the background and progress layers it draws from.
        LayerDrawable progressDrawable = (LayerDrawable) bar.getProgressDrawable();

        ShapeDrawable shape = new ShapeDrawable();
        // A model slider colour is applied as a SRC_OVER colour filter; without one, the paint
        // colour is set to the default. Color.parseColor throws IllegalArgumentException for a
        // string it can't parse, which aborts construction of the view.
        if (videoModel != null
                && !videoModel.getSliderColor().isEmpty()) {
            shape.setColorFilter(Color.parseColor(videoModel.getSliderColor()), PorterDuff.Mode.SRC_OVER);
        } else {
            shape.getPaint().setColor(Color.parseColor(colorPrimary));
        }

        // Clipping from the left makes the fill width follow progress/max. For example, progress
        // 7500 of max 30000 shows the left quarter.
        ClipDrawable progressClip = new ClipDrawable(shape, Gravity.LEFT,
                ClipDrawable.HORIZONTAL);

        ShapeDrawable backgroundShape = new ShapeDrawable();
        if (videoModel != null
                && !videoModel.getSliderBackground()
                .isEmpty()) {
            backgroundShape.setColorFilter(Color.parseColor(videoModel.getSliderBackground()), PorterDuff.Mode.SRC_OVER);
        } else {
            backgroundShape.setColorFilter(Color.parseColor(colorLight), PorterDuff.Mode.SRC_OVER);
        }

        // The secondary-progress layer reuses the track shape, so secondary progress looks the
        // same as the track.
        progressDrawable.setDrawableByLayerId(android.R.id.background, backgroundShape);
        progressDrawable.setDrawableByLayerId(android.R.id.progress, progressClip);
        progressDrawable.setDrawableByLayerId(android.R.id.secondaryProgress,
                backgroundShape);

        bar.setProgressDrawable(progressDrawable);
        bar.setLayoutParams(params);
        return bar;
    }

    /**
     * End-card layer: it covers the whole view, stretches with FIT_XY over a bundled background
     * drawable, and stays hidden until showCompanion sets its image and shows it.
     */
    private ImageView createOverlayImage() {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        params.addRule(CENTER_IN_PARENT);

        ImageView view = new ImageView(getContext());
        view.setLayoutParams(params);
        view.setScaleType(ImageView.ScaleType.FIT_XY);

        // Default bitmaps need decoding as they are Base64 encoded
        byte[] decodedString = Base64.decode(SdkUtils.endCardBackgroundPng, Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0,
                decodedString.length);
        view.setBackgroundDrawable(new BitmapDrawable(activity.getResources(),
                decodedByte));
        view.setVisibility(INVISIBLE);
        return view;
    }

    /**
     * 40 dp square at the top right with 15 dp insets, hidden until the presenter shows it. A
     * model icon takes precedence; otherwise the bundled default is decoded.
     */
    private ImageView createCloseButton() {
        LayoutParams params = new LayoutParams(SdkUtils.dpToPx(activity, buttonSize),
                SdkUtils.dpToPx(activity, buttonSize));
        params.addRule(ALIGN_PARENT_TOP);
        params.addRule(ALIGN_PARENT_RIGHT);
        params.rightMargin = SdkUtils.dpToPx(activity, largeMargin);
        params.topMargin = SdkUtils.dpToPx(activity, largeMargin);

        ImageView view = new ImageView(getContext());
        view.setLayoutParams(params);
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        if (closeIcon == null) {
            // Default bitmaps need decoding as they are Base64 encoded
            byte[] decodedString = Base64.decode(SdkUtils.closeButtonPng, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0,
                    decodedString.length);
            view.setBackgroundDrawable(new BitmapDrawable(
                    activity.getResources(), decodedByte));
        } else {
            view.setBackgroundDrawable(new BitmapDrawable(
                    activity.getResources(), closeIcon));
        }

        view.setVisibility(INVISIBLE);
        return view;
    }

    /**
     * Same size and insets as close but at the top left, the slot the sound button also uses. It
     * starts hidden, and showCompanion reveals it after the presenter has hidden sound through
     * hideControls.
     */
    private ImageView createReplayButton() {
        LayoutParams params = new LayoutParams(SdkUtils.dpToPx(activity, buttonSize),
                SdkUtils.dpToPx(activity, buttonSize));
        params.addRule(ALIGN_PARENT_TOP);
        params.addRule(ALIGN_PARENT_LEFT);
        params.leftMargin = SdkUtils.dpToPx(activity, largeMargin);
        params.topMargin = SdkUtils.dpToPx(activity, largeMargin);

        ImageView view = new ImageView(getContext());
        view.setLayoutParams(params);
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        if (replayIcon == null) {
            // Default bitmaps need decoding as they are Base64 encoded
            byte[] decodedString = Base64.decode(SdkUtils.replayButtonPng, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0,
                    decodedString.length);
            view.setBackgroundDrawable(new BitmapDrawable(
                    activity.getResources(), decodedByte));
        } else {
            view.setBackgroundDrawable(new BitmapDrawable(
                    activity.getResources(), replayIcon));
        }

        view.setVisibility(INVISIBLE);
        return view;
    }

    /**
     * Unlike the other top controls it starts visible, showing the sound-on icon to match the full
     * volume that startPlayback sets.
     */
    private ImageView createSoundButton() {
        LayoutParams params = new LayoutParams(SdkUtils.dpToPx(activity, buttonSize),
                SdkUtils.dpToPx(activity, buttonSize));
        params.addRule(ALIGN_PARENT_TOP);
        params.addRule(ALIGN_PARENT_LEFT);
        params.leftMargin = SdkUtils.dpToPx(activity, largeMargin);
        params.topMargin = SdkUtils.dpToPx(activity, largeMargin);

        ImageView view = new ImageView(getContext());
        view.setLayoutParams(params);
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        view.setBackgroundDrawable(new BitmapDrawable(activity.getResources(),
                soundOnIcon));
        return view;
    }

    /**
     * Rounded button at the bottom right whose background changes on press, selection or focus.
     * The 15 dp margins on the label act as padding inside that background.
     */
    private LinearLayout createDownloadButton() {
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_BOTTOM);
        params.addRule(ALIGN_PARENT_RIGHT);
        params.bottomMargin = SdkUtils.dpToPx(activity, largeMargin);
        params.rightMargin = SdkUtils.dpToPx(activity, largeMargin);

        LinearLayout layout = new LinearLayout(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;

        TextView learnMore = new TextView(getContext());

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.bottomMargin = SdkUtils.dpToPx(activity, largeMargin);
        textParams.topMargin = SdkUtils.dpToPx(activity, largeMargin);
        textParams.leftMargin = SdkUtils.dpToPx(activity, largeMargin);
        textParams.rightMargin = SdkUtils.dpToPx(activity, largeMargin);

        learnMore.setLayoutParams(textParams);

        layout.setLayoutParams(params);
        // Radii are raw pixels, not dp; the eight values give the x and y radius of each of the
        // four corners.
        float round = 8;
        float[] radii = new float[]{round, round, round, round, round, round, round, round};
        ShapeDrawable normalColor = new ShapeDrawable(new RoundRectShape(radii, null, null));
        ShapeDrawable clickColor = new ShapeDrawable(new RoundRectShape(radii, null, null));

        if (videoModel != null
                && !videoModel.getSliderColor().isEmpty()) {
            int color = Color.parseColor(videoModel.getSliderColor());
            normalColor.getPaint().setColor(color);
            // Darker colour when pressed.
            double darkenFactor = 0.4;

            // The pressed colour scales each channel by 0.4 and truncates. For example, slider
            // #53A232 (83, 162, 50) becomes (33, 64, 20). Color.rgb makes the result opaque,
            // dropping any alpha in the model colour.
            int redClick = (int) (Color.red(color) * darkenFactor);
            int greenClick = (int) (Color.green(color) * darkenFactor);
            int blueClick = (int) (Color.blue(color) * darkenFactor);
            color = Color.rgb(redClick, greenClick, blueClick);
            clickColor.getPaint().setColor(color);
        } else {
            normalColor.getPaint().setColor(Color.parseColor(colorPrimary));
            clickColor.getPaint().setColor(Color.parseColor(colorDark));
        }

        // StateListDrawable uses the first entry whose state set matches. The normal colour
        // therefore applies only when the view is none of pressed, selected or focused; any one of
        // those falls through to clickColor.
        StateListDrawable drawable = new StateListDrawable();

        drawable.addState(new int[]{-android.R.attr.state_pressed,
                -android.R.attr.state_selected, -android.R.attr.state_focused},
                normalColor);
        drawable.addState(new int[]{android.R.attr.state_selected}, clickColor);
        drawable.addState(new int[]{android.R.attr.state_pressed}, clickColor);
        drawable.addState(new int[]{android.R.attr.state_focused}, clickColor);

        layout.setBackgroundDrawable(drawable);
        layout.addView(learnMore);

        learnMore.setText("DOWNLOAD");
        learnMore.setTextColor(Color.WHITE);
        return layout;
    }

    /**
     * Each on*Click hook only delegates to the presenter. Being protected, they can be overridden
     * without touching the listener wiring in bindClickListeners.
     */
    protected void onCloseClick() {
        presenter.onCloseClick();
    }

    protected void onDownloadClick() {
        presenter.handleClick();
    }

    protected void onSoundClick() {
        presenter.onSoundToggle();
    }

    protected void onVideoTap() {
        presenter.onPlayPause();
    }

    protected void onReplayClick() {
        presenter.replay();
    }

    protected void onCompanionClick() {
        presenter.onCompanionClick();
    }

    /**
     * The null checks cover an overriding buildViews that doesn't create every control.
     */
    protected void bindClickListeners() {
        if (close != null) {
            close.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onCloseClick();
                }
            });
        }

        if (download != null) {
            download.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onDownloadClick();
                }
            });
        }

        if (sound != null) {
            sound.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onSoundClick();
                }
            });
        }

        if (videoView != null) {
            // The video is made non-clickable and the listener goes on this container, so a tap
            // not taken by a control reaches onVideoTap, which the presenter uses to toggle the
            // controls.
            videoView.setClickable(false); // Handle clicks in videoview.
            setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onVideoTap();
                }
            });
        }

        if (replay != null) {
            replay.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onReplayClick();
                }
            });
        }

        // A tap on the end card is handled like the download button, through the presenter's click
        // handling.
        if (companionImage != null) {
            companionImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onCompanionClick();
                }
            });
        }
    }

    /**
     * Called by the presenter on each mute or unmute; every call wraps the icon in a new
     * BitmapDrawable.
     */
    public void showSoundOnIcon() {
        if (sound != null) {
            sound.setBackgroundDrawable(new BitmapDrawable(activity
                    .getResources(), soundOnIcon));
        }
    }

    public void showSoundOffIcon() {
        if (sound != null) {
            sound.setBackgroundDrawable(new BitmapDrawable(activity
                    .getResources(), soundOffIcon));
        }
    }

    /**
     * Switches to the end card: progress is hidden, close and replay are shown, and the companion
     * bitmap for the given orientation is set. Any orientation other than portrait or landscape
     * keeps the bitmap set earlier, and a null bitmap leaves only the bundled background visible.
     */
    public void showCompanion(int orientation) {
        if (progressBar != null) progressBar.setVisibility(INVISIBLE);
        if (close != null) close.setVisibility(VISIBLE);
        if (replay != null) replay.setVisibility(VISIBLE);

        if (companionImage != null) {
            switch (orientation) {
                // Companion image chosen by orientation
                case Configuration.ORIENTATION_PORTRAIT:
                    companionImage.setImageBitmap(portraitCompanionBitmap);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    companionImage.setImageBitmap(landscapeCompanionBitmap);
                    break;
            }

            companionImage.setVisibility(VISIBLE);
        }
    }

    public void showCloseButton() {
        if (close != null) close.setVisibility(VISIBLE);
    }

    // Used to check if close button is shown
    public boolean isCloseVisible() {
        // Unlike its neighbours this has no null check, so it needs buildViews to have created
        // close.
        return close.getVisibility() == VISIBLE;
    }

    /**
     * The flags only ever show controls: passing false for showClose or showDownload leaves that
     * control as it was rather than hiding it. Sound is always shown.
     */
    public void showControls(boolean showClose, boolean showDownload) {
        if (close != null && showClose) {
            close.setVisibility(VISIBLE);
            close.bringToFront();
        }

        if (download != null && showDownload) {
            download.setVisibility(VISIBLE);
            download.bringToFront();
        }

        if (sound != null) {
            sound.setVisibility(VISIBLE);
            sound.bringToFront();
        }
    }

    /**
     * INVISIBLE keeps each control's space in the layout, so nothing shifts when the controls
     * reappear.
     */
    public void hideControls() {
        if (close != null) close.setVisibility(INVISIBLE);
        if (download != null) download.setVisibility(INVISIBLE);
        if (sound != null) sound.setVisibility(INVISIBLE);
    }

    public VideoPresenter getPresenter() {
        return presenter;
    }

    public VideoView getVideoView() {
        return videoView;
    }

    /**
     * Both setters take milliseconds from the presenter, and the bar draws progress over max. Both
     * do nothing before buildViews has run.
     */
    public void setProgressMaxDuration(int duration) {
        if (progressBar == null) return;

        progressBar.setMax(duration);
    }

    public void setProgressDuration(int duration) {
        if (progressBar == null) return;

        progressBar.setProgress(duration);
    }

    /**
     * Called from the presenter's constructor during createPresenter. A model set after
     * loadBitmaps and buildViews have run no longer affects icons or colours.
     */
    public void setVideoModel(VideoModel videoModel) {
        this.videoModel = videoModel;
    }
}
