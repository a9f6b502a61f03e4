/*
 * Shows a list of bonus records, each row displaying the record's signed value, its description
 * and a humanized time. The record list can be replaced through setBonusesRecords, and a null list
 * becomes an empty one, so getCount can always be called. Rows are recycled through a ViewHolder
 * kept in the view's tag, which avoids repeated findViewById lookups.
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
import ru.rentenix.model.BonusesRecord;

public class BonusesRecordAdapter extends BaseAdapter {
    protected List<BonusesRecord> bonusesRecords;
    protected Context context;

    public BonusesRecordAdapter(Context context, List<BonusesRecord> bonusesRecords) {
        this.context = context;
        setBonusesRecords(bonusesRecords);
    }

    @Override
    public int getCount() {
        return bonusesRecords.size();
    }

    @Override
    public BonusesRecord getItem(int position) {
        return bonusesRecords.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The record's own id is used as the row id, and a null entry gets 0.
        return bonusesRecords.get(position) != null ? bonusesRecords.get(position).getId() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        // A new row caches its three text views in a holder stored as the view's tag. A recycled
        // row reads that holder back, so tag and layout must always come from this method.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.bonuses_record_list_item, parent, false);
            holder = new ViewHolder();
            holder.signValue = (TextView) view.findViewById(R.id.signValue);
            holder.description = (TextView) view.findViewById(R.id.description);
            holder.humanizedTime = (TextView) view.findViewById(R.id.humanizedTime);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        BonusesRecord bonus = bonusesRecords.get(position);
        // A null entry leaves the holder's text views as they are.
        if (bonus != null) {
            holder.signValue.setText(bonus.getSignValue());
            holder.description.setText(bonus.getDescription());
            holder.humanizedTime.setText(bonus.getHumanizedTime());
        }

        return view;
    }

    /**
     * The list is stored without copying and without notifying the list, so callers call
     * notifyDataSetChanged after replacing it.
     */
    public void setBonusesRecords(List<BonusesRecord> bonusesRecords) {
        this.bonusesRecords = bonusesRecords != null ? bonusesRecords : new LinkedList<BonusesRecord>();
    }

    class ViewHolder {
        TextView signValue;
        TextView description;
        TextView humanizedTime;
    }
}
