/*
 * Lists the passenger's orders, either only the active ones or the full history, chosen by the
 * isActiveTrips intent extra, which defaults to history. updateViews fills the list from api on
 * each resume, and again whenever api reports an order update while this screen is registered as a
 * listener between onResume and onPause. A tap or the context menu opens a trip, starts a
 * cancellation or deletes the trip from history. The results from those screens decide whether
 * this screen closes, passes RESULT_OK on, or rebuilds its views. A summary line shows the trip
 * count, distance and bonuses taken from the passenger.
 */
package ru.rentenix.screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import ru.rentenix.R;
import ru.rentenix.adapter.TripAdapter;
import ru.rentenix.model.Order;
import ru.rentenix.model.Passenger;
import ru.rentenix.server.Api;
import ru.rentenix.server.Response;
import ru.rentenix.server.ResponseListener;
import ru.rentenix.tasks.UpdateOrdersAsyncTask;
import ru.rentenix.util.NumberUtils;
import ru.rentenix.util.Utils;

public class TripsScreen extends BaseScreen implements AdapterView.OnItemClickListener,
        Api.OnOrderUpdateListener, ResponseListener {

    /**
     * Public so that other screens can use it; results with this code come from the trip screens
     * opened by startScreen.
     */
    public static final int TRIP_REPEAT_REQUEST_CODE = NumberUtils.generateNextRequestCode();

    protected List<Order> trips;

    protected ListView list;
    protected TripAdapter adapter;
    /**
     * When true, only active orders are listed and the screen closes once none remain; when false,
     * the whole history is shown.
     */
    private boolean isShownActiveTrips;
    protected LinearLayout tripsLayout;
    protected TextView tripsSummary;
    private Button orderButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trips_screen);
        // Without the extra, the field keeps its default false and history is shown.
        if (null != getIntent() && getIntent().hasExtra("isActiveTrips")) {
            isShownActiveTrips = getIntent().getBooleanExtra("isActiveTrips", false);
        }
        initializeViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        api.addOrderAllUpdateListener(this);
        updateViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isShownActiveTrips) {
            stopCapptainActivity(getResources().getString(R.string.form_order_list));
        } else {
            stopCapptainActivity(getResources().getString(R.string.form_trips_history));
        }
        api.removeOrderAllUpdateListener(this);
    }

    @Override
    protected void initializeViews() {
        tripsLayout = (LinearLayout) findViewById(R.id.tripsLayout);
        tripsSummary = (TextView) findViewById(R.id.tripsSummary);
        orderButton = (Button) findViewById(R.id.order);
        list = (ListView) findViewById(R.id.list);
        // Registering the list lets a long press open the menu built in onCreateContextMenu.
        registerForContextMenu(list);
        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TripsScreen.this, OrderScreen.class);
                startActivity(intent);
            }
        });
        list.setOnItemClickListener(this);
        View emptyLayout = findViewById(R.id.emptyLayout);
        // ListView shows emptyLayout instead of rows whenever the adapter has no items.
        list.setEmptyView(emptyLayout);

        // A new task is started each time the views are initialised, including when a trip screen
        // returns without RESULT_OK.
        UpdateOrdersAsyncTask updateOrdersAsyncTask = new UpdateOrdersAsyncTask();
        updateOrdersAsyncTask.execute();
    }

    private void updateViews() {
        if (isShownActiveTrips) {
            trips = api.getActiveOrders();
            startCapptainActivity(getResources().getString(R.string.form_order_list));
            // In active mode, an empty list means there is nothing to show, so the screen closes
            // before the adapter and summary are touched.
            if (trips.size() == 0) {
                finish();
                return;
            }
        } else {
            trips = api.getOrders();
            startCapptainActivity(getResources().getString(R.string.form_trips_history));
        }
        // The adapter is built on the first call; after that it is only given the new list and
        // notified.
        if (adapter == null) {
            adapter = new TripAdapter(this, trips);
            list.setAdapter(adapter);
        } else {
            adapter.setOrders(trips);
            adapter.notifyDataSetChanged();
        }
        updateTripsSummary();
    }

    protected void updateTripsSummary() {
        Passenger passenger = api.getPassenger();
        // The summary is hidden when the passenger is unknown or there are no trips.
        if (passenger == null || trips == null || trips.isEmpty()) {
            tripsSummary.setVisibility(View.GONE);
        } else {
            tripsSummary.setVisibility(View.VISIBLE);
            // The trip count and bonus amount are turned into words by quantityText using a string
            // array for each, while the distance is passed as is.
            String text = getString(R.string.trips_summary_text,
                    Utils.quantityText(passenger.getTripsAmount(),
                            getResources().getStringArray(R.array.trips_amout_items)),
                    passenger.getTripsDistance(),
                    Utils.quantityText(passenger.getBonusAmount(),
                            getResources().getStringArray(R.array.bonuses_amount_items)));
            tripsSummary.setText(text);
        }
    }

    @Override
    protected int getScreenTitle() {
        return R.string.my_trips;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Order order = adapter.getItem(position);
        if (order != null) {
            startScreen(order);
        }
    }

    private void startScreen(Order order) {
        // Unfinished orders open ActiveTripScreen and finished ones open CheckScreen; both receive
        // the order id and isHistory set to true.
        Class screenClass = !order.isFinished() ? ActiveTripScreen.class : CheckScreen.class;
        Intent intent = new Intent(this, screenClass);
        intent.putExtra("order_id", order.getId());
        intent.putExtra("isHistory", true);
        // CLEAR_TOP reuses a running instance of the target screen in the task and closes the
        // activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, TRIP_REPEAT_REQUEST_CODE);
    }

    @Override
    public void onOrderUpdated(List<Order> orders) {
        // Updates are handed to the UI thread before updateViews touches the list and adapter.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateViews();
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(getResources().getString(R.string.trip));
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Order order = adapter.getItem(info.position);
        MenuInflater inflater = getMenuInflater();
        // Finished orders get the history menu; unfinished ones get the cancel menu only if they
        // can be cancelled, otherwise the menu has just its header.
        if (order.isFinished()) {
            inflater.inflate(R.menu.trip_context_menu, menu);
        } else if (order.isCancellable()) {
            inflater.inflate(R.menu.trip_context_active_trip_menu, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Order order = adapter.getItem(info.position);
        switch (item.getItemId()) {
            case R.id.view_trip:
                if (order != null) {
                    startScreen(order);
                }
                break;
            // The cancellation happens in RefusalScreen; its RESULT_OK closes this screen in
            // onActivityResult.
            case R.id.cancel_trip:
                Intent intent = new Intent(this, RefusalScreen.class);
                intent.putExtra("order_id", order.getId());
                startActivityForResult(intent, ActiveTripScreen.CANCEL_ORDER_REQUEST_CODE);
                break;
            case R.id.delete_trip:
                // The row is removed locally at once while the request runs, with a progress
                // dialog shown; a successful DELETE in history mode then reloads the orders in
                // onResponseSuccess.
                api.deleteOrderFromHistory(order, this);
                adapter.deleteOrder(order);
                trips.remove(order);
                showProgressDialog(R.string.please_wait);
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ActiveTripScreen.CANCEL_ORDER_REQUEST_CODE && resultCode == RESULT_OK) {
            finish();
        } else if (requestCode == TRIP_REPEAT_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            } else {
                initializeViews();
            }
        }
    }

    @Override
    public void onResponseSuccess(Response response) {
        // Only a delete in history mode triggers a reload of the orders, and this runs before the
        // base handling.
        if (response.getHttpMethodName().equals("DELETE") && !isShownActiveTrips) {
            UpdateOrdersAsyncTask updateOrdersAsyncTask = new UpdateOrdersAsyncTask();
            updateOrdersAsyncTask.execute();
        }
        super.onResponseSuccess(response);
    }

}
