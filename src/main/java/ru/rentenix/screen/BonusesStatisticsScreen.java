/*
 * Lists the passenger's bonus records fetched from the server. On each resume with a connection,
 * it shows the spinner, hides the list and empty views, and requests the records with this
 * activity as listener; without a connection it shows a dialog. For the bonusesrecord/ method,
 * onResponseSuccess fills the list and a balance line with the amount highlighted, or shows the
 * empty view when no records come back. onResponseError shows the empty view. The Capptain
 * activity started in onResume is stopped in onPause.
 */
package ru.rentenix.screen;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import ru.rentenix.R;
import ru.rentenix.adapter.BonusesRecordAdapter;
import ru.rentenix.app.RentenixApplication;
import ru.rentenix.model.BonusesRecord;
import ru.rentenix.model.Passenger;
import ru.rentenix.server.Response;

/**
 * Экран статистики бонусов
 */
public class BonusesStatisticsScreen extends BaseScreen {
	protected ListView list;
	protected BonusesRecordAdapter adapter;
	protected ProgressBar progress;
	protected TextView empty;

	private TextView bonusesText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bonuses_statistics_screen);
		initializeViews();
	}

	@Override
	protected int getScreenTitle() {
		return R.string.statistics;
	}

	@Override
	protected void initializeViews() {
		list = (ListView) findViewById(R.id.list);
		empty = (TextView) findViewById(R.id.empty);
		progress = (ProgressBar) findViewById(R.id.progress);
		bonusesText = (TextView) findViewById(R.id.bonuses_text);
	}

	@Override
	protected void onResume() {
		super.onResume();

		startCapptainActivity(this.getResources()
				.getString(R.string.form_bonus_statistics));

		// The request runs on every resume, so coming back from another screen reloads the records
		// and replaces the adapter.
		if (RentenixApplication.getInstance().isConnectionAvailable()) {
			progress.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
			empty.setVisibility(View.GONE);
			api.getBonusesRecords(this);
		} else {
			showDialog(R.string.no_interner_connection_title,
					R.string.no_interner_connection_descr);
		}
	}

	protected void onPause() {
		super.onPause();
		stopCapptainActivity(this.getResources().getString(
				R.string.form_bonus_statistics));
	};

	@Override
	public void onResponseSuccess(Response response) {
		super.onResponseSuccess(response);
		progress.setVisibility(View.GONE);
		// Responses for any other method only hide the spinner.
		if (response.getApiMethod().equals("bonusesrecord/")) {
			@SuppressWarnings("unchecked")
			List<BonusesRecord> records = (List<BonusesRecord>) response
					.getData();
			if (records != null && !records.isEmpty()) {
				empty.setVisibility(View.GONE);
				list.setVisibility(View.VISIBLE);
				Passenger passenger = api.getPassenger();
				// With no passenger loaded, as on the bonuses screen, the balance line stays hidden.
				bonusesText.setVisibility(passenger != null ? View.VISIBLE : View.GONE);

				if (passenger != null) {
					String bonusCountText = String.format(
							getString(R.string.bonus_balance_count),
							passenger.getBonusAmount());
							
					// The count is formatted on its own first and then embedded in the sentence,
					// so indexOf can find where it sits. For example, count text "120" inside
					// "Balance: 120" gives index 9, and the span covers characters 9 to 12.
					String value = String.format(
							getString(R.string.bonus_balance_text), bonusCountText);

					int index = value.indexOf(bonusCountText);

					Spannable str = new SpannableString(value);

					// Only the count is coloured yellow; SPAN_EXCLUSIVE_EXCLUSIVE keeps the span
					// from taking in text inserted at its edges.
					str.setSpan(new ForegroundColorSpan(Color.YELLOW), index,
							index + bonusCountText.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

					bonusesText.setText(str);
				}

				adapter = new BonusesRecordAdapter(this, records);
				list.setAdapter(adapter);
			} else {
				list.setVisibility(View.GONE);
				empty.setVisibility(View.VISIBLE);
				bonusesText.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onResponseError(Response response) {
		super.onResponseError(response);
		// On error the empty view replaces the list; the balance line's visibility is not changed
		// here.
		progress.setVisibility(View.GONE);
		list.setVisibility(View.GONE);
		empty.setVisibility(View.VISIBLE);
	}
}
