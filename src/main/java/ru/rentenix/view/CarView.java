/*
 * Builds a panel for the car serving an order, with a row holding a colour swatch, the brand text
 * and a number plate, and a driver line below it. Both constructors run initialize, which creates
 * these views and keeps them in fields. setOrder then fills those fields from an Order, so it
 * relies on initialize having run first. It hides any part the order lacks, and a null order hides
 * the whole panel.
 */
package ru.rentenix.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.rentenix.R;
import ru.rentenix.model.Order;

/**
 * The car that serves an order: a swatch of its colour, the brand (with the colour name when the
 * order has one), the registration number on a plate, and the driver.
 */
public class CarView extends LinearLayout {

    protected View colorView;
    protected TextView brandView;
    protected TextView numberView;
    protected TextView driverView;

    public CarView(Context context) {
        super(context);
        initialize();
    }

    public CarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    protected void initialize() {
        setOrientation(VERTICAL);
        float density = getResources().getDisplayMetrics().density;

        LinearLayout carRow = new LinearLayout(getContext());
        carRow.setOrientation(HORIZONTAL);
        carRow.setGravity(Gravity.CENTER_VERTICAL);

        colorView = new View(getContext());
        // The swatch is 24 by 16 dp, turned into pixels by the screen density; at density 2 that
        // is 48 by 32 px.
        LayoutParams colorParams = new LayoutParams((int) (24 * density), (int) (16 * density));
        colorParams.rightMargin = (int) (8 * density);
        carRow.addView(colorView, colorParams);

        brandView = new TextView(getContext());
        brandView.setTextColor(Color.WHITE);
        // Width 0 with weight 1 gives the brand all the width the plate leaves, which pushes the
        // plate to the right end of the row.
        carRow.addView(brandView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        numberView = new TextView(getContext());
        numberView.setTextColor(Color.BLACK);
        numberView.setBackgroundResource(R.drawable.plate_bg);
        numberView.setPadding((int) (6 * density), (int) (2 * density), (int) (6 * density), (int) (2 * density));
        carRow.addView(numberView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        addView(carRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        driverView = new TextView(getContext());
        driverView.setTextColor(Color.WHITE);
        addView(driverView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Parts the order does not have are hidden. A colour of 0 (no car data) hides the swatch.
     */
    public void setOrder(Order order) {
        if (order == null) {
            setVisibility(GONE);
            return;
        }
        // Needed because an earlier null order may have hidden the panel.
        setVisibility(VISIBLE);

        colorView.setBackgroundColor(order.getColor());
        colorView.setVisibility(order.getColor() != 0 ? VISIBLE : GONE);

        String brand = order.getBrand() != null ? order.getBrand() : "";
        if (!TextUtils.isEmpty(order.getColorName())) {
            // With brand "Kia" and colour name "white" this gives "Kia, white". A null brand gives
            // just "white", and an empty colour name leaves the brand as it is.
            brand = TextUtils.isEmpty(brand) ? order.getColorName() : brand + ", " + order.getColorName();
        }
        brandView.setText(brand);

        numberView.setText(order.getRegistration_number());
        // A null or empty number hides the plate, so an empty plate background never shows.
        numberView.setVisibility(TextUtils.isEmpty(order.getRegistration_number()) ? GONE : VISIBLE);

        if (TextUtils.isEmpty(order.getDriver_name())) {
            driverView.setVisibility(GONE);
        } else {
            driverView.setVisibility(VISIBLE);
            // The driver's name is put into the car_driver string resource rather than shown
            // alone.
            driverView.setText(getResources().getString(R.string.car_driver, order.getDriver_name()));
        }
    }
}
