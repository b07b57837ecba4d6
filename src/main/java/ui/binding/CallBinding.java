/*
 * Holds final references to the views of one screen: several linear layouts, twelve option
 * buttons, two texture views with their frame containers, a MaterialButton, and a number of image
 * buttons and text views. The constructor receives views that already exist and stores each
 * argument in the field of the same name; it creates, finds and checks none of them. The fields
 * are public and final, so callers read them directly.
 */
package ui.binding;

import android.view.TextureView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

/**
 * Nothing is null-checked, so a null argument is stored as is and fails only when that field is
 * used.
 */
public final class CallBinding {

    public final ImageButton backButton;
    public final ImageButton closeButton;
    public final LinearLayout controlsLayout;
    public final ImageButton flashButton;
    public final ImageButton galleryButton;
    public final LinearLayout headerLayout;
    public final ImageButton helpButton;
    public final TextView infoText;
    public final LinearLayout bodyLayout;
    public final ImageButton menuButton;
    public final ImageButton overlayButton;
    /**
     * Option buttons 5 to 12 are declared before 1 to 4, but the constructor takes them in order 1
     * to 12 and assigns them by name, so the declaration order has no effect.
     */
    public final Button optionButton5;
    public final Button optionButton6;
    public final Button optionButton7;
    public final Button optionButton8;
    public final Button optionButton9;
    public final Button optionButton10;
    public final Button optionButton11;
    public final Button optionButton12;
    public final Button optionButton1;
    public final Button optionButton2;
    public final Button optionButton3;
    public final Button optionButton4;
    public final FrameLayout previewContainer;
    /**
     * previewView and previewView2, like previewContainer and previewContainer2, are separate
     * views taken at different constructor positions.
     */
    public final TextureView previewView;
    public final ImageButton recordButton;
    public final TextView recordLabel;
    public final LinearLayout rootLayout;
    public final TextView statusText;
    public final ImageButton switchCameraButton;
    public final LinearLayout actionsLayout;
    /**
     * confirmButton is the only MaterialButton, so Material-specific calls on it need no cast.
     */
    public final MaterialButton confirmButton;
    public final ImageButton zoomInButton;
    public final ImageButton zoomOutButton;
    public final TextureView previewView2;
    public final TextView counterText;

    /**
     * Arguments must follow this parameter order, which differs from the field order. Neighbouring
     * parameters often share a type, such as the twelve Buttons or runs of ImageButtons and
     * TextViews, so swapped arguments still compile and silently bind the wrong view; check call
     * sites against this list.
     */
    public CallBinding(LinearLayout rootLayout, ImageButton backButton,
            ImageButton menuButton, LinearLayout headerLayout, TextView titleText,
            LinearLayout actionsLayout, ImageButton closeButton, TextView subtitleText,
            MaterialButton confirmButton, LinearLayout footerLayout, TextView footerText,
            ImageButton helpButton, LinearLayout bodyLayout,
            LinearLayout buttonRow, Button optionButton1, Button optionButton2,
            Button optionButton3, Button optionButton4, Button optionButton5, Button optionButton6,
            Button optionButton7, Button optionButton8, Button optionButton9, Button optionButton10,
            Button optionButton11, Button optionButton12, ImageButton overlayButton,
            TextureView previewView,
            FrameLayout previewContainer, ImageButton zoomInButton, ImageButton zoomOutButton,
            TextView statusText, TextView timerText, TextView counterText,
            TextureView previewView2, FrameLayout previewContainer2, ImageButton recordButton,
            TextView recordLabel, ImageButton flashButton, LinearLayout controlsLayout,
            ImageButton switchCameraButton, ImageButton galleryButton, TextView infoText,
            TextView detailText) {
        this.rootLayout = rootLayout;
        this.backButton = backButton;
        this.menuButton = menuButton;
        this.headerLayout = headerLayout;
        this.titleText = titleText;
        this.actionsLayout = actionsLayout;
        this.closeButton = closeButton;
        this.subtitleText = subtitleText;
        this.confirmButton = confirmButton;
        this.footerLayout = footerLayout;
        this.footerText = footerText;
        this.helpButton = helpButton;
        this.bodyLayout = bodyLayout;
        this.buttonRow = buttonRow;
        this.optionButton1 = optionButton1;
        this.optionButton2 = optionButton2;
        this.optionButton3 = optionButton3;
        this.optionButton4 = optionButton4;
        this.optionButton5 = optionButton5;
        this.optionButton6 = optionButton6;
        this.optionButton7 = optionButton7;
        this.optionButton8 = optionButton8;
        this.optionButton9 = optionButton9;
        this.optionButton10 = optionButton10;
        this.optionButton11 = optionButton11;
        this.optionButton12 = optionButton12;
        this.overlayButton = overlayButton;
        this.previewView = previewView;
        this.previewContainer = previewContainer;
        this.zoomInButton = zoomInButton;
        this.zoomOutButton = zoomOutButton;
        this.statusText = statusText;
        this.timerText = timerText;
        this.counterText = counterText;
        this.previewView2 = previewView2;
        this.previewContainer2 = previewContainer2;
        this.recordButton = recordButton;
        this.recordLabel = recordLabel;
        this.flashButton = flashButton;
        this.controlsLayout = controlsLayout;
        this.switchCameraButton = switchCameraButton;
        this.galleryButton = galleryButton;
        this.infoText = infoText;
        this.detailText = detailText;
    }
    /**
     * These fields are declared after the constructor yet are still final and assigned by it,
     * since Java allows field declarations anywhere in the class body.
     */
    public final FrameLayout previewContainer2;
    public final TextView titleText;
    public final TextView subtitleText;
    public final LinearLayout footerLayout;
    public final TextView footerText;
    public final LinearLayout buttonRow;
    public final TextView timerText;
    public final TextView detailText;
}
