package ru.rentenix.screen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import ru.rentenix.R;
import ru.rentenix.model.Order;
import ru.rentenix.server.Api;
import ru.rentenix.util.NumberUtils;
import ru.rentenix.view.AddressesView;

/**
 * Follows one placed order ("order_id"): its status and route, refreshed by the order poller. The
 * order can be cancelled while it is cancellable, and a completed order opens its receipt.
 */
public class ActiveTripScreen extends BaseScreen implements Api.OnOrderUpdateListener {

    /**
     * Request code of RefusalScreen. A RESULT_OK under it means the order was cancelled.
     */
    public static final int CANCEL_ORDER_REQUEST_CODE = NumberUtils.generateNextRequestCode();

    protected TextView statusText;
    protected TextView timeText;
    protected AddressesView addresses;
    protected Button cancelBtn;

    protected long orderId;
    protected Order activeOrder;

    /**
     * A map marker for a route point: a yellow pin with the title written on it.
     */
    public static Bitmap getWayPointBitmap(Context context, String title) {
        float density = context.getResources().getDisplayMetrics().density;
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(14 * density);
        textPaint.setFakeBoldText(true);
        String text = title != null ? title : "";
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);

        int padding = (int) (6 * density);
        int tail = (int) (8 * density);
        int width = Math.max(bounds.width(), (int) (8 * density)) + padding * 2;
        int bodyHeight = (int) (textPaint.descent() - textPaint.ascent()) + padding * 2;
        Bitmap bitmap = Bitmap.createBitmap(width, bodyHeight + tail, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint pinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pinPaint.setColor(Color.rgb(0xFF, 0xC1, 0x07));
        pinPaint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(new RectF(0, 0, width, bodyHeight), padding, padding, pinPaint);
        // The tail points at the spot on the map.
        Path path = new Path();
        path.moveTo(width / 2f - tail, bodyHeight - 1);
        path.lineTo(width / 2f + tail, bodyHeight - 1);
        path.lineTo(width / 2f, bodyHeight + tail);
        path.close();
        canvas.drawPath(path, pinPaint);

        canvas.drawText(text, (width - bounds.width()) / 2f - bounds.left, padding - textPaint.ascent(), textPaint);
        return bitmap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.active_trip_screen);
        initializeViews();
        getIntentData();
    }

    @Override
    protected int getScreenTitle() {
        return R.string.active_trip;
    }

    @Override
    protected void initializeViews() {
        statusText = (TextView) findViewById(R.id.status);
        timeText = (TextView) findViewById(R.id.time);
        addresses = (AddressesView) findViewById(R.id.addresses);
        cancelBtn = (Button) findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActiveTripScreen.this, RefusalScreen.class);
                intent.putExtra(ORDER_ID_EXTRA, orderId);
                startActivityForResult(intent, CANCEL_ORDER_REQUEST_CODE);
            }
        });
    }

    protected void getIntentData() {
        Intent intent = getIntent();
        if (intent != null) {
            orderId = intent.getLongExtra(ORDER_ID_EXTRA, 0);
        }
    }

    /**
     * The push notification opens this screen with SINGLE_TOP, so a running screen switches to
     * the order of the new intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        getIntentData();
        updateViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering also wakes the poller, so the status is fresh soon after the screen shows.
        api.addOrderUpdateListener(this);
        updateViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        api.removeOrderUpdateListener(this);
    }

    @Override
    public void onOrderUpdated(List<Order> orders) {
        // Called on the polling thread; the order is read from api again.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateViews();
            }
        });
    }

    protected void updateViews() {
        if (isFinishing()) {
            return;
        }
        // A just finished order may already have moved from the active list to history.
        activeOrder = api.getActiveOrder(orderId);
        if (activeOrder == null) {
            activeOrder = api.getOrder(orderId);
        }
        if (activeOrder == null) {
            // Not loaded yet: the poller or the push brings it.
            statusText.setText(R.string.please_wait);
            cancelBtn.setVisibility(View.GONE);
            return;
        }

        if (activeOrder.getCurrent_status() == Order.Status.Completed) {
            showCheck();
            return;
        }
        statusText.setText(activeOrder.getStatusDescription());
        timeText.setText(activeOrder.getTimeString(activeOrder.getWhen()));
        addresses.setAddresses(activeOrder.getWaypoint_addresses());
        cancelBtn.setVisibility(activeOrder.isCancellable() ? View.VISIBLE : View.GONE);
    }

    /**
     * CheckScreen reads the order from history, so a completed order still in the active list is
     * added there first.
     */
    protected void showCheck() {
        if (api.getOrder(orderId) == null) {
            api.addOrder(activeOrder);
        }
        Intent intent = new Intent(this, CheckScreen.class);
        intent.putExtra(ORDER_ID_EXTRA, orderId);
        intent.putExtra("isHistory", false);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled order has nothing more to follow.
        if (requestCode == CANCEL_ORDER_REQUEST_CODE && resultCode == RESULT_OK) {
            finish();
        }
    }
}
