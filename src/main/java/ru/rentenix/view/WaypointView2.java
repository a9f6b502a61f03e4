/*
 * Draws one route stop like the first waypoint view, but derives every colour and visibility from
 * the flags passed to update instead of taking separate setup calls. A position given at
 * construction is kept in a field and as the button's tag. The XML constructor reads a boolean
 * attribute that defaults to true and, when it is set, draws the row as a plus. Clicks go to two
 * listeners. A circle tap means plus or autoupdate depending on the letter, a button tap cancels
 * autoupdate and then asks for an address, and a long press only cancels autoupdate.
 */
package ru.rentenix.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ru.rentenix.util.Utils;
import ru.jalrarel.R;

public class WaypointView2 extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

    private ImageView topLine;
    private LetterRoundBigView circle;
    private ImageView bottomLine;
    private Button button;
    private Drawable buttonIcon;
    private OnWaypointClickListener onWaypointClickListener;
    private OnAddressAutoupdateClickListener onAddressAutoupdateClickListener;
    private int position;
    private Utils.WaypointLetter letter;

    public WaypointView2(Context context) {
        super(context);
        // Position 0 and no plus, so letter stays null and isPlus returns false until update is
        // called.
        initialize(0, false);
    }

    public WaypointView2(Context context, int position) {
        super(context);
        initialize(position, false);
    }

    public WaypointView2(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Reads index 0 of the WaypointView styleable. The default of true means a view declared
        // in XML shows the plus unless the attribute turns it off.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WaypointView);
        boolean showPlus = a.getBoolean(0, true);
        a.recycle();

        initialize(0, showPlus);
    }

    private void initialize(int position, boolean showPlus) {
        LayoutInflater.from(getContext()).inflate(ru.rentenix.R.layout.order_waypoint_layout, this);

        topLine = (ImageView) findViewById(ru.rentenix.R.id.topLine);
        circle = (LetterRoundBigView) findViewById(ru.rentenix.R.id.waypoint_circle);
        circle.setOnClickListener(this);

        bottomLine = (ImageView) findViewById(ru.rentenix.R.id.bottomLine);
        button = (Button) findViewById(ru.rentenix.R.id.button);
        button.setOnClickListener(this);
        // The button carries the position as an Integer tag, the same value that getPosition
        // returns.
        button.setTag(Integer.valueOf(position));
        button.setOnLongClickListener(this);

        // One icon drawable is loaded once and reused: later updates change only its level and
        // never load a new one.
        buttonIcon = getResources().getDrawable(ru.rentenix.R.drawable.address_icon);

        this.position = position;

        if (showPlus) {
            // The plus state has no selected address, empty text, no icon (-1), and is the last
            // row with nothing after it.
            update(false, "", -1, Utils.WaypointLetter.PLUS, false, true, false, false);
        }
    }

    /**
     * Recomputes the whole row on every call. For example, a first address that is not selected
     * gets a hidden top line, a yellow circle and button because firstAddress forces yellow, and
     * grey lines at the top and bottom.
     */
    public void update(final boolean addressSelected, final String buttonText,
                       final int buttonIconLevel, final Utils.WaypointLetter letter,
                       final boolean firstAddress, final boolean lastAddress,
                       final boolean plusNext, final boolean autoupdated) {
        this.letter = letter;

        button.setText(buttonText);
        setButtonIconVisibility(buttonIconLevel);
        if (firstAddress) {
            topLine.setVisibility(View.INVISIBLE);
        } else {
            topLine.setVisibility(View.VISIBLE);
        }

        // The bottom line is hidden only on the last row when no plus row follows, so the line
        // runs on to a plus.
        if (lastAddress && !plusNext) {
            bottomLine.setVisibility(View.INVISIBLE);
        } else {
            bottomLine.setVisibility(View.VISIBLE);
        }

        // A plus row hides its button with GONE, so only its circle is left to tap.
        if (letter == Utils.WaypointLetter.PLUS) {
            button.setVisibility(View.GONE);
        } else {
            button.setVisibility(View.VISIBLE);
        }

        if (autoupdated) {
            circle.startProgress();
        } else {
            circle.stopProgress();
        }

        final Utils.WaypointColor circleColor;
        // The first address is drawn yellow even before it is selected.
        if (addressSelected || firstAddress) {
            circleColor = Utils.WaypointColor.YELLOW;
            button.setTextColor(getResources().getColor(ru.rentenix.R.color.order_btn_text_color));
            button.setBackgroundResource(ru.rentenix.R.drawable.pick_up_yellow);
        } else {
            circleColor = Utils.WaypointColor.GRAY;
            button.setTextColor(getResources().getColor(ru.rentenix.R.color.order_btn_text_color_white));
            button.setBackgroundResource(ru.rentenix.R.drawable.pick_up_gray);
        }

        final Utils.WaypointColor bottomLineColor;
        // A selected row that is followed by a plus still gets a grey bottom line, because the
        // line leads to a stop that has not been chosen.
        if (!plusNext && addressSelected) {
            bottomLineColor = Utils.WaypointColor.YELLOW;
        } else {
            bottomLineColor = Utils.WaypointColor.GRAY;
        }

        final Utils.WaypointColor topLineColor;
        // A plus row always gets a grey top line, even when addressSelected is true.
        if (addressSelected && letter != Utils.WaypointLetter.PLUS) {
            topLineColor = Utils.WaypointColor.YELLOW;
        } else {
            topLineColor = Utils.WaypointColor.GRAY;
        }

        setupCircle(circleColor, letter);
        setupLine(topLine, topLineColor);
        setupLine(bottomLine, bottomLineColor);
    }

    public int getPosition() {
        return position;
    }

    private void setupCircle(Utils.WaypointColor color, Utils.WaypointLetter letter) {
        circle.set(letter, color);
    }

    private void setupLine(ImageView line, Utils.WaypointColor color) {
        line.setImageResource(color == Utils.WaypointColor.GRAY ? ru.rentenix.R.drawable.vert_line_gray : ru.rentenix.R.drawable.vert_line_yellow);
    }

    /**
     * -1 removes the icon. Any other value becomes the level of the shared drawable, which picks
     * the image to show.
     */
    private void setButtonIconVisibility(final int level) {
        if (level == -1) {
            button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            buttonIcon.setLevel(level);
            button.setCompoundDrawablesWithIntrinsicBounds(null, null, buttonIcon, null);
        }
    }

    public void setOnWaypointClickListener(OnWaypointClickListener listener) {
        this.onWaypointClickListener = listener;
    }

    public void setOnAddressAutoupdateClickListener(OnAddressAutoupdateClickListener onAddressAutoupdateClickListener) {
        this.onAddressAutoupdateClickListener = onAddressAutoupdateClickListener;
    }

    public boolean isPlus() {
        return letter == Utils.WaypointLetter.PLUS;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case ru.rentenix.R.id.waypoint_circle:
                // The same circle means different things: on a plus row it adds a stop, otherwise
                // it asks for an autoupdate of this position.
                if (letter == Utils.WaypointLetter.PLUS) {
                    //Нажатие на +
                    if (onWaypointClickListener != null) {
                        onWaypointClickListener.onPlusClick(this);
                    }
                } else {
                    if (onAddressAutoupdateClickListener != null) {
                        onAddressAutoupdateClickListener.onAddressAutoupdateClick(getPosition(), true);
                    }
                }
                break;

            case ru.rentenix.R.id.button:
                //Нажатие на кнопку выбора адреса
                if (onAddressAutoupdateClickListener != null) {
                    onAddressAutoupdateClickListener.onCanceledAutoupdate();
                }

                if (onWaypointClickListener != null) {
                    onWaypointClickListener.onAddressSelectClick(this);
                }
                break;
        }
    }

    @Override
    public boolean onLongClick(final View v) {
        switch (v.getId()) {
            case ru.rentenix.R.id.button:
                if (onAddressAutoupdateClickListener != null) {
                    onAddressAutoupdateClickListener.onCanceledAutoupdate();
                }
                break;
        }
        // Returning false leaves the long press unconsumed, so Android can still show the context
        // menu registered on the button.
        return false;
    }

    public void registerForContextMenu(final Activity activity) {
        activity.registerForContextMenu(button);
    }

    public interface OnWaypointClickListener {
        void onAddressSelectClick(WaypointView2 myView);

        void onPlusClick(WaypointView2 myView);
    }

    /**
     * Shares its simple name with the package-level interface it extends, and declares the two
     * callbacks this view calls.
     */
    public interface OnAddressAutoupdateClickListener extends ru.rentenix.view.OnAddressAutoupdateClickListener {
        void onAddressAutoupdateClick(int position, boolean needNotify);

        void onCanceledAutoupdate();
    }
}
