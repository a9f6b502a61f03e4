package ru.rentenix.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import ru.rentenix.R;
import ru.rentenix.model.Address;
import ru.rentenix.util.Utils;

/**
 * The route of an order as a column of rows: the point's letter in a yellow circle, then the
 * address label. Point 0 is A, point 1 is B, and so on.
 */
public class AddressesView extends LinearLayout {

    private static final int LETTER_SIZE_DP = 24;

    public AddressesView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public AddressesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Replaces all rows. A null list leaves the view empty, and a null address shows as not
     * specified.
     */
    public void setAddresses(List<Address> addresses) {
        removeAllViews();
        if (addresses == null) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        String emptyLabel = getResources().getString(R.string.address_not_specified);
        for (int i = 0; i < addresses.size(); i++) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, (int) (2 * density), 0, (int) (2 * density));

            TextView letter = new TextView(getContext());
            letter.setText(String.valueOf((char) ('A' + i)));
            letter.setGravity(Gravity.CENTER);
            letter.setTypeface(Typeface.DEFAULT_BOLD);
            letter.setTextColor(Color.BLACK);
            letter.setBackgroundResource(R.drawable.letter_round_yellow);
            int size = (int) (LETTER_SIZE_DP * density);
            row.addView(letter, new LayoutParams(size, size));

            TextView label = new TextView(getContext());
            label.setText(Utils.getAddressInfo(addresses.get(i), emptyLabel, false).first);
            LayoutParams labelParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            labelParams.leftMargin = (int) (8 * density);
            row.addView(label, labelParams);

            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }
}
