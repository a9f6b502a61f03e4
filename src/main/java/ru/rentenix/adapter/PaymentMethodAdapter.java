/*
 * Renders payment methods as rows with a non-clickable radio indicator, reusing rows through a
 * ViewHolder kept in the view tag. Position 1 is treated as the bonus row: enabled with a bonus
 * count when bonuses are allowed, disabled and greyed otherwise. Each radio's state is computed
 * from the current order's clearing flag and the item's type, and getView records the checked
 * position in prevCheckedPosition, which callers read or overwrite through getCheckedItem and
 * setCheckedItem.
 */
package ru.rentenix.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import ru.rentenix.R;
import ru.rentenix.model.Order;
import ru.rentenix.model.PaymentTypes;
import ru.rentenix.server.Api;

public class PaymentMethodAdapter extends ArrayAdapter<PaymentTypes> {
	
	/**
	 * Set as a side effect of getView, so it holds the last checked position that was drawn.
	 */
	private int prevCheckedPosition;
	private int bonuses;
	private boolean isCanBeBonused;
	
	public PaymentMethodAdapter(Context context, int textViewResourceId, List<PaymentTypes> objects, int bonuses, boolean isCanBonused) {
		super(context, textViewResourceId, objects);
		this.isCanBeBonused = isCanBonused;
		this.bonuses = bonuses;
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions.
		return position;
	}
	
	static class ViewHolder {
		TextView description;
		TextView bonusesCount;
		RadioButton radio;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Order order = Api.getInstance().getCurrentOrder();
		ViewHolder viewHolder;
			if (convertView == null) {
				convertView = View.inflate(getContext(), R.layout.payment_method_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.description = (TextView) convertView.findViewById(R.id.payment_description);
				viewHolder.bonusesCount = (TextView) convertView.findViewById(R.id.bonusesCount);
				viewHolder.radio = (RadioButton) convertView.findViewById(R.id.radio_flag);
				// Clicks go to the row, not the radio, which only displays state.
				viewHolder.radio.setClickable(false);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
		// Position 1 is fixed as the bonus row whatever item sits there.
		if (position == 1 && isCanBeBonused) {
			convertView.setEnabled(true);
			viewHolder.bonusesCount.setText(getContext().getString(R.string.bonuses_amount_pattern ,bonuses));
			viewHolder.bonusesCount.setVisibility(View.VISIBLE);
			viewHolder.description.setTextColor(Color.WHITE);
		} else if (position == 1 && !isCanBeBonused) {
			convertView.setEnabled(false);
			viewHolder.bonusesCount.setText(null);
			viewHolder.bonusesCount.setVisibility(View.GONE);
			viewHolder.description.setTextColor(getContext().getResources().getColor(R.color.deep_grey_text));
		} else {
			convertView.setEnabled(true);
			viewHolder.description.setTextColor(Color.WHITE);
            viewHolder.bonusesCount.setVisibility(View.GONE);
		}

			PaymentTypes methodItem = getItem(position);

		viewHolder.description.setText(methodItem.title);
			// Checked if the order has no clearing and the type is neither bonuses nor card, or if
			// the order has clearing and the type is bonuses; a disabled row or a card row is
			// never checked.
			if (!order.getClearing() && !"bonuses".equals(methodItem.type) && !"card".equals(methodItem.type) && convertView.isEnabled()) viewHolder.radio.setChecked(true);
			else if (order.getClearing() && "bonuses".equals(methodItem.type) && !"card".equals(methodItem.type) && convertView.isEnabled()) viewHolder.radio.setChecked(true);
			else viewHolder.radio.setChecked(false);

			if (viewHolder.radio.isChecked()) {
				prevCheckedPosition = position;
			}
			return convertView;
	}
	
	/**
	 * Return prev checked item position
	 * @return - current checked item position
	 */
	public int getCheckedItem() {
		return prevCheckedPosition;
	}
	
	public void setCheckedItem(int item) {
		prevCheckedPosition = item;
	}

}
