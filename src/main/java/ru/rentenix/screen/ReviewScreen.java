/*
 * Lets the user rate a trip with stars and a comment, and sends the review to the server. onCreate
 * resolves the order id from the intent and looks the order up; if none is found, it closes with
 * RESULT_CANCELED. An order that already has review text or a nonzero rating opens read-only. The
 * send button builds a Review and calls api.sendReview with this screen as listener.
 * onResponseSuccess copies the review into the stored order and closes the screen once the thanks
 * dialog is dismissed.
 */
package ru.rentenix.screen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;


import ru.rentenix.R;
import ru.rentenix.app.RentenixApplication;
import ru.rentenix.model.Order;
import ru.rentenix.model.Review;
import ru.rentenix.server.Response;
import ru.rentenix.util.CapptainTools;
import ru.rentenix.util.Utils;

public class ReviewScreen extends BaseScreen implements View.OnClickListener {
	
	protected long orderId;
	protected Order order;
	protected EditText comment;
	protected TextView travelQuality;
	protected Button sendBtn;
	protected RatingBar rating;
	/**
	 * Set when the order already holds a review, which switches initializeViews into read-only
	 * mode.
	 */
	protected boolean isRevewSent = false;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.review_screen);
		
		getIntentData();
		
		order = api.getOrder(orderId);
		if (order==null){
			// Falls back to api.getActiveOrder when api.getOrder finds nothing for this id.
			order=api.getActiveOrder(orderId);
		}
    	// parse data
    	// if there is no right data, just finish this activity
    	if (orderId == 0 || order == null) { 
    		// initializeViews is skipped on this path, so none of the view fields are set.
    		setResult(RESULT_CANCELED); 
    		finish();
    	} else {
    		if (order != null && (!Utils.isEmpty(order.getReviewText()) || order.getTaxiRating() != 0)){
    			isRevewSent = true;
    		}
    		initializeViews();
    	}
	}
	
	protected void getIntentData() {
		Intent intent = getIntent();
		// An "order_id" extra wins; otherwise the id comes from the "o_id" query parameter of the
		// intent's data URI. A missing or non-numeric parameter makes parseInt throw, which leaves
		// orderId at 0, and onCreate treats 0 as no order.
		if (intent != null && intent.hasExtra("order_id")) {
			orderId = intent.getLongExtra("order_id", 0);
		} else if (intent != null && intent.getData() != null) {
			String orderValue = intent.getData().getQueryParameter("o_id");
			try {
				orderId = Integer.parseInt(orderValue);
			} catch (NumberFormatException nfe) {
				orderId = 0;
			}
		}
	}

	@Override
	protected int getScreenTitle() {
		return R.string.review_trip;
	}

	@Override
	void initializeViews() {
		comment = (EditText) findViewById(R.id.comment);
		travelQuality = (TextView) findViewById(R.id.travel_quality);
		rating = (RatingBar) findViewById(R.id.rating);
		sendBtn = (Button) findViewById(R.id.sendBtn);
		sendBtn.setOnClickListener(this);
		
		if (isRevewSent){
			sendBtn.setVisibility(View.INVISIBLE);
			comment.setText(order.getReviewText());
			comment.setEnabled(false);
			comment.setFocusable(false);
			travelQuality.setText(getResources().getString(R.string.thanks_for_review));
			// Stored ratings are star counts times 0.2, so a stored 0.8 divided by 0.2 shows 4
			// stars.
			rating.setRating((float)(order.getTaxiRating()/0.2));
			rating.setEnabled(false);
		}
	}

	@Override
	public void onResponseSuccess(Response response) {
		super.onResponseSuccess(response);
    	Review review = (Review)response.getData();
    	order.setReviewText(review.getContent());
    	order.setTaxiRating(review.getRating());
		// The order is saved before the finishing check, so the review is kept even when no dialog
		// can be shown.
		api.updateOrder(order);
		// A screen already closed has no window to show the thanks dialog in.
		if (isFinishing()) {
			return;
		}
    	AlertDialog dialog = new AlertDialog.Builder(this)
    			.setMessage(getString(R.string.thanks_for_review))
				.setPositiveButton(getString(R.string.ok), null)
				.show();
    	dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The dismiss listener closes the screen however the thanks dialog goes away.
				ReviewScreen.this.finish();
			}
		});
	}

	@Override
	public void onResponseError(Response response) {
		super.onResponseError(response);
    	if (isActive()) {
    		showDialog(getString(R.string.error), response.getErrorMessage());
    	}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.sendBtn:
			if (!RentenixApplication.getInstance().isConnectionAvailable()) {
				showDialog(R.string.no_interner_connection_title, R.string.no_interner_connection_descr);
			} else {
				Log.d("rating", "Rating = "+rating.getRating());
		    	// The cast applies to the star value before the multiply, so 4.5 stars becomes 4
		    	// and then a rating of 0.8. Zero stars gives 0.0, which stops at the prompt below
		    	// without sending anything.
		    	Review review = new Review((int)rating.getRating() * 0.2f, orderId, comment.getText().toString().trim());
		    	if (review.getRating() == 0.0f) {
		    		new AlertDialog.Builder(this)
					.setMessage(getString(R.string.set_stars))
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							dialogInterface.dismiss();
						}
					})
					.show();
		    	} else {
		    		// The event gets whether the comment is empty and the rating scaled by 20, so
		    		// a rating of 0.8 is reported as 16.
		    		CapptainTools.sendSessionEvent(CapptainTools.TripReview.with(
		    				TextUtils.isEmpty(review.getContent()), 
		    				(int) (review.getRating() * 20)), this);
		    		api.sendReview(review, this);
		            CapptainTools.sendSessionEvent(CapptainTools.SupportSend.with(), this);
		    		showProgressDialog(null, getString(R.string.sending));
		    		
		    	}
				}
			break;
		}	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		startCapptainActivity(getResources().getString(R.string.form_review_driver));
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopCapptainActivity(getResources().getString(R.string.form_review_driver));
	}
}
