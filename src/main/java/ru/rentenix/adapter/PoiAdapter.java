/*
 * Lists addresses with a title, the distance from the device location that Api holds, and an icon
 * chosen by address type. Rows are recycled; the background is set only when a row is first
 * inflated. The list can be replaced through setPois, which turns null into an empty list.
 */
package ru.rentenix.adapter;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.rentenix.R;
import ru.rentenix.model.Address;
import ru.rentenix.server.Api;
import ru.rentenix.util.Utils;

public class PoiAdapter extends BaseAdapter {

    protected Context context;
    protected List<Address> pois;

    public PoiAdapter(Context context, List<Address> pois) {
        this.context = context;
        setPois(pois);
    }

    @Override
    public int getCount() {
        return pois.size();
    }

    @Override
    public Address getItem(int position) {
        return pois.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are the addresses' own ids, not positions.
        return pois.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Address poi = pois.get(position);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.poi_list_item, null);
            convertView.setBackgroundResource(R.drawable.list_item_bg);
        }
        final TextView title = (TextView) convertView.findViewById(R.id.title);
        title.setText(poi.getTitle());

        final TextView distance = (TextView) convertView.findViewById(R.id.distance);
        final Location myLocation = Api.getInstance().getLocation();
        // A zero latitude or longitude counts as missing coordinates; the distance is also hidden
        // when there is no location.
        if (myLocation != null && poi.getLongitude() != 0 && poi.getLatitude() != 0) {
            distance.setVisibility(View.VISIBLE);

            // A Location with an empty provider name only serves as the target for distanceTo.
            final Location poiLocation = new Location("");
            poiLocation.setLatitude(poi.getLatitude());
            poiLocation.setLongitude(poi.getLongitude());

            final double distanceInMeters = myLocation.distanceTo(poiLocation);

            String distanceString;
            // Values are truncated, not rounded: 999.6 m shows as 999 meters and 1850 m as 1
            // kilometer.
            if (distanceInMeters < 1000) {
                distanceString = (int) distanceInMeters + " " + context.getString(R.string.meter);
            } else {
                distanceString = (int) (distanceInMeters / 1000) + " " + context.getString(R.string.kilometer);
            }
            distance.setText(distanceString);

        } else {
            distance.setVisibility(View.GONE);
        }

        final ImageView image = (ImageView) convertView.findViewById(R.id.image);
        // A result of 0 means the type has no icon, so the image is hidden.
        final int resourceId = Utils.getPoiResourceId(poi.getType());
        if (resourceId != 0) {
            image.setVisibility(View.VISIBLE);
            image.setImageResource(resourceId);
        } else {
            image.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * @param pois in case of <b>null</b> a new array is used instead
     */
    public void setPois(List<Address> pois) {
        // The given list is kept by reference; to refresh a list already on screen the caller must
        // call notifyDataSetChanged.
        this.pois = (pois == null ? new ArrayList<Address>() : pois);
    }

}
