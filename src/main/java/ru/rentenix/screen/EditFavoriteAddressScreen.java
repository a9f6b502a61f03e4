/*
 * Edits a stored favourite with the address editor's layout: the address fields are locked, and
 * only the favourite's title and comment can change. Save sends an edit request with action set to
 * EDIT. A PUT reply keeps the server's copy and asks for the favourites list; any other reply on
 * the same path hides the progress dialog and closes the screen. The star menu item becomes a
 * cross that closes the screen, in place of the inherited add and delete flow.
 */
package ru.rentenix.screen;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import ru.rentenix.R;
import ru.rentenix.model.FavouriteAddress;
import ru.rentenix.server.Response;
import ru.rentenix.server.ResponseListener;
import ru.rentenix.util.CapptainTools;

public class EditFavoriteAddressScreen extends EditAddressScreen implements ResponseListener {

    protected EditText favoriteAddressTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base onCreate finishes when there is no address; stopping here avoids touching views
        // that were never found.
        if (isFinishing())
            return;
        addressStreet.setEnabled(false);
        house.setEnabled(false);
        building.setEnabled(false);
        porch.setEnabled(false);
        housing.setEnabled(false);
        // The container's address is used as the favourite itself, so the cast needs it to be a
        // FavouriteAddress.
        favourite = (FavouriteAddress) addressContainer.getAddress();
        comment.setVisibility(View.VISIBLE);
        favoriteAddressTitle = (EditText) findViewById(R.id.favoriteAddressTitle);
        favoriteAddressTitle.setVisibility(View.VISIBLE);
        favoriteAddressTitle.setText(favourite.getFavouriteTitle());
        comment.setText(favourite.getComment());
        // The entrance is shown from the favourite, even for stops where the base hid that row.
        porch.setText(favourite.getEntrance_no());
        porchLayout.setVisibility(View.VISIBLE);
        favoriteAddressTitle.setNextFocusDownId(R.id.comment);

        saveBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty title after trimming shows a message and sends nothing; the title and
                // comment are saved without trimming.
                String favouriteTitle = favoriteAddressTitle.getText().toString().trim();
                if(TextUtils.isEmpty(favouriteTitle))
                {
                    new AlertDialog.Builder(EditFavoriteAddressScreen.this)
                            .setMessage(getString(R.string.empty_dest_name))
                            .setPositiveButton(getString(R.string.ok), null)
                            .show();
                }
                else {
                    favourite.setFavouriteTitle(favoriteAddressTitle.getText().toString());
                    favourite.setComment(comment.getText().toString());
                    // Set before the request, so the inherited 401 retry sends an edit again.
                    action = FavouriteAction.EDIT;
                    api.editFavourite(favourite, EditFavoriteAddressScreen.this);
                    CapptainTools.sendSessionEvent(CapptainTools.AddFavAddress.with(), EditFavoriteAddressScreen.this);
                    showProgressDialog(R.string.saving_address);
                }
            }
        });
    }

    @Override
    protected int getScreenTitle()
    {
        return R.string.my_addresses;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item 0 is the favourite item added by the base menu, turned into a cross that closes the
        // screen. Without an address the base menu adds none.
        if (menu.size() > 0)
            menu.getItem(0).setIcon(R.drawable.cross);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Not calling the base keeps it from resetting the item's icon to a star.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_FAVOURITE:
                finish();
                return true;
            case android.R.id.home:
                finish();
                return true;

            default:
                // Every other item is consumed without any action.
                return true;
        }
    }

    @Override
    public void onResponseSuccess(Response response) {
        if (response.getApiMethod().equals("favoriteaddress/%s/")) {
            if (response.getHttpMethodName().equals("PUT")) {
                favourite = (FavouriteAddress) response.getData();
                api.requestFavourites(this);
            } else {
                hideProgressDialog();
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
