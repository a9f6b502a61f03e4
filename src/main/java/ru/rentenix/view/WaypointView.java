/*
 * Draws one stop of a vertical route list: it inflates a layout holding a top line, a letter
 * circle, a bottom line and a button, and lets callers show, hide and colour each part separately.
 * Callers set the address and type first and then call the setup methods. setupButton reads the
 * stored address to decide on its icon, so setAddress has to come before it. Clicks reach the
 * single listener only from the button when the type is TYPE_ADDRESS, or only from the circle when
 * the type is TYPE_PLUS.
 */
package ru.rentenix.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ru.rentenix.R;
import ru.rentenix.model.Address;
import ru.rentenix.server.Api;
import ru.rentenix.util.Utils;

public class WaypointView extends LinearLayout implements View.OnClickListener {

    /**
     * Values for the type field, which starts at 0, so a new view behaves as TYPE_ADDRESS until
     * setType changes it.
     */
    public static final int TYPE_ADDRESS = 0;
    public static final int TYPE_PLUS = 1;
    protected ImageView topLine;
    protected LetterRoundBigView circle;
    protected ImageView bottomLine;
    protected Button button;
    protected char letter;
    protected int type;
    protected OnWaypointClickListener listener;
    protected Address address;
    protected Utils.WaypointColor circleColor;

    public WaypointView(Context context) {
        super(context);
        initialize();
    }

    public WaypointView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Both constructors call this. The layout is inflated into this view so that findViewById
     * finds its children, and the circle and the button both send their clicks to onClick.
     */
    protected void initialize() {
        LayoutInflater.from(getContext()).inflate(R.layout.order_waypoint_layout, this);

        topLine = (ImageView) findViewById(R.id.topLine);
        circle = (LetterRoundBigView) findViewById(R.id.waypoint_circle);
        circle.setOnClickListener(this);

        bottomLine = (ImageView) findViewById(R.id.bottomLine);
        button = (Button) findViewById(R.id.button);
        button.setOnClickListener(this);
    }

    public void setupTopLine(int visibility, Utils.WaypointColor color) {
        setupLine(topLine, visibility, color);
    }

    public void setupBottomLine(int visibility, Utils.WaypointColor color) {
        setupLine(bottomLine, visibility, color);
    }

    /**
     * Visibility is always applied, but the image is swapped only when the line is visible, so a
     * hidden line keeps its last image. Any colour other than GRAY gives the yellow line.
     */
    protected void setupLine(ImageView line, int visibility, Utils.WaypointColor color) {
        line.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            line.setImageResource(color == Utils.WaypointColor.GRAY ? R.drawable.vert_line_gray : R.drawable.vert_line_yellow);
        }
    }

    public void setupCircle(Utils.WaypointColor color, Utils.WaypointLetter letter) {
        // Kept so that getCircleColor can report the colour the circle was last given.
        circleColor = color;
        circle.set(letter, color);
    }

    public void setupButton(int visibility, Utils.WaypointColor color, String text, int tag) {
        button.setVisibility(visibility);
        // When the button is hidden, its colours, text, icon and tag are all left as they were.
        if (visibility == View.VISIBLE) {
            button.setBackgroundResource(color == Utils.WaypointColor.GRAY ? R.drawable.pick_up_gray : R.drawable.pick_up_yellow);
            button.setText(text);
            button.setTextColor(color == Utils.WaypointColor.GRAY ? getContext().getResources().getColor(R.color.order_btn_text_color_white) : getContext().getResources().getColor(R.color.order_btn_text_color));

            // d stays null, which clears any earlier right-hand icon, unless the address is a POI
            // with no matching favourite. The drawable's level is set to the ordinal of the
            // address type, so an ordinal of 2 gives level 2.
            Drawable d = null;
            if (address != null && address.isPOI() && Api.getInstance().getFavouriteAddress(address, true) == null) {
                d = getContext().getResources().getDrawable(R.drawable.address_icon);
                d.setLevel(address.getType().ordinal());
            }
            button.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
            button.setTag(tag);
        }
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Utils.WaypointColor getCircleColor() {
        return circleColor;
    }

    public void setClickListener(OnWaypointClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(final View v) {
        // && binds tighter than ||, so this reads as (button and TYPE_ADDRESS) or (circle and
        // TYPE_PLUS); taps on the other pairs are ignored.
        if (v.getId() == R.id.button && type == TYPE_ADDRESS || v.getId() == R.id.waypoint_circle && type == TYPE_PLUS) {
            if (listener != null) {
                listener.onWaypointClick(this);
            }
        }
    }

    /**
     * Only the button is registered, so the context menu opens on a long press of the button and
     * not of the whole row.
     */
    public void registerForContextMenu(final Activity activity) {
        activity.registerForContextMenu(button);
    }

    public interface OnWaypointClickListener {
        public void onWaypointClick(WaypointView waypoint);
    }
}
