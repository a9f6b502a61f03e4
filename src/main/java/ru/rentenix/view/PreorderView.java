package ru.rentenix.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.rentenix.R;
import ru.rentenix.model.PreorderResponse;

/**
 * The estimate for the order being put together: the expected price and how soon a car can
 * arrive, or the server's error. It is hidden until there is an estimate or one is being fetched.
 */
public class PreorderView extends LinearLayout {

    protected ProgressBar progressBar;
    protected TextView priceView;
    protected TextView timeView;
    protected TextView errorView;

    public PreorderView(Context context) {
        super(context);
        initialize();
    }

    public PreorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    protected void initialize() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        progressBar = new ProgressBar(getContext());
        progressBar.setIndeterminate(true);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        priceView = new TextView(getContext());
        priceView.setTextSize(18);
        addView(priceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        timeView = new TextView(getContext());
        addView(timeView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        errorView = new TextView(getContext());
        addView(errorView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        setPreorderResponse(null);
    }

    /**
     * Shows the panel with only the spinner, while a new estimate is on its way.
     */
    public void showProgressBar() {
        setVisibility(VISIBLE);
        progressBar.setVisibility(VISIBLE);
        priceView.setVisibility(GONE);
        timeView.setVisibility(GONE);
        errorView.setVisibility(GONE);
    }

    /**
     * Null hides the panel. A response with an error shows only the error; otherwise the price and
     * the time to the taxi are shown, each only when the response has it.
     */
    public void setPreorderResponse(PreorderResponse response) {
        progressBar.setVisibility(GONE);
        if (response == null) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);

        if (response.getError() != null) {
            errorView.setText(response.getError());
            errorView.setVisibility(VISIBLE);
            priceView.setVisibility(GONE);
            timeView.setVisibility(GONE);
            return;
        }
        errorView.setVisibility(GONE);

        if (TextUtils.isEmpty(response.getExpectedPrice())) {
            priceView.setVisibility(GONE);
        } else {
            priceView.setText(getResources().getString(R.string.preorder_price, response.getExpectedPrice()));
            priceView.setVisibility(VISIBLE);
        }

        if (TextUtils.isEmpty(response.getTimeText())) {
            timeView.setVisibility(GONE);
        } else {
            timeView.setText(getResources().getString(R.string.preorder_time, response.getTimeText()));
            timeView.setVisibility(VISIBLE);
        }
    }
}
