package ru.rentenix.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.rentenix.R;

/**
 * The meter of a ride in progress: time on the road, distance covered and the fare so far, each
 * under its own caption.
 */
public class TaxometerView extends LinearLayout {

    protected TextView timeView;
    protected TextView distanceView;
    protected TextView priceTitleView;
    protected TextView priceView;

    public TaxometerView(Context context) {
        super(context);
        initialize();
    }

    public TaxometerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    protected void initialize() {
        setOrientation(HORIZONTAL);
        timeView = addColumn(new TextView(getContext()), R.string.taxometer_time);
        distanceView = addColumn(new TextView(getContext()), R.string.taxometer_distance);
        priceTitleView = new TextView(getContext());
        priceView = addColumn(priceTitleView, R.string.taxometer_price);

        setTime(0);
        setDistance(0);
        setPrice("");
    }

    /**
     * Adds a column with the caption over a value and returns the value's view.
     */
    private TextView addColumn(TextView captionView, int captionId) {
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);

        captionView.setText(captionId);
        captionView.setTextColor(Color.GRAY);
        column.addView(captionView);

        TextView valueView = new TextView(getContext());
        valueView.setTextColor(Color.WHITE);
        valueView.setTextSize(20);
        column.addView(valueView);

        addView(column, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return valueView;
    }

    /**
     * Time on the road in whole minutes.
     */
    public void setTime(int minutes) {
        timeView.setText(getResources().getString(R.string.taxometer_minutes, minutes));
    }

    /**
     * Distance covered in kilometres, shown to one decimal place.
     */
    public void setDistance(double kilometres) {
        distanceView.setText(getResources().getString(R.string.taxometer_kilometres, kilometres));
    }

    public void setPrice(String price) {
        priceView.setText(price);
    }

    /**
     * A null or empty title keeps the current caption.
     */
    public void setPriceTitle(String title) {
        if (title != null && title.length() > 0) {
            priceTitleView.setText(title);
        }
    }
}
