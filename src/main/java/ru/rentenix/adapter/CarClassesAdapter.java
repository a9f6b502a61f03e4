/*
 * Renders car classes as rows with a title and a checked or unchecked icon, letting the user
 * toggle any number of them. The selection is a list of class ids, supplied by the caller and
 * edited in place. The same list object is returned by getSelectedCarClassesId, so the caller sees
 * every change directly. Every click flips membership in that list and triggers
 * notifyDataSetChanged, so each visible row redraws its icon from the current selection.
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
import ru.rentenix.model.CarClass;

public class CarClassesAdapter extends BaseAdapter {

    private Context                 mCtx;
    private List<CarClass>          mClasses;
    /**
     * This list must be non-null, because isItemSelected iterates it on every row.
     */
    private ArrayList<Integer>      mSelectedCarClassesId;

    public CarClassesAdapter(List<CarClass> classes, Context context, ArrayList<Integer> selectedCarClassesId){

        mClasses = classes;
        mCtx = context;
        mSelectedCarClassesId = selectedCarClassesId;

    }

    @Override
    public int getCount() {
        return mClasses.size();
    }

    @Override
    public CarClass getItem(int i) {
        return mClasses.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        View v = view;

        if(v==null){

            LayoutInflater lf = LayoutInflater.from(mCtx);
            v = lf.inflate(R.layout.list_item_with_text_and_image, null);

        }

        final CarClass item = getItem(i);

        if(item != null){

            final boolean isItemSelected = isItemSelected(item);

            TextView tv = (TextView)v.findViewById(R.id.viewTitle);
            tv.setText(item.getTitle());

            ImageView iv = (ImageView)v.findViewById(R.id.viewImage);
            iv.setImageResource(isItemSelected ? R.drawable.checked : R.drawable.nochecked);

            // The tag is reset on every bind so a recycled row carries its current class id, which
            // is what the click handler reads back.
            v.setTag(item.getId());

            // The whole row acts as the toggle. Inside onClick, v is the clicked row, not the
            // outer variable.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(isItemSelected(item)){
                        // getTag returns Object, so remove(Object) is chosen and the id is removed
                        // by value, not used as an index. For example, with a selection of [3, 7],
                        // a click on class 7 leaves [3].
                        mSelectedCarClassesId.remove(v.getTag());
                    }
                    else{
                        // An id is only added when it is not already selected, so clicks never
                        // create duplicates.
                        mSelectedCarClassesId.add((Integer)v.getTag());
                    }

                    // redraw items
                    notifyDataSetChanged();
                }
            });

        }

        return v;

    }

    /**
     * This is a linear scan with equals against the class id, so its cost grows with the number of
     * selected ids.
     */
    private boolean isItemSelected(CarClass item){
        for(Integer carClassId : mSelectedCarClassesId){
            if(carClassId.equals(item.getId())){
                return true;
            }
        }

        return false;
    }

    public ArrayList<Integer> getSelectedCarClassesId(){
        return mSelectedCarClassesId;
    }


}
