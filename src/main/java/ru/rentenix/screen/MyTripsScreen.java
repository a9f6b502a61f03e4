/*
 * Shows the passenger's trip history as a paged list with pull-to-refresh, a summary header, and a
 * context menu to view or delete a trip. A background loader fetches one page of orders and parses
 * it. It then publishes a wrapper that holds the response, whether the run was a refresh, and the
 * server's link to the next page. The screen stores that link in nextUrl, and scrolling to the end
 * of the list uses it to request more. Opening or deleting a trip records selectedId, and a delete
 * confirmed by the server or by the detail screen removes that order from the adapter.
 */
package ru.rentenix.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.evriza.capptain.android.sdk.CapptainAgent;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import ru.rentenix.R;
import ru.rentenix.adapter.TripAdapter;
import ru.rentenix.fragmentloader.FragmentLoader;
import ru.rentenix.fragmentloader.FragmentLoaderManager;
import ru.rentenix.model.Order;
import ru.rentenix.model.Passenger;
import ru.rentenix.parser.OrderParser;
import ru.rentenix.parser.Parser;
import ru.rentenix.server.Api;
import ru.rentenix.server.Request;
import ru.rentenix.server.Response;
import ru.rentenix.util.NumberUtils;
import ru.rentenix.util.Utils;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class MyTripsScreen extends BaseWithLoaderScreen<MyTripsScreen.ResponseWrapper> implements PullToRefreshAttacher.OnRefreshListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	/**
	 * Request code for opening a trip's detail screen; onActivityResult pairs it with
	 * DELETE_SUCCESS to drop the trip from the list.
	 */
	public static final int WAIT_FOR_DELETE_REQUEST_CODE = NumberUtils.generateNextRequestCode();
	public static final int DELETE_SUCCESS = 76301;

	private View listProgress;
	private View emptyView;
	private ListView list;
	private TripAdapter adapter;
	/**
	 * Link to the next page as sent by the server; an empty value means there are no more pages,
	 * so onScroll stops loading.
	 */
	private String nextUrl;
	private View footerProgress;
	private TextView tripsSummary;
	/**
	 * Id of the order last clicked or picked from the context menu, -1 until then; both delete
	 * paths remove the order with this id.
	 */
	private long selectedId;
	private uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher ptrAttacher;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_trips);
		
		adapter = new TripAdapter(this, null);
		selectedId = -1;
		nextUrl = "";
		list = (ListView) findViewById(R.id.list);
		
		LayoutInflater inflater = LayoutInflater.from(this);
		ViewGroup header = (ViewGroup) inflater.inflate(R.layout.my_trips_list_header, list, false);
		tripsSummary = (TextView) header.findViewById(R.id.tripsSummary);
		// The header is added with null data and as not selectable, so getItemAtPosition returns
		// null for it and the click handlers skip it.
		list.addHeaderView(header, null, false);
		
		ViewGroup footer = (ViewGroup) inflater.inflate(R.layout.list_footer_progress, list, false);
		footerProgress = footer.findViewById(R.id.footer_progress);
		// The footer holds the progress indicator shown while the next page loads; it also has no
		// data, so its rows yield null orders.
		list.addFooterView(footer);
		
		list.setAdapter(adapter);
		list.setOnScrollListener(this);
		list.setOnItemClickListener(this);

		listProgress = findViewById(R.id.list_progress);
		emptyView = findViewById(android.R.id.empty);
		findViewById(R.id.order).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyTripsScreen.this, OrderScreen.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		registerForContextMenu(list);
		
		ptrAttacher = uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher.get(this);
		ptrAttacher.addRefreshableView(list, this); 
		// Starts the first load right away as a refresh, the same way a pull gesture does.
		onRefreshStarted(list);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		startCapptainActivity(getString(R.string.form_trips_history));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		stopCapptainActivity(getString(R.string.form_trips_history));
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Load the next page once the end of the list becomes visible
		if (firstVisibleItem+visibleItemCount == totalItemCount && !nextUrl.isEmpty()) {
			// onScroll fires repeatedly at the bottom. For example, with first visible 12, visible
			// 8 and total 20, the condition holds on every callback until nextUrl changes. So this
			// run uses a different flag than the refresh's CANCEL_LAST_AND_RUN.
			footerProgress.setVisibility(View.VISIBLE);
			executeInLoader(false, FragmentLoaderManager.Flag.RUN_IF_NOT_EXIST);	
		}
	}
	
	/**
	 * Carries one page back to the UI thread: refresh chooses between replacing and appending, and
	 * nextUrl returns the loader's own updated copy of the link.
	 */
	public static final class ResponseWrapper {
		Response response;
		boolean refresh;
		String nextUrl;
		public ResponseWrapper(Response response, boolean refresh, String nextUrl) {
			this.response = response;
			this.refresh = refresh;
			this.nextUrl = nextUrl;
		}
	};
	
	@Override
	public void onResultReceive(ResponseWrapper data) {
		footerProgress.setVisibility(View.GONE);
		// Taken even when the load failed; the loader then hands back the link it was given unless
		// parsing reached the "next" field.
		nextUrl = data.nextUrl;
		listProgress.setVisibility(View.GONE);
		Response response = data.response;
		if (response.isParsedSuccess() && response.getStatusCode()==HttpURLConnection.HTTP_OK) {
			
			// The empty view is attached only after the first successful load, so the empty
			// message does not appear while the first page is still loading.
			if (list.getEmptyView()==null) {
				list.setEmptyView(emptyView);
			}
			
			updateTripsSummary();
			
			if (data.refresh) {
				// The cast relies on OrderParser producing a list of Order as its result.
				adapter.setOrders((List<Order>) response.getData());
			} else {
				adapter.addOrders((List<Order>) response.getData());
			}

			adapter.notifyDataSetChanged();
		} else {
			// Failures are reported to analytics and then shown as a dialog chosen by status code.
			CapptainAgent.getInstance(this).sendError(response.getErrorMessage(), null);
			showAlert(response);
		}
	}
	
	/**
	 * Each instance builds its own HTTP client and closes it at the end of its run, so one
	 * instance serves a single request.
	 */
	private final class OrderGrabber extends FragmentLoader<ResponseWrapper> {
		private AndroidHttpClient httpClient;
		private String nextUrl;
		
		public OrderGrabber(Context context, String nextUrl) {
			super(context);
			this.nextUrl = nextUrl;
			httpClient = AndroidHttpClient.newInstance(Api.getInstance().getUserAgent());
	        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
	        // Both the connection and read timeouts are 10000 ms, that is 10 seconds.
	        HttpConnectionParams.setSoTimeout(httpClient.getParams(), 10000);
		}

		@SuppressLint("NewApi")
		@Override
		public void runInBackground(boolean firstRun) {
			if (Api.getInstance().isRegistered()) {
				Response response = new Response();
				// Unless a next link replaces it below, this request fetches the first page with
				// execute=0.
				String params = "?execute=0";
				Request request = Api.getInstance().prepareRequest(HttpGet.class, null, "passenger", "order/%s", true, params);	
				
				if (!firstRun && !nextUrl.isEmpty()) {
					// The leading slash is dropped before appending to the host, so
					// "/order/?page=2" is appended as "order/?page=2".
					if (nextUrl.startsWith("/")) {
						nextUrl = nextUrl.substring(1);
					}
					request.setUrlPrepared(Api.getInstance().getHost().concat(nextUrl));
					request.prepare();	
				}
				
				response.setApiMethod(request.getApiMethod());
				response.setHttpMethodName(request.getHttpMethodName());
				try {
					HttpResponse httpResponse = httpClient.execute(request.getHttpMethod());
					StatusLine statusLine = httpResponse.getStatusLine();
					response.setStatusCode(statusLine.getStatusCode());

					// The body is read and parsed only for status 200; other statuses carry just
					// the code to onResultReceive.
					if (statusLine.getStatusCode() == HttpURLConnection.HTTP_OK) {
						Parser parser = new OrderParser();
						String json = "";
						try {
							json = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
							response.setJSON(json);
						
							JSONObject data = new JSONObject(json);
							// optString returns an empty string when "next" is absent, which marks
							// the last page and ends paging.
							nextUrl = data.optString("next");
							parser.parse(data, request.needCollection());
							response.setParsedSuccess(parser.isOk());
							response.setData(parser.getResult());
						} catch (Exception e) {
							e.printStackTrace();
							response.setParsedSuccess(false);
						}

					}
				} catch (HttpHostConnectException ex) {
					// This catch must precede the IOException catch because
					// HttpHostConnectException is an IOException subtype; refused connections map
					// to SERVICE_UNAVAILABLE, other I/O errors to CONNECTION_LOST.
					response.setStatusCode(Response.SERVICE_UNAVAILABLE);
				} catch (IOException e) {
					response.setStatusCode(Response.CONNECTION_LOST);
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (httpClient != null) {
						httpClient.close();
					}
				};
				// firstRun becomes the refresh flag, so a first run replaces the list and later
				// runs append to it.
				publishProgress(new ResponseWrapper(response, firstRun, nextUrl));
			} else {
				// When the passenger is not registered, nothing is published; the client is only
				// closed.
				httpClient.close();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Stops the pull-to-refresh indicator whether or not a result was published.
			ptrAttacher.setRefreshComplete();
		}
	}

	@Override
	public FragmentLoader<ResponseWrapper> onCreateLoader(Bundle args) {
		// The loader receives the screen's current nextUrl at creation time.
		return new OrderGrabber(this, nextUrl);
	}

	@Override
	public void onRefreshStarted(View view) {
		executeInLoader(true, FragmentLoaderManager.Flag.CANCEL_LAST_AND_RUN);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(getResources().getString(R.string.trip));
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.trip_context_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean consumed = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The list gives no order for its header and footer rows
		Order order = (Order) list.getItemAtPosition(info.position);
		// Returns true so that a menu event on a header or footer row is consumed without any
		// action.
		if (order == null)
			return true;
		selectedId = order.getId();
		
		switch (item.getItemId()) {
		case R.id.view_trip:
			if (order!=null) {
				startScreen(order);
			}
			break;
		case R.id.delete_trip:
			// The screen is passed as the callback; when the deletion succeeds, onResponseSuccess
			// removes the selectedId recorded above.
			Api.getInstance().deleteOrderFromHistory(order, this);
			showProgressDialog(R.string.please_wait);
			break;
		default:
			consumed = super.onContextItemSelected(item);
		}
		
		return consumed;
	}

	@Override
	public void onResponseSuccess(Response response) {
		super.onResponseSuccess(response);
		adapter.deleteOrder(selectedId);
	}

	@Override
	public void onResponseError(Response response) {
		super.onResponseError(response);
		showAlert(response);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Uses the adapter's row id, whereas the context menu path uses order.getId().
		selectedId = id;
		// The list gives no order for its header and footer rows.
		Order order = (Order) list.getItemAtPosition(position);
		if (order!=null) {
			
			startScreen(order);
		}
	}
	
	private void startScreen(Order order) {
		// The order is registered with api before the detail screen is opened with only its id.
		api.addOrder(order);
		Intent intent = new Intent(MyTripsScreen.this, CheckScreen.class);		
		intent.putExtra("order_id", order.getId());
		intent.putExtra("isHistory", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// A result of DELETE_SUCCESS under this request code tells onActivityResult to remove
		// selectedId from the list.
		startActivityForResult(intent, WAIT_FOR_DELETE_REQUEST_CODE);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode==WAIT_FOR_DELETE_REQUEST_CODE && resultCode==DELETE_SUCCESS) {
			adapter.deleteOrder(selectedId);
		}
	}

	private void showAlert(Response response) {
		// Only CONNECTION_LOST shows the no-network text; every other status, including non-200
		// replies and SERVICE_UNAVAILABLE, shows the service-unavailable text.
		if (response.getStatusCode()==Response.CONNECTION_LOST) {
			showDialog(null, getString(R.string.alert_NoNetwork), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}, false);
		} else {
			showDialog(null, getString(R.string.alert_ServiceUnavailable), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}, false);
		}
	}
	
	protected void updateTripsSummary() {
		Passenger passenger = Api.getInstance().getPassenger();
		// With no passenger loaded the summary row is hidden; otherwise Utils.quantityText picks
		// the wording for the trip and bonus counts from the string arrays.
		if (passenger!=null) {
			tripsSummary.setVisibility(View.VISIBLE);
			String summary = getString(R.string.trips_summary_text, Utils.quantityText(passenger.getTripsAmount(), getResources().getStringArray(R.array.trips_amout_items)), passenger.getTripsDistance(), Utils.quantityText(passenger.getBonusAmount(), getResources().getStringArray(R.array.bonuses_amount_items)));
			tripsSummary.setText(summary);
		} else {
			tripsSummary.setVisibility(View.GONE);
		}
	}

	@Override
	protected int getScreenTitle() {
		return R.string.my_trips;
	}

	@Override
	void initializeViews() {
	}
}
