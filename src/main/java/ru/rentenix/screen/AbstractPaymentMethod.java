/*
 * Base activity for the payment-method screen: onCreate sets the payment_method_screen layout and
 * titles the action bar, and initializeViews looks up the list, bonus program row and add-card
 * button and registers this activity as the click listener. Filling list and adapter is left to
 * subclasses through updateListAdapter.
 */
package ru.rentenix.screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;

import ru.rentenix.R;

public abstract class AbstractPaymentMethod extends BaseScreen implements View.OnClickListener {
	protected ListView list;
	protected LinearLayout bonusProgram;
	protected ArrayAdapter adapter;
	protected Button addCardButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.payment_method_screen);

		ActionBar actionbar = getSupportActionBar();
		if (actionbar != null) {
			actionbar.setTitle(R.string.payment_method);
		}
	}

	@Override
	void initializeViews() {
		list = (ListView) findViewById(R.id.list);
		bonusProgram = (LinearLayout) findViewById(R.id.bonus_program);
		if (bonusProgram != null) {
			bonusProgram.setOnClickListener(this);
		}
		// The add-card button gets this listener too, but onClick below only handles
		// bonus_program, so a subclass must override onClick to react to it.
		addCardButton = (Button) findViewById(R.id.add_card_button);
		if (addCardButton != null) {
			addCardButton.setOnClickListener(this);
		}
	}

	@Override
	protected int getScreenTitle() {
		return R.string.payment_method;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.bonus_program:
			Intent intent = new Intent(this, BonusesScreen.class);
			startActivity(intent);
			break;
		}
	}

	public abstract void updateListAdapter();
}
