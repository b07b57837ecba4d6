/*
 * Stores the views of one screen behind typed fields: a root with panel, left, right and bottom
 * layouts, twelve action buttons, two texture views, two frame containers, a RecyclerView, and a
 * set of image buttons, Material buttons and text views. The constructor takes views that already
 * exist and copies each argument into the field of the same name, with no lookup, creation or null
 * checks.
 */
package ui.binding;

import android.view.TextureView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

/**
 * Holds direct references to the views of the meeting screen. Each field is final and is assigned
 * exactly once by the constructor, so the binding is fixed once built.
 */
public final class MeetingBinding {

    public final TextView captionText;
    public final LinearLayout panelLayout;
    /**
     * The action buttons are declared out of numeric order; the constructor assigns them by name,
     * so this order does not matter.
     */
    public final Button actionButton9;
    public final TextView timeText;
    public final ImageButton lockButton;
    public final Button actionButton7;
    public final Button actionButton8;
    public final Button actionButton5;
    public final Button actionButton6;
    public final Button actionButton3;
    public final Button actionButton4;
    public final Button actionButton1;
    public final Button actionButton2;
    public final TextView qualityText;
    public final Button actionButton10;
    public final Button actionButton11;
    public final Button actionButton12;
    public final TextView positionText;
    public final ImageButton playButton;
    public final LinearLayout bottomLayout;
    public final TextView footerText;
    public final ImageButton pauseButton;
    public final TextView volumeText;
    /**
     * Only the RecyclerView reference is kept; no adapter or layout manager is attached here.
     */
    public final RecyclerView listView;
    public final ImageButton fullscreenButton;

    /**
     * Argument order matters and differs from the field order. Long runs of parameters share a
     * type, such as actionButton1 to actionButton12 and the text views near the end, so swapping
     * two arguments still compiles and binds the wrong view; check call sites against this list.
     */
    public MeetingBinding(LinearLayout rootLayout, TextView titleText,
            MaterialButton primaryButton, LinearLayout panelLayout, ImageButton closeButton,
            LinearLayout leftLayout, LinearLayout rightLayout, Button actionButton1,
            Button actionButton2, Button actionButton3, Button actionButton4,
            Button actionButton5, Button actionButton6, Button actionButton7,
            Button actionButton8, Button actionButton9, Button actionButton10,
            Button actionButton11, Button actionButton12, ImageButton menuButton,
            MaterialButton secondaryButton, TextureView videoView,
            FrameLayout videoContainer, ImageButton playButton, ImageButton pauseButton,
            TextView timeText, MaterialButton seekButton, TextureView videoView2,
            TextView durationText, TextView positionText, FrameLayout overlayContainer,
            TextView captionText, RecyclerView listView, ImageButton fullscreenButton,
            TextView volumeText, TextView speedText, TextView qualityText,
            LinearLayout bottomLayout, ImageButton lockButton, TextView footerText) {
        this.rootLayout = rootLayout;
        this.titleText = titleText;
        this.primaryButton = primaryButton;
        this.panelLayout = panelLayout;
        this.closeButton = closeButton;
        this.leftLayout = leftLayout;
        this.rightLayout = rightLayout;
        this.actionButton1 = actionButton1;
        this.actionButton2 = actionButton2;
        this.actionButton3 = actionButton3;
        this.actionButton4 = actionButton4;
        this.actionButton5 = actionButton5;
        this.actionButton6 = actionButton6;
        this.actionButton7 = actionButton7;
        this.actionButton8 = actionButton8;
        this.actionButton9 = actionButton9;
        this.actionButton10 = actionButton10;
        this.actionButton11 = actionButton11;
        this.actionButton12 = actionButton12;
        this.menuButton = menuButton;
        this.secondaryButton = secondaryButton;
        this.videoView = videoView;
        this.videoContainer = videoContainer;
        this.playButton = playButton;
        this.pauseButton = pauseButton;
        this.timeText = timeText;
        this.seekButton = seekButton;
        this.videoView2 = videoView2;
        this.durationText = durationText;
        this.positionText = positionText;
        this.overlayContainer = overlayContainer;
        this.captionText = captionText;
        this.listView = listView;
        this.fullscreenButton = fullscreenButton;
        this.volumeText = volumeText;
        this.speedText = speedText;
        this.qualityText = qualityText;
        this.bottomLayout = bottomLayout;
        this.lockButton = lockButton;
        this.footerText = footerText;
    }
    /**
     * These fields are declared after the constructor; Java allows field declarations anywhere in
     * the class body.
     */
    public final TextureView videoView2;
    public final TextView durationText;
    public final TextView speedText;
    public final FrameLayout videoContainer;
    /**
     * primaryButton, secondaryButton and seekButton are MaterialButtons, while the action buttons
     * are plain Buttons.
     */
    public final MaterialButton primaryButton;
    public final ImageButton closeButton;
    public final LinearLayout leftLayout;
    public final LinearLayout rightLayout;
    public final ImageButton menuButton;
    public final MaterialButton secondaryButton;
    public final LinearLayout rootLayout;
    public final TextView titleText;
    /**
     * videoView and videoView2 are distinct views, taken at separate constructor positions.
     */
    public final TextureView videoView;
    public final FrameLayout overlayContainer;
    public final MaterialButton seekButton;
}
