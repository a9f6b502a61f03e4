package ru.rentenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import ru.rentenix.R;
import ru.rentenix.model.Address;
import ru.rentenix.util.Utils;

/**
 * The ride from the first point to the last as one line: the start on the left, the finish on the
 * right and a bar between them that fills as the car moves along the route.
 */
public class DemoHorizontalAddressesView extends LinearLayout {

    protected TextView startView;
    protected TextView finishView;
    protected ProgressBar progressBar;

    public DemoHorizontalAddressesView(Context context) {
        super(context);
        initialize();
    }

    public DemoHorizontalAddressesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    protected void initialize() {
        setOrientation(VERTICAL);

        LinearLayout labels = new LinearLayout(getContext());
        labels.setOrientation(HORIZONTAL);
        startView = new TextView(getContext());
        labels.addView(startView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        finishView = new TextView(getContext());
        finishView.setGravity(Gravity.RIGHT);
        labels.addView(finishView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(labels, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Only the first and the last point are shown. With a single point both ends show it.
     */
    public void setAddresses(List<Address> addresses) {
        if (addresses == null || addresses.isEmpty()) {
            startView.setText("");
            finishView.setText("");
            return;
        }
        String emptyLabel = getResources().getString(R.string.address_not_specified);
        int last = addresses.size() - 1;
        startView.setText("A  " + Utils.getAddressInfo(addresses.get(0), emptyLabel, true).first);
        finishView.setText(Utils.getAddressInfo(addresses.get(last), emptyLabel, true).first + "  " + (char) ('A' + last));
    }

    /**
     * The number of steps the route has. The bar starts empty again.
     */
    public void setMAXprogress(int max) {
        progressBar.setMax(Math.max(max, 1));
        progressBar.setProgress(0);
    }

    /**
     * The steps done so far, capped at the maximum.
     */
    public void updateProgress(int progress) {
        progressBar.setProgress(Math.min(progress, progressBar.getMax()));
    }

    public void setFull() {
        progressBar.setProgress(progressBar.getMax());
    }
}
