/*
 * Builds the rows of the order options list: section headers, car classes and tariff extras, each
 * inflated from its own layout. Every row shows the state of the current order obtained from Api,
 * so checkboxes mirror the order's car classes and extra flags. For the child-seat extra the seat
 * selector is shown and the matching seat is highlighted. A click on the meet-sign row flips that
 * flag in the order, shows or hides the meet fields, asks a hosting OrderOptionsScreen to send a
 * preorder and redraws the icon. Its two text fields write back to the order only when they lose
 * focus.
 */
package ru.rentenix.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import ru.rentenix.R;
import ru.rentenix.model.CarClass;
import ru.rentenix.model.Order;
import ru.rentenix.model.OrderOption;
import ru.rentenix.model.TariffExtra;
import ru.rentenix.screen.OrderOptionsScreen;
import ru.rentenix.server.Api;

public class OrderOptionsAdapter extends ArrayAdapter<OrderOption> implements View.OnFocusChangeListener {

	private LayoutInflater inflater;
	/**
	 * Captured once in the constructor, so all rows read and edit this same order object for the
	 * adapter's lifetime.
	 */
	private Order currentOrder;
	
	/**
	 * Climbs two parents from the clicked view to reach the LinearLayout that holds seat1 to
	 * seat3, then deselects all three; the view must sit exactly two levels below that layout or
	 * the cast fails.
	 */
	public void clearSelections(View view) {
		final LinearLayout group = (LinearLayout) view.getParent().getParent();
		group.findViewById(R.id.seat1).setSelected(false);
		group.findViewById(R.id.seat2).setSelected(false);
		group.findViewById(R.id.seat3).setSelected(false);
	}
	
