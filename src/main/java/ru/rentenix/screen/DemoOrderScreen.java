/*
 * Runs the demo ordering step. On creation it binds views, copies a zoom-table file from assets
 * into app storage once, loads the demo order and, one second later, shows an info dialog unless
 * the screen is finishing. Each resume moves the order's scheduled time 20 minutes ahead and
 * redraws it. The order button gets its listener only when `startScreen` is called. A tap then
 * opens `DemoActiveTripScreen` with the bubble state and closes this screen.
 */
package ru.rentenix.screen;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import ru.rentenix.R;
import ru.rentenix.fragments.DemoDialogFragment;
import ru.rentenix.model.Order;
import ru.rentenix.view.DemoCallbacks;

public class DemoOrderScreen extends BaseScreen implements View.OnClickListener, DemoCallbacks {

	public static final String TAG = DemoOrderScreen.class.getSimpleName();

	/**
	 * Milliseconds: 20 × 60 × 1000 = 1,200,000.
	 */
	public static final int DEMO_WHEN_TIME = 1200000;	// 20 минут

	protected Order order;

	protected TextView whenText;
	protected TextView bubbleView;
	protected boolean bubbleVisible;

	protected Button orderTaxi;


	@Override
	protected void onCreate(Bundle savedInstanceState){

		super.onCreate(savedInstanceState);

		setContentView(R.layout.demo_order_screen);
		// `initializeViews` only binds views and never reads `order`, so it can run before the
		// order is loaded.
		initializeViews();
		initActionBarForDemo(this);
		checkZoomTables();

		// `onResume` dereferences `order`. It always runs after `onCreate`, so the order is set by
		// then.
		order = api.getDemoOrder();
		bubbleVisible = true;

		// A no-argument `Handler` posts to the looper of the thread that created it, here the UI
		// thread, so the dialog is shown on that thread.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				 // If the activity began finishing during the one-second delay, the dialog is
				 // skipped.
				 if (!isFinishing())
					showInfoDialog(getSupportFragmentManager(), R.string.demo_mode_start_text);
			}
		}, 1000);
	}
	
	/**
	 * Loads zoom tables from assets directory to files
	 */
	private void checkZoomTables(){
		try{
			File appDir = getFilesDir();
			File zoomTables = new File(appDir, "ZoomTables.data");
			// The copy happens only when the target file is absent, so later launches reuse
			// whatever file already exists.
			if (zoomTables.exists() == false){
				//load zoom tables from assets folder
				
				InputStream in = getAssets().open("ZoomTables.data");
			    OutputStream out = new FileOutputStream(zoomTables);
			    
			    byte[] buffer = new byte[1024];
			    int read;
			    // `read` returns -1 at end of stream, and only `read` bytes are written, so the
			    // last partial chunk is not padded to 1024.
			    while ((read=in.read(buffer)) != -1){
			      out.write(buffer, 0, read);
			    }
			    in.close();

			    out.flush();
			    out.close();
			}
		}catch(Exception e){
			// copying is best effort, errors are ignored
		}
	}

	@Override
    protected void onResume() {        
        super.onResume();

		// устанавливаем отложенное время в будущее
		order.setWhen(System.currentTimeMillis() + DEMO_WHEN_TIME);
        // The view is redrawn after the time is moved forward, so it always shows the new time.
        updateViews();
	}

	protected void initializeViews() {
		whenText = (TextView)findViewById(R.id.whenText);
		bubbleView = (TextView) findViewById(R.id.bubbleView);
		bubbleView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toogleBubbleVisibility();
			}
		});
		orderTaxi = (Button)findViewById(R.id.orderTaxi);
	}

	protected void updateViews() {

		whenText.setText(order.getTimeString());
	}

	@Override
	public void toogleBubbleVisibility() {
		bubbleVisible  = !bubbleVisible;
		bubbleView.setVisibility(bubbleVisible == false ? View.INVISIBLE : View.VISIBLE);
	}

	@Override
	public void startScreen() {
		// Until this runs the button has no listener, and taps on it do nothing.
		if (orderTaxi != null) orderTaxi.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		
		Intent intent;
		
		switch (v.getId()) {
			case R.id.orderTaxi:
				// если заказали такси, то пусть покатают
				intent = new Intent(this, DemoActiveTripScreen.class);
				// The current bubble visibility is carried to the trip screen under the key
				// `show_bubble`.
				intent.putExtra("show_bubble", bubbleVisible);
				startActivity(intent);				
				// Finishing removes this screen from the back stack, so Back does not return to
				// the order step.
				finish();
				break;			
		}
	}
	
	/**
	 * Shows the demo info dialog with the given text
	 */
	public static void showInfoDialog(FragmentManager fragmentManager, int stringResourceId){
		// The dialog is not cancelable and receives the text as a resource id under `stringId`. It
		// is shown with the tag `demoDialog`.
		DemoDialogFragment demoFragment = new DemoDialogFragment();
        demoFragment.setCancelable(false);
		Bundle bundle = new Bundle();
		bundle.putInt("stringId", stringResourceId);
		demoFragment.setArguments(bundle);
		demoFragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialog);
		demoFragment.show(fragmentManager, "demoDialog");
	}
}
