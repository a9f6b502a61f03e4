/*
 * Shows the passenger's bonus balance and sends taps on its views to related screens. onCreate
 * inflates the layout and wires four clickable views to this activity's onClick. Each time the
 * screen comes to the front, onResume refreshes the balance from the cached passenger and the
 * invite text from the global config. It also starts a Capptain activity, which onPause stops
 * under the same form name. onClick opens statistics, an info page on spending or earning, or the
 * invite screen, the last only when a connection is available.
 */
package ru.rentenix.screen;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ru.rentenix.R;
import ru.rentenix.app.RentenixApplication;
import ru.rentenix.model.Passenger;
import ru.rentenix.server.Api;

/**
 * Экран профиля бонусов.
 */
public class BonusesScreen extends BaseScreen implements View.OnClickListener {

	protected TextView bonusesCount;
	protected View howSpent, howEarn;
	protected Button inviteBtn;
	protected TextView bonusInviteText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bonuses_screen);
		initializeViews();
	}

	@Override
	protected int getScreenTitle() {
		return R.string.bonuses;
	}

	@Override
	protected void initializeViews() {
		bonusesCount = (TextView) findViewById(R.id.bonusesCount);
		howSpent = findViewById(R.id.howSpent);
		howSpent.setOnClickListener(this);
		howEarn = findViewById(R.id.howEarn);
		howEarn.setOnClickListener(this);
		bonusInviteText = (TextView) findViewById(R.id.bonusInviteText);
		inviteBtn = (Button) findViewById(R.id.inviteBtn);
		inviteBtn.setOnClickListener(this);
		View statistics = findViewById(R.id.statistics);
		statistics.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		startCapptainActivity(this.getResources()
				.getString(R.string.form_bonuses));
		Passenger passenger = api.getPassenger();
		// The balance is set only when a passenger is cached; otherwise the view keeps what the
		// layout or an earlier resume put there.
		if (passenger != null) {
			bonusesCount.setText(String.valueOf(passenger.getBonusAmount()));
		}
		String inviteText = api.getGlobalConfig().getBonusInviteText();
		// A null or empty invite text leaves the text already in the view unchanged.
		if (!TextUtils.isEmpty(inviteText)) {
			bonusInviteText.setText(inviteText);
		}
	}

	protected void onPause() {
		super.onPause();
		stopCapptainActivity(this.getResources()
				.getString(R.string.form_bonuses));
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.statistics:
			startActivity(new Intent(BonusesScreen.this,
					BonusesStatisticsScreen.class));
			break;
		case R.id.howSpent:
			// Both info pages open BonusesInfoScreen. The URL is the API host followed by a fixed
			// page path, and the boolean spent_earn extra is true for the spending page and false
			// for the earning one.
			String url = Api.getInstance().getHost()+"mobile/bonus_spend.html";
			startActivity(new Intent(BonusesScreen.this, BonusesInfoScreen.class).putExtra("url", url).putExtra("spent_earn", true));
			break;
		case R.id.howEarn:
			url = Api.getInstance().getHost()+"mobile/bonus_earn.html";
			startActivity(new Intent(BonusesScreen.this, BonusesInfoScreen.class).putExtra("url", url).putExtra("spent_earn", false));
			break;

		case R.id.inviteBtn:
			// Without a connection only a dialog is shown, and no screen is started.
			if (!RentenixApplication.getInstance().isConnectionAvailable()) {
				showDialog(R.string.no_interner_connection_title,
						R.string.no_interner_connection_descr);
				return;
			} else
				startActivity(new Intent(BonusesScreen.this,
						InviteFriendScreen.class));
			break;
		}
	}
}
