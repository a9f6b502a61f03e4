/*
 * Backs an address drop-down, where each row shows a title, an optional street line for ordinary
 * points of interest, and a distance in meters or kilometers. There are two lists. addresses is
 * the full source and is never changed by the adapter. addressesShown is a working copy that
 * getCount, getItem and getView read. The filter rebuilds addressesShown from addresses by a
 * case-insensitive title-prefix match and then tells the list to redraw or invalidate.
 * setAddresses resets both lists.
 */
package ru.rentenix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.rentenix.R;
import ru.rentenix.model.Address;
import ru.rentenix.model.AddressType;

public class DropDownAdapter extends ArrayAdapter<Address> implements Filterable {

    protected List<Address> addresses;
    protected List<Address> addressesShown;
    protected int           textViewResourceId;

    public DropDownAdapter(Context context, int textViewResourceId, List<Address> addresses) {
        super(context, textViewResourceId, addresses);
        this.textViewResourceId = textViewResourceId;
        setAddresses(addresses);
    }

    @Override
    public int getCount() {
        return addressesShown.size();
    }

    @Override
    public Address getItem(int position) {
        return addressesShown.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The address's own id is used as the row id, read from the filtered list.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.drop_down_list_item, null);
        }
        Address address = addressesShown.get(position);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(address.getTitle());
        AddressType type = address.getType();
        // The formatted address line is shown only for points of interest that are not airports,
        // cities or railways. For those three types the title is taken to be enough.
        if (address.isPOI() && type!=AddressType.airport && type!=AddressType.city && type!=AddressType.railway) {
            TextView addressView = (TextView) view.findViewById(R.id.address);
            addressView.setVisibility(View.VISIBLE);
            addressView.setText(address.getNiceAddress());
        } else {
            view.findViewById(R.id.address).setVisibility(View.GONE);
        }
        final TextView distance = (TextView) view.findViewById(R.id.distance);
        double meter = address.getDistance();
        // Below 1000 the raw double is printed, so 350 becomes "350.0". From 1000 up, the value is
        // truncated to whole kilometers, so 2750 becomes 2 and 999.9 stays in meters.
        if (meter < 1000) {
            distance.setText(meter + " " + view.getContext().getString(R.string.meter));
        } else {
            int kilometers = (int) (meter/1000);
            distance.setText(kilometers + " " + view.getContext().getString(R.string.kilometer));
        }

        return view;
    }

    @Override
    public Filter getFilter() {
        // Each call builds a new Filter that shares this adapter's two lists.
        Filter addressFilter = new Filter() {
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // When a suggestion is chosen, its title is the text the filtered view displays.
                return ((Address) resultValue).getTitle();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                Filter.FilterResults filterResults = new Filter.FilterResults();
                // A null constraint leaves addressesShown unchanged and returns a count of 0,
                // which publishResults treats as no match.
                if (constraint != null) {
                    addressesShown.clear();
                    for (int i = 0; i < addresses.size(); i++) {
                        // The title must start with the constraint, ignoring case. For example,
                        // "ma" matches "Main street" but not "Old Main".
                        if (addresses.get(i).getTitle().toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                            addressesShown.add(addresses.get(i));
                        }
                    }
                    filterResults.values = addressesShown;
                    filterResults.count = addressesShown.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The list is redrawn when the filter found a match, else it is invalidated.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
        return addressFilter;
    }

    public void setAddresses(List<Address> addresses) {
        this.addresses = addresses != null ? addresses : new ArrayList<Address>();
        // A separate copy is made so that filtering, which clears and refills addressesShown,
        // never empties the source list.
        addressesShown = new ArrayList<Address>(this.addresses);
    }

}
