/*
 * Lists the user's favourite addresses, with the favourite title over the formatted address in
 * each row. The backing list can be replaced through setAddresses, and a null list becomes an
 * empty one, so getCount can always be called. Rows are recycled through a ViewHolder stored in
 * the view's tag.
 */
package ru.rentenix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

import ru.rentenix.R;
import ru.rentenix.model.FavouriteAddress;

public class FavouriteAddressAdapter extends BaseAdapter {
    protected List<FavouriteAddress> addresses;
    protected Context context;

    public FavouriteAddressAdapter(Context context, List<FavouriteAddress> addresses) {
        this.context = context;
        setAddresses(addresses);
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public FavouriteAddress getItem(int position) {
        return addresses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The address id is used as the row id, and a null entry gets 0.
        return addresses.get(position) != null ? addresses.get(position).getId() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.favourite_addresses_list_item, parent, false);
            // The background is set only when the row is inflated, and recycled rows keep the one
            // they already have.
            view.setBackgroundResource(R.drawable.list_item_bg);
            holder = new ViewHolder();
            holder.addressTitle = (TextView) view.findViewById(R.id.addressTitle);
            holder.address = (TextView) view.findViewById(R.id.address);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        FavouriteAddress address = addresses.get(position);
        // A null entry leaves the row's text views as they are.
        if (address != null) {
            holder.addressTitle.setText(address.getFavouriteTitle());
            holder.address.setText(address.getNiceAddress());
        }

        return view;
    }

    public void setAddresses(List<FavouriteAddress> addresses) {
        // The list is stored as given, and callers must call notifyDataSetChanged after replacing
        // it.
        this.addresses = addresses != null ? addresses : new LinkedList<FavouriteAddress>();
    }

    class ViewHolder {
        TextView addressTitle;
        TextView address;
    }
}
