/*
 * Shows a receipt for the demo order that `api` returns when the screen is created. It fills in
 * the date, distance, duration, driver, total price, trip status and waypoint list, and it skips
 * each one when the order is null. A bubble text view starts visible and flips between visible and
 * invisible on each tap through `toogleBubbleVisibility`, which is also the `DemoCallbacks` entry
 * point. The class also builds a fixed sample order, three sample addresses and a labelled price
 * list in memory.
 */
package ru.rentenix.screen;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.rentenix.R;
import ru.rentenix.model.Address;
import ru.rentenix.model.AddressType;
import ru.rentenix.model.FavouriteAddress;
import ru.rentenix.model.Order;
import ru.rentenix.util.Pair;
import ru.rentenix.view.AddressesView;
import ru.rentenix.view.DemoCallbacks;

public class DemoChequeScreen extends BaseScreen implements DemoCallbacks {
	
	private AddressesView publishedAddresses;
	private Order order;
	protected TextView bubbleView;
	protected boolean bubbleVisible = true;
	
	private static final String TAG = DemoChequeScreen.class.getSimpleName();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.demo_cheque_screen);		
		// Every init method called from `initializeViews` reads `order`, so it must be assigned
		// before that call.
		this.order = api.getDemoOrder();
		initActionBarForDemo(this, true);
		initializeViews();
	}

	@Override
	void initializeViews() {
		// `bubbleView` is assigned last, and `toogleBubbleVisibility` dereferences it, so the
		// bubble must not be toggled before this method has run.
		initDistanceAndTime();
		initAddresses();
		initViews();
		bubbleView = (TextView) findViewById(R.id.bubbleView);
		// The starting state comes from the field initialiser (`true`), so the bubble is shown
		// when the screen first appears.
		bubbleView.setVisibility(bubbleVisible ? View.VISIBLE : View.INVISIBLE);
		bubbleView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toogleBubbleVisibility();				
			}
		});
	}
	
	private void initViews() {
		TextView txtDriver = (TextView) findViewById(R.id.txt_driver_name);
		if (order != null){
			txtDriver.setText(order.getDriver_name());
		}		
		
		TextView txtTotalPrice = (TextView) findViewById(R.id.txt_total_price_value);
		if (order != null){
			// Price and currency are joined with one space, so a price of 240 shows as "240 "
			// followed by the currency text.
			txtTotalPrice.setText(order.getPrice() + " " + order.getCurrency());
		}	
		
		TextView txtTripStatus = (TextView) findViewById(R.id.txt_trip_status);
		if (order != null){
			txtTripStatus.setText(order.getTripStatusForCheck(this));
		}			
	}	

	private void initDistanceAndTime(){
		TextView txtDate = (TextView) findViewById(R.id.txt_date);
		TextView txtDistance = (TextView) findViewById(R.id.txt_distance);
		TextView txtDuration = (TextView) findViewById(R.id.txt_duration);
		if (order != null){
			// The duration gets the localized minutes suffix, so 20 becomes "20 " plus that
			// string, while the distance is shown as a bare number.
			txtDuration.setText(String.valueOf(order.getDuration()) + " " + getString(R.string.mins));
			txtDistance.setText(String.valueOf(order.getDistance()));
			txtDate.setText(order.getDateArriveString());			
			
		}		
	}
	
	private void initAddresses() {
		if (order != null){
			List<Address> addressesList = order.getWaypoint_addresses();
			// The addresses view is only looked up when an order exists, so `publishedAddresses`
			// stays null otherwise.
			publishedAddresses = (AddressesView) findViewById(R.id.publishedAddresses);
			publishedAddresses.setAddresses(addressesList);
		}
	}
	
	@Override
	public void toogleBubbleVisibility() {
		// `INVISIBLE` hides the bubble but keeps its layout space, so nothing around it shifts
		// when it is toggled.
		bubbleVisible  = !bubbleVisible;
		bubbleView.setVisibility(bubbleVisible == false ? View.INVISIBLE : View.VISIBLE);		
	}

	@Override
	public void startScreen() {
		// nothing to do
	}

	
	/**
	 * Добавляем тестовые данные
	 */
	protected List<Order> getTestTrips() {
		List<Order> orders = new ArrayList<Order>();
		
		List<Address> addresses = getAddresses();

        // A single order with id 1, status `Completed`, the current time in epoch milliseconds,
        // the value 240 and the three sample addresses.
        Order order = new Order (1L, Order.Status.Completed, new Date().getTime(), 240, addresses);
		orders.add(order);
		
		return orders;
	}
	
	/**
	 * Список для чек-листа
	 */
	private List<Pair<String, Integer>> getCheckStub() {
		// Each pair holds a label and an integer amount, and the list keeps the order in which
		// they are added.
		List<Pair<String, Integer>> checkList = new ArrayList<Pair<String,Integer>>();
		checkList.add(new Pair<String, Integer>("Первые 20 мин", 120));
		checkList.add(new Pair<String, Integer>("Подача за МКАД", 90));
		checkList.add(new Pair<String, Integer>("Животные", 1050));
		checkList.add(new Pair<String, Integer>("Пешеход", 10000));
		checkList.add(new Pair<String, Integer>("Доп. 30 мин по 14 руб", 378));
		return checkList;
	}

    private List<Address> getAddresses() {
        List<Address> addresses = new ArrayList<Address>();

        // Addresses go in from, destination, then other destination. Only the first is wrapped as
        // a favourite, with a label and two null extras.
        Address fromAddress = new FavouriteAddress(new Address("Дорогомиловская ул. 54",
                AddressType.address, "Дорогомиловская", "ул.", "54", "Москва", "4", "9",
                "Дорогомиловская ул. 54", "33a"), "Дом", null, null);
        addresses.add(fromAddress);

        Address destinationAddress = new Address("Балакланского ул. 16",
                AddressType.address, "Балакланского", "ул.", "16", "Москва", "1", "3",
                "Балакланского ул. 16", "115c");
        addresses.add(destinationAddress);

        // This third entry uses the cafe type and a null for the field that is filled on the other
        // two.
        Address otherDestinationAddress = new Address("Кафе \"Шоколадница\"",
                AddressType.cafe,"Академика Ломоносова", "пр-т.", "124", "Москва", "3", null,
                "Академика Ломоносова пр-т 124к3", "124к3");
        addresses.add(otherDestinationAddress);

        return addresses;
    }
}