	public OrderOptionsAdapter(Context context, int textViewResourceId,
			List<OrderOption> objects) {
		super(context, textViewResourceId, objects);
		this.inflater = LayoutInflater.from(context);
		currentOrder = Api.getInstance().getCurrentOrder();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final OrderOption orderOption = getItem(position);
		// convertView is never reused: each call inflates a fresh row, so no state leaks between
		// recycled rows. Options of any other kind leave row null.
		View row = null;
		if (orderOption.isSection()) {
			row = inflater.inflate(R.layout.order_options_section, null);
			// Set our base layout for this row
		} else if (orderOption instanceof CarClass) {
			row = inflater.inflate(R.layout.order_options_carclass, null);

		} else if (orderOption instanceof TariffExtra) {
			row = inflater.inflate(R.layout.order_options_extra, null);

		}

		if (row != null) {
			final TextView textTitle = (TextView) row.findViewById(R.id.textViewTitle);
			final CheckBox checkBox = (CheckBox) row.findViewById(R.id.checkBox);

			if (textTitle != null) {
				textTitle.setText(orderOption.getTitle());
			}

			TextView textValue = (TextView) row.findViewById(R.id.textViewValue);
			if (textValue != null) {
				textValue.setText(orderOption.getValue());
			}

			if (orderOption instanceof CarClass) {
				if (checkBox != null) {
					// A car class row is checked when the order's car class list contains this
					// option's id.
					checkBox.setChecked(currentOrder.getCar_classes().contains(orderOption.getId()));
				}
				
			} else if (orderOption instanceof TariffExtra) {
				// Extra rows use checkBox without a null check, so the extra layout must contain
				// R.id.checkBox.
				if (TariffExtra.EXTRA_TYPE.conditioner.equals(((TariffExtra) orderOption).getType())) {
					
					checkBox.setChecked(currentOrder.isConditioner());
					
				} else if (TariffExtra.EXTRA_TYPE.smoke.equals(((TariffExtra) orderOption).getType())) {
					
					checkBox.setChecked(currentOrder.isNoSmoke());
					
				} else if (TariffExtra.EXTRA_TYPE.long_length.equals(((TariffExtra) orderOption).getType())) {
					
					checkBox.setChecked(currentOrder.isLongLength());
					
				} else if (TariffExtra.EXTRA_TYPE.child_seat.equals(((TariffExtra) orderOption).getType())) {
					
					checkBox.setChecked(currentOrder.isChildSeat());
					// The selector is visible only while the child seat is on, and seats are
					// highlighted only in that case.
					row.findViewById(R.id.seatSelector).setVisibility(checkBox.isChecked() ? View.VISIBLE : View.GONE);

					if (checkBox.isChecked()) {
						final int seatType = currentOrder.getChildSeatType();
						updateSeatType(row.findViewById(R.id.seat1), seatType);
						updateSeatType(row.findViewById(R.id.seat2), seatType);
						updateSeatType(row.findViewById(R.id.seat3), seatType);
					}
					
				} else if (TariffExtra.EXTRA_TYPE.meet_sign.equals(((TariffExtra) orderOption).getType())) {
					
					checkBox.setChecked(currentOrder.isMeetSign());
					row.findViewById(R.id.meetLayout).setVisibility(checkBox.isChecked() ? View.VISIBLE : View.GONE);
					
					EditText text = (EditText) row.findViewById(R.id.meetTextEdit);
					text.setText(currentOrder.getMeet_sign_text());
					// The adapter itself is the focus listener; onFocusChange tells the two fields
					// apart by view id.
					text.setOnFocusChangeListener(this);

					EditText number = (EditText) row.findViewById(R.id.meetNumberEdit);
					number.setText(currentOrder.getFlight_number());
					number.setOnFocusChangeListener(this);

					row.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// state is the value before the toggle, so state true means the sign
							// was just turned off and the layout is hidden.
							final boolean state = currentOrder.isMeetSign();
							currentOrder.setMeetSign(!state);
							checkBox.setChecked(!state);

							// v is the clicked row, so this finds the meet layout of this row
							// only.
							final View linearLayout = v.findViewById(R.id.meetLayout);
							if (state) {
								linearLayout.setVisibility(View.GONE);
							} else {
								linearLayout.setVisibility(View.VISIBLE);
							}

							// The preorder is sent only when the adapter was built with an
							// OrderOptionsScreen as its context.
							if (getContext() instanceof OrderOptionsScreen) {
								((OrderOptionsScreen) getContext()).sendPreorder();
							}

							changeIcon(textTitle, ((TariffExtra) orderOption).getType().ordinal(), checkBox.isChecked());
						}
					});
				}

				// Runs for every extra type, including those not matched above; the type's ordinal
				// becomes the drawable level.
				changeIcon(textTitle, ((TariffExtra) orderOption).getType().ordinal(), checkBox.isChecked());
			}
		}

		return row;
	}

	private void updateSeatType(View seat, int seatType) {
		// Selects a seat only if its id matches seatType: 2 selects seat2 alone, and any value
		// outside 1 to 3 deselects all three.
		seat.setSelected(seat.getId() == R.id.seat1 && seatType == 1 || seat.getId() == R.id.seat2 && seatType == 2 || seat.getId() == R.id.seat3 && seatType == 3);
	}
	
	private void changeIcon(TextView textView, int level, boolean isChecked) {
		Drawable icon;
		// Checked and unchecked states use two different drawables; both get the same level.
		if (isChecked) {
			icon = getContext().getResources().getDrawable(R.drawable.tariff_extra_icon_checked);
		} else {
			icon = getContext().getResources().getDrawable(R.drawable.tariff_extra_icon);
		}
		
		icon.setLevel(level);
		textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Text is stored only when focus leaves a field, so an edit the field never loses focus
		// from is not written to the order.
		if (!hasFocus) {
			if (v.getId() == R.id.meetTextEdit) {
				String text = ((EditText) v).getText().toString();
				currentOrder.setMeetSignText(text);
				
			} else if (v.getId() == R.id.meetNumberEdit) {
				String text = ((EditText) v).getText().toString();
				currentOrder.setFlightNumber(text);
			}
		}
	}

}
