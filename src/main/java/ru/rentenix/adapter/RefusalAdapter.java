/*
 * Shows cancellation reasons as text rows with a radio image and tracks one selection. The
 * selection is stored as the reason text itself, and each row's tag holds its text. A row click
 * saves that tag as the selection, redraws the list so only the matching row shows the selected
 * image, then passes the text to every registered listener.
 */
package ru.rentenix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.rentenix.R;

/**
 * Адаптер для {@link android.widget.ListView}, где должен показаться список причин отмены заказа,
 * а также выбор нужной причины.
 */
public class RefusalAdapter extends BaseAdapter{

    /**
     * Лист, где собраны все причины отмены заказов.
     */
    private List<String> reasons;

    /**
     * Holds the reason text, not an index, so equal strings in the list would all show as
     * selected.
     */
    private String mSelectedReasonId;

    private Context mCtx;
    /**
     * Constructor
     *
     * @param reasonsList
     *         - if it's null or empty stub will be create for test
     */
    public RefusalAdapter(List<String> reasonsList, Context context) {
        // The list is kept by reference; null or empty input is replaced by three placeholder
        // strings.
        reasons = reasonsList;
        if (reasons == null || reasons.isEmpty())
            doStub();

        mCtx = context;
    }

       //** Listener **/
    public static interface OnSelectionChangedListener {
        void onSelectionChangedListener(String reasonId);
    }

    private List<OnSelectionChangedListener> listeners = new ArrayList<OnSelectionChangedListener>();

    /**
     * Adds rather than replaces: listeners accumulate, there is no removal, and one added twice is
     * called twice.
     */
    public void setOnSelectionChanged(OnSelectionChangedListener listener) {
        listeners.add(listener);
    }

    private void onSelectionChanged() {
        for (OnSelectionChangedListener listener : listeners) {
            listener.onSelectionChangedListener(mSelectedReasonId);
        }
    }

    private void doStub() {
        reasons = new ArrayList<String>();
        reasons.add("First poitoigot");
        reasons.add("Second rejhjkhjh");
        reasons.add("Third hgjhfg");
    }

    @Override
    public int getCount() {
        return reasons.size();
    }

    @Override
    public String getItem(int position) {
        return reasons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null)
            view = LayoutInflater.from(mCtx).inflate(R.layout.list_item_with_text_and_image, null);

        String item = getItem(position);
        // A null reason skips all binding, so a recycled view keeps whatever it showed before.
        if (item != null) {

            boolean selected = false;

            if (mSelectedReasonId != null)
                selected = mSelectedReasonId.equals(item);

            TextView title = (TextView) view.findViewById(R.id.viewTitle);
            title.setText(item);
            ImageView imageRadio = (ImageView) view.findViewById(R.id.viewImage);
            imageRadio.setImageResource(selected ? R.drawable.selectedradiob : R.drawable.radiob);
            view.setTag(item);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag was set to the reason text at binding, so the selection becomes that
                    // text.
                    mSelectedReasonId = (String)v.getTag();
                    // Redraws before notifying, so listeners see the list already showing the new
                    // choice.
                    notifyDataSetChanged();
                    onSelectionChanged();
                }
            });

        }
        return view;
    }

    public String getSelectedResonId(){
        return mSelectedReasonId;
    }
}
