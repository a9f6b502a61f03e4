/*
 * Lists the passenger's favourite addresses, or shows an empty-state text when there are none, and
 * lets the user open one for editing or delete it from a long-press menu. The list is rebuilt from
 * api.getFavouriteAddresses on every resume. A delete goes to the server; its DELETE reply
 * triggers a new fetch, and the GET reply refreshes the existing adapter or creates one. Tapping
 * an entry places it in the shared address container before the edit screen opens, and returning
 * from that screen re-runs onResume, which reloads the list.
 */
package ru.rentenix.screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import ru.rentenix.R;
import ru.rentenix.adapter.FavouriteAddressAdapter;
import ru.rentenix.model.AddressType;
import ru.rentenix.model.FavouriteAddress;
import ru.rentenix.server.Response;
import ru.rentenix.util.CapptainTools;

public class FavouriteAddressesScreen extends BaseScreen implements AdapterView.OnItemClickListener {
    protected FavouriteAddressAdapter adapter;
    protected List<FavouriteAddress> favourites;

    protected ListView list;
    protected TextView empty;
    /**
     * Spinner shown by the layout until a favourites GET reply or an error hides it.
     */
    protected ProgressBar progress;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favourite_addresses_screen);
        initializeViews();
    }

    @Override
    protected int getScreenTitle() {
        return R.string.my_addresses;
    }

    @Override
    protected void onResume() {
        super.onResume();
        startCapptainActivity(getResources().getString(R.string.form_list_favourie));
        // A new adapter is created on each resume, so edits made on the edit screen appear on
        // return.
        favourites = api.getFavouriteAddresses(-1L);
        if (favourites != null && !favourites.isEmpty()) {
            adapter = new FavouriteAddressAdapter(this, favourites);
            list.setAdapter(adapter);
            list.setVisibility(View.VISIBLE);
            empty.setVisibility(View.GONE);
        } else {
            list.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopCapptainActivity(getResources().getString(R.string.form_list_favourie));
    }

    @Override
    protected void initializeViews() {
        list = (ListView) findViewById(R.id.list);
        // Long-press on a row opens the menu built in onCreateContextMenu, and the pick is handled
        // in onContextItemSelected.
        registerForContextMenu(list);
        list.setOnItemClickListener(this);
        empty = (TextView) findViewById(R.id.empty);
        progress = (ProgressBar) findViewById(R.id.progress);
    }

    @Override
    public void onResponseSuccess(final Response response) {
        super.onResponseSuccess(response);
        // Replies report the unformatted path template, so delete and fetch replies share this
        // name and are told apart by HTTP method.
        if (response.getApiMethod().equals("favoriteaddress/%s/")) {
            if (response.getHttpMethodName().equals("DELETE")) {
                // After a delete, the list is fetched again rather than the item being removed
                // locally.
                api.requestFavourites(this);
            } else if (response.getHttpMethodName().equals("GET")) {
                progress.setVisibility(View.GONE);
                favourites = api.getFavouriteAddresses(-1L);
                if (favourites != null && !favourites.isEmpty()) {
                    empty.setVisibility(View.GONE);
                    list.setVisibility(View.VISIBLE);
                    // The first GET can arrive when onResume found no favourites and so created no
                    // adapter.
                    if (adapter == null) {
                        adapter = new FavouriteAddressAdapter(this, favourites);
                        list.setAdapter(adapter);
                    } else {
                        adapter.setAddresses(favourites);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    list.setVisibility(View.GONE);
                    empty.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onResponseError(final Response response) {
        super.onResponseError(response);
        progress.setVisibility(View.GONE);
        if (this.isActive()) {
            showDialog(getString(R.string.error), response.getErrorMessage());
        }
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The menu title is the entry's favourite title when the adapter returns an item for the
        // pressed row.
        final FavouriteAddress address = adapter.getItem(info.position);
        if (address != null) {
            menu.setHeaderTitle(address.getFavouriteTitle());
        }
        getMenuInflater().inflate(R.menu.favourite_address_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean result = false;
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final FavouriteAddress address = adapter.getItem(info.position);
        switch (item.getItemId()) {
            case R.id.delete:
                // Blocks the screen with a progress dialog until the delete reply arrives; the
                // analytics event is sent as soon as the request is issued.
                showProgressDialog(R.string.please_wait);
                api.deleteFavourite(address, this);
                CapptainTools.sendSessionEvent(CapptainTools.RemoveFavAddress.with(), this);
                result = true;
                break;

            default:
                // Items other than delete fall through to the platform handling.
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        final FavouriteAddress address = adapter.getItem(position);
        startEditActivity(address);
    }

    /**
     * The address travels through addressContainer, not the intent; the intent only says the
     * edited item is an address. The request code is the one OrderScreen uses for picking
     * waypoints.
     */
    private void startEditActivity(FavouriteAddress address) {
        addressContainer.setAddress(address);
        fillAddressForEdit();
        final Intent intent = new Intent(this, EditFavoriteAddressScreen.class);
        intent.putExtra("type", AddressType.address.toString());
        startActivityForResult(intent, OrderScreen.SELECT_WAYPOINT_REQUEST_CODE);
    }
}
