/*
 * Builds the order options list from the region config and writes each tap into the current order.
 * The list holds a car class section, an options section with tariff extras filtered by pickup
 * address type, and a closing header. Each toggle sends a new preorder request. The reply reaches
 * onResponseSuccess, which shows it in preorderView, and updateListView then places the list
 * relative to that view. selectSeat records the child seat type, and holdBack shows a dialog and
 * returns true while a child seat is on with type 0.
 */
package ru.rentenix.screen;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import ru.rentenix.R;
import ru.rentenix.adapter.OrderOptionsAdapter;
import ru.rentenix.model.Address;
import ru.rentenix.model.AddressType;
import ru.rentenix.model.CarClass;
import ru.rentenix.model.OrderOption;
import ru.rentenix.model.PreorderResponse;
import ru.rentenix.model.TariffExtra;
import ru.rentenix.server.Api;
import ru.rentenix.server.Response;
import ru.rentenix.util.CapptainTools;
import ru.rentenix.view.PreorderView;

public class OrderOptionsScreen extends BaseScreen {
	private ListView listView;
	private Button previousSeatSelected;
	
	private OrderOptionsAdapter orderOptionsAdapter;
	private PreorderView preorderView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.options_screen);
		initializeViews();

		// Rows form one flat list: section headers are plain OrderOption objects with the section
		// flag set, and CarClass and TariffExtra items go in the same list after their header.
		List<OrderOption> orderOptions = new ArrayList<OrderOption>();
		List<CarClass> carClasses = api.getRegionConfig().getCarClasses();
		if (carClasses != null && !carClasses.isEmpty()) {
			OrderOption option = new OrderOption();
			option.setTitle(getString(R.string.car_class));
			option.setSection(true);
			orderOptions.add(option);
			orderOptions.addAll(carClasses);
		}
		
		List<TariffExtra> tariffExtras = api.getRegionConfig().getExtras();
		if (tariffExtras != null && !tariffExtras.isEmpty()) {
			OrderOption option = new OrderOption();
			option.setTitle(getString(R.string.options));
			option.setSection(true);
			orderOptions.add(option);
			
			// The order is read from the Api singleton here so the meet sign check below can look
			// at its pickup address.
			order = Api.getInstance().getCurrentOrder();
			Address fromAddress = order.getFrom_address();
			for (TariffExtra extra : tariffExtras) {
				if (TariffExtra.EXTRA_TYPE.meet_sign.equals(extra.getType())) {
					// the meet sign is only offered for pickups at an airport or a railway station
					if (fromAddress != null && (AddressType.airport.equals(fromAddress.getType()) || AddressType.railway.equals(fromAddress.getType()))) {
						orderOptions.add(extra);
					}
				} else if (!TariffExtra.EXTRA_TYPE.other.equals(extra.getType()) && !TariffExtra.EXTRA_TYPE.meet_sign.equals(extra.getType())) {
					orderOptions.add(extra);
				}
			}
		}
		// This closing header is added even when both config lists are empty, so the list always
		// has at least one row.
		OrderOption option = new OrderOption();
		option.setTitle(getString(R.string.less_options_more_chance));
		option.setSection(true);
		orderOptions.add(option);
		
		orderOptionsAdapter = new OrderOptionsAdapter(this, R.layout.item, orderOptions);
		listView.setAdapter(orderOptionsAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				OrderOption orderOption = ((OrderOptionsAdapter)parent.getAdapter()).getItem(position);
				// Taps on section headers do nothing.
				if (!((OrderOptionsAdapter)parent.getAdapter()).getItem(position).isSection()) {
					final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
					if (orderOption instanceof CarClass) {
						// at least one car class has to stay selected
						if (order.getCar_classes().size() == 1 && checkBox.isChecked()) { 
							return;
						} else {
							// The box is flipped first, and its new state then decides whether the
							// class is added to or removed from the order.
							checkBox.setChecked(!checkBox.isChecked());
						}
						
						int carClass = orderOption.getId();
						
						CapptainTools.sendSessionEvent(CapptainTools.CarClasses.with(carClass, checkBox.isChecked()), OrderOptionsScreen.this);
						
						if (checkBox.isChecked()) {
							order.addCarClass(carClass);
						} else {
							order.removeCarClass(carClass);
						}
					}
					
					if (orderOption instanceof TariffExtra) {
						// For extras the box is flipped first, and the branch matching the extra
						// type copies the new state into the order.
						checkBox.setChecked(!checkBox.isChecked());
						
						if (TariffExtra.EXTRA_TYPE.conditioner.equals(((TariffExtra) orderOption).getType())) {
							CapptainTools.sendSessionEvent(CapptainTools.TariffOption.with("conditioner", checkBox.isChecked()), OrderOptionsScreen.this);
							order.setConditioner(checkBox.isChecked());
						} else if (TariffExtra.EXTRA_TYPE.smoke.equals(((TariffExtra) orderOption).getType())) {
							// The box means no smoking, so the event reports the inverse: checking
							// it sends false for smoke and sets noSmoke to true.
							CapptainTools.sendSessionEvent(CapptainTools.TariffOption.with("smoke", !checkBox.isChecked()), OrderOptionsScreen.this);
							order.setNoSmoke(checkBox.isChecked());
						} else if (TariffExtra.EXTRA_TYPE.long_length.equals(((TariffExtra) orderOption).getType())) {
							CapptainTools.sendSessionEvent(CapptainTools.TariffOption.with("long_length", checkBox.isChecked()), OrderOptionsScreen.this);
							order.setLongLength(checkBox.isChecked());
						} else if (TariffExtra.EXTRA_TYPE.child_seat.equals(((TariffExtra) orderOption).getType())) {
							CapptainTools.sendSessionEvent(CapptainTools.TariffOption.with("child_seat", checkBox.isChecked()), OrderOptionsScreen.this);
							order.setChildSeat(checkBox.isChecked());
						} else if (TariffExtra.EXTRA_TYPE.meet_sign.equals(((TariffExtra) orderOption).getType())) {
							CapptainTools.sendSessionEvent(CapptainTools.TariffOption.with("meet_sign", checkBox.isChecked()), OrderOptionsScreen.this);
							order.setMeetSign(checkBox.isChecked());
						}
					}
				
					// After a real toggle a fresh preorder is requested with the updated order,
					// and the list is laid out again and redrawn.
					hideSoftKeyboard(getWindow().getDecorView().getWindowToken());
					sendPreorder();
					updateListView();
					((OrderOptionsAdapter)parent.getAdapter()).notifyDataSetInvalidated();
				}
			}
		});
	}
	
	@Override
	public void sendPreorder() {
		// The progress bar is shown before the base class sends the request, so the price area
		// shows a pending state.
		preorderView.showProgressBar();
		super.sendPreorder();
	}
	
	@Override
	void initializeViews() {
		listView = (ListView) findViewById(R.id.listView);
		preorderView = (PreorderView) findViewById(R.id.preorderView);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (preorderView != null) {
			preorderView.setPreorderResponse(api.getPreorder());
		}			
		updateListView();
	}
	
	@SuppressLint("NewApi")
	private void updateListView() {
		// The list sits below preorderView while that view is visible and at the parent top
		// otherwise. The opposite rule is cleared first so the two rules do not both apply. Before
		// API 17 RelativeLayout has no removeRule, so a rule is cleared by setting it to 0.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView.getLayoutParams();
		if (preorderView.getVisibility() == View.VISIBLE) {
			if (api.getVersionSDK() < Build.VERSION_CODES.JELLY_BEAN_MR1) {
		 		params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
		    } else {
		    	params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
		    }
			params.addRule(RelativeLayout.BELOW, R.id.preorderView);
		} else {
			if (api.getVersionSDK() < Build.VERSION_CODES.JELLY_BEAN_MR1) {
				params.addRule(RelativeLayout.BELOW, 0);
		    } else {
		    	params.removeRule(RelativeLayout.BELOW);
		    }
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		}	
		// Setting the params again makes the changed rules take effect.
		listView.setLayoutParams(params);
	}
	
	@Override
	public void onResponseSuccess(Response response) {
		super.onResponseSuccess(response);
		// Responses are matched on the API method template string, and only the preorder reply
		// updates the price view and the layout.
		if ("rpc/order?payload={\"method\": \"preorder\", \"params\": %s }".equals(response.getApiMethod())) {
			PreorderResponse preorderResponse = (PreorderResponse) response.getData(); 
			preorderView.setPreorderResponse(preorderResponse);
			updateListView();
		}
	}
	
	public void selectSeat(View v) {
		// Tapping the button that is already selected does nothing. Another button clears the
		// adapter's selections and becomes the selected one.
		if (previousSeatSelected == null || previousSeatSelected != v) {
			orderOptionsAdapter.clearSelections(v);
			previousSeatSelected = (Button)v;
			previousSeatSelected.setSelected(true);
			
			// The button tag holds the seat type as a numeric string, e.g. tag "2" gives type 2. A
			// button without a tag gives 0, which holdBack treats as no seat chosen.
			Integer seatType = 0;
			if (v.getTag() != null) {
				String tag = (String)v.getTag();
				seatType = Integer.parseInt(tag);
			}
			order.setChild_seat_type(seatType);
		}
	}
	
	@Override
	protected boolean holdBack(){
		// Returns true after showing the dialog while a child seat is requested but no type is
		// picked, and false otherwise.
		if (order.isChildSeat() && order.getChildSeatType() == 0) {
			new AlertDialog.Builder(this)
			.setMessage(R.string.no_child_seat_selected)
			.setPositiveButton(android.R.string.ok, null)
			.setCancelable(true)
			.show();
			return true;
		}
		
		return false;
	}
}
