/*
 * Draws a fixed-size round badge: a bold centered letter on a yellow or gray circle drawable, with
 * an indeterminate spinner stacked on top in the same frame. Both constructors build the two
 * children through initialize, which leaves the badge as a gray "+" with the spinner hidden. set
 * changes only the letter and its colors. startProgress and stopProgress only toggle the spinner's
 * visibility, so the letter stays in place underneath while it turns.
 */
package ru.rentenix.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.rentenix.R;
import ru.rentenix.util.Utils;

/**
 * The round badge of a waypoint row: the point's letter (or "+") on a yellow or gray circle. While
 * the address is being filled from the current location, a spinner turns over the badge.
 */
public class LetterRoundBigView extends FrameLayout {

    /**
     * Side of both children in dp; initialize converts it to pixels, so 36 at density 2.0 gives 72
     * px, with any fraction cut off by the int cast.
     */
    private static final int SIZE_DP = 36;

    protected TextView letterView;
    protected ProgressBar progressBar;

    public LetterRoundBigView(Context context) {
        super(context);
        initialize();
    }

    public LetterRoundBigView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    protected void initialize() {
        int size = (int) (SIZE_DP * getResources().getDisplayMetrics().density);

        letterView = new TextView(getContext());
        letterView.setGravity(Gravity.CENTER);
        letterView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        letterView.setTypeface(Typeface.DEFAULT_BOLD);
        addView(letterView, new LayoutParams(size, size));

        progressBar = new ProgressBar(getContext());
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(GONE);
        // Added after the letter, so the FrameLayout draws the spinner above it.
        addView(progressBar, new LayoutParams(size, size));

        set(Utils.WaypointLetter.PLUS, Utils.WaypointColor.GRAY);
    }

    /**
     * Any color other than YELLOW draws gray.
     */
    public void set(Utils.WaypointLetter letter, Utils.WaypointColor color) {
        // A null letter leaves an empty circle, still colored according to color.
        if (letter == null) {
            letterView.setText("");
        } else {
            // Letters other than PLUS show their enum constant name as it stands.
            letterView.setText(letter == Utils.WaypointLetter.PLUS ? "+" : letter.name());
        }
        boolean yellow = color == Utils.WaypointColor.YELLOW;
        letterView.setBackgroundResource(yellow ? R.drawable.letter_round_yellow : R.drawable.letter_round_gray);
        // Text color follows the same yellow test as the background: black on yellow, white on
        // gray.
        letterView.setTextColor(yellow ? Color.BLACK : Color.WHITE);
    }

    public void startProgress() {
        progressBar.setVisibility(VISIBLE);
    }

    public void stopProgress() {
        progressBar.setVisibility(GONE);
    }
}
