/*
 * Renders tariff extras as rows with a type icon and a switch whose checked state mirrors a flag
 * of the order passed in. Rows are recycled, so the seat selector and meet label are hidden first
 * and re-shown only for the child-seat or meet-sign row. The last meet-sign EditText is kept in a
 * field so getMeetText can read what was typed. An editor action listener sets a flag that stops
 * getView from overwriting that text with the order's stored text.
 */
package ru.rentenix.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import ru.rentenix.R;
import ru.rentenix.model.Order;
import ru.rentenix.model.TariffExtra;
import ru.rentenix.view.CustomSwitch;

public class TariffExtraAdapter extends ArrayAdapter<TariffExtra> {

	private LayoutInflater inflater;
	private Context mContext;
	private Order mOrder;
	private EditText editMeetLabel;
	private boolean isMeetTextChanged;

	public TariffExtraAdapter(Context context, int textViewResourceId, List<TariffExtra> objects, Order order) {
		super(context, textViewResourceId, objects);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		// Used as the row layout; it must contain seatSelector and edit_meet_label, which are used
		// without null checks.
		mResourceId = textViewResourceId;
		mOrder = order;
	}

	private int mResourceId;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(mResourceId, null);
		}

		TextView optionText = (TextView) convertView.findViewById(R.id.option_text);
		if (optionText != null) {
			optionText.setText(getItem(position).getTitle());

			Drawable icon = getContext().getResources().getDrawable(R.drawable.tariff_extra_icon);
			// The extra type's ordinal becomes the drawable level.
			icon.setLevel(getItem(position).getType().ordinal());
			optionText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		}

		CustomSwitch toggleButton = (CustomSwitch) convertView.findViewById(R.id.option_toggle_button);
		final View seatSelector = convertView.findViewById(R.id.seatSelector);
		// Reset on every bind because a recycled row may have shown them for another extra.
		seatSelector.setVisibility(View.GONE);

		View editMeetLabel = convertView.findViewById(R.id.edit_meet_label);
		editMeetLabel.setVisibility(View.GONE);

		if (toggleButton != null) {
			toggleButton.setOnText(getItem(position).getValue());
			// The switch's tag is set to the extra's type.
			toggleButton.setTag(getItem(position).getType());
			if (getItem(position).getType().equals(TariffExtra.EXTRA_TYPE.conditioner)) {
				toggleButton.setChecked(mOrder.isConditioner());
			} else if (getItem(position).getType().equals(TariffExtra.EXTRA_TYPE.smoke)) {
				toggleButton.setChecked(mOrder.isNoSmoke());
			} else if (getItem(position).getType().equals(TariffExtra.EXTRA_TYPE.meet_sign)) {
				toggleButton.setChecked(mOrder.isMeetSign());
				editMeetLabel.setVisibility(mOrder.isMeetSign() ? View.VISIBLE : View.GONE);

				// Overwritten each time a meet-sign row is bound, so getMeetText reads the most
				// recently bound field.
				this.editMeetLabel = (EditText)editMeetLabel;
                this.editMeetLabel.setOnEditorActionListener(editorAction);
                // The order's text is filled in only while the field is empty and no key event has
                // reached the editor action listener, so typed text survives a redraw.
                if (TextUtils.isEmpty(this.editMeetLabel.getText()) && !isMeetTextChanged)
				    this.editMeetLabel.setText(mOrder.getMeet_sign_text());
			} else if (getItem(position).getType().equals(TariffExtra.EXTRA_TYPE.long_length)) {
				toggleButton.setChecked(mOrder.isLongLength());
			} else if (getItem(position).getType().equals(TariffExtra.EXTRA_TYPE.child_seat)) {
				toggleButton.setChecked(mOrder.isChildSeat());
				seatSelector.setVisibility(mOrder.isChildSeat() ? View.VISIBLE : View.GONE);
				
				final int seatType = mOrder.getChildSeatType();
				// Seat type 1 to 3 selects the matching seat; any other value selects none.
				convertView.findViewById(R.id.seat1).setSelected(seatType == 1);
				convertView.findViewById(R.id.seat2).setSelected(seatType == 2);
				convertView.findViewById(R.id.seat3).setSelected(seatType == 3);
			}
		}

		return convertView;
	}

	public String getMeetText() {
		// Null until a meet-sign row has been bound.
		return editMeetLabel != null ? editMeetLabel.getText().toString() : null;
	}

    private TextView.OnEditorActionListener editorAction = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Android passes a non-null event only when the action comes from a key such as Enter;
            // an action sent by the soft keyboard with a null event leaves the flag unset.
            if (event != null) {
                isMeetTextChanged = true;
            }
            // Returning false lets the default editor action handling run.
            return false;
        }

    };
}
