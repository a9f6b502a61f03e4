/*
 * Lists taxi stations, each row showing the station's title and a readable phone number.
 * setObjects replaces the list and clear drops it; both call notifyDataSetChanged so the view
 * redraws. Rows are recycled and a ViewHolder in the view tag keeps the two text views, so
 * findViewById runs only when a row is inflated.
 */
package ru.rentenix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.rentenix.R;
import ru.rentenix.model.Taxistation;

public class TaxistationPhonesAdapter extends BaseAdapter {

    private List<Taxistation> taxistations;

    public void setObjects(List<Taxistation> data) {
        this.taxistations = data;
        this.notifyDataSetChanged();
    }

    public void clear() {
        // After clearing, getCount returns 0 so getItem is never asked for a row.
        taxistations = null;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list, before setObjects or after clear, counts as empty.
        return taxistations == null ? 0 : taxistations.size();
    }

    @Override
    public Taxistation getItem(int position) {
        // Reads the list passed to setObjects by reference.
        return taxistations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            Context context = parent.getContext();
            // Inflating against parent with attachToRoot false applies the parent's layout params
            // without adding the row to it.
            convertView = LayoutInflater.from(context).inflate(R.layout.row_taxistation, parent, false);
            ViewHolder viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        Taxistation taxistation = getItem(position);
        holder.name.setText(taxistation.getTitle());
        holder.phone.setText(taxistation.getHumanizedNumber());
        return convertView;
    }

    private static class ViewHolder {

        public TextView name;
        public TextView phone;

        public ViewHolder(View root) {
            name = (TextView) root.findViewById(R.id.taxistation_name);
            phone = (TextView) root.findViewById(R.id.taxistation_phone);
        }

    }

}
