/*
 * Feeds an Android list of address choices in which group-header rows are mixed with rows for the
 * current address, the user's location, a pick-on-map entry, favourites, airports, railways and
 * recent addresses. Items are built by callers and added in display order with addItem.
 * addMyLocation places a location row under its header, and clearItems empties the list. getView
 * inflates one of two layouts, and populateItemFields then fills it according to the item's type.
 * The type's ordinal is also reported as the view type, so recycled rows are only handed back for
 * items of the same kind.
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
import ru.rentenix.model.Address;
import ru.rentenix.model.FavouriteAddress;
import ru.rentenix.util.Pair;
import ru.rentenix.util.Utils;

public class AddressAdapter extends BaseAdapter {

    public static final int        SHOW_MORE_RECENT_COUNT = 10;
    /**
     * Applied to recentsCount by the constructor.
     */
    public static final int        DEFAULT_RECENTS_COUNT  = 5;

    private LayoutInflater         inflater;
    protected Context              context;
    protected List<Item>           items;
    /**
     * In this class it is only read and written through getRecentsCount and setRecentsCount.
     */
    protected int                  recentsCount;

    /**
     * getItemViewType uses each constant's ordinal and getViewTypeCount uses the number of
     * constants, so adding or reordering constants changes both together.
     */
    public enum ItemType {
        GROUP,
        CURRENT_ADDRESS,
        MY_LOCATION,
        ON_MAP,
        FAVOURITE,
        AIRPORT,
        RAILWAY,
        RECENT,
        MORE_RECENT,
    }

    /**
     * Which fields are filled depends on the constructor used. A header carries only its label,
     * address rows carry an Address, and fixed rows such as ON_MAP carry neither.
     */
    public static class Item {
        public ItemType type;
        public String   group;
        public Address  address;

        public Item(String group) {
            this.type = ItemType.GROUP;
            this.group = group;
        }

        public Item(ItemType type, Address address) {
            this.type = type;
            this.address = address;
        }

        public Item(ItemType type) {
            this.type = type;
        }
    }

    public AddressAdapter(Context context) {
        this.context = context;
        items = new ArrayList<Item>();
        setRecentsCount(DEFAULT_RECENTS_COUNT);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Item getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = items.get(position);
        View view = convertView;
        if (view == null) {
            // Headers get their own layout and every other type shares the list-item layout. A
            // recycled view always comes from the same view type, so it already has the right
            // layout.
            view = inflater.inflate(item.type != ItemType.GROUP ? R.layout.address_list_item : R.layout.address_group_list_item, null);
            view.setBackgroundResource(R.drawable.list_item_bg);
        }
        // This runs for fresh and recycled views alike, so every visible row is rewritten from its
        // current item.
        populateItemFields(item, view);
        return view;
    }

    /**
     * Each case sets only the widgets it uses. CURRENT_ADDRESS dereferences item.address without a
     * check, so such items must carry an address. FAVOURITE and RECENT rows tolerate a null
     * address and leave their text unset.
     */
    protected void populateItemFields(Item item, View view) {
        if (item == null || view == null)
            return;
        switch (item.type) {
            case GROUP: {
                TextView tv = (TextView) view.findViewById(R.id.groupName);
                tv.setText(item.group);
                break;
            }
            case CURRENT_ADDRESS: {
                ImageView iv = (ImageView) view.findViewById(R.id.leftImage);
                iv.setVisibility(View.GONE);
                Address address = item.address;
                // The title comes from the favourite title when the address is a FavouriteAddress,
                // otherwise from the POI title for points of interest, and otherwise from the
                // formatted street address.
                String line1 = address instanceof FavouriteAddress ? ((FavouriteAddress) address).getFavouriteTitle() : (address.isPOI() ? address
                        .getTitle() : address.getNiceAddressTitle());
                TextView mainText = (TextView) view.findViewById(R.id.mainText);
                mainText.setText(line1);
                iv = (ImageView) view.findViewById(R.id.rightImage);
                iv.setVisibility(View.VISIBLE);
                iv.setImageResource(R.drawable.icon_edit_gray);
                break;
            }
            case FAVOURITE: {
                ImageView iv = (ImageView) view.findViewById(R.id.leftImage);
                iv.setVisibility(View.GONE);
                // FAVOURITE items must hold a FavouriteAddress, or this cast throws.
                FavouriteAddress address = (FavouriteAddress) item.address;
                if (address != null) {
                    TextView mainText = (TextView) view.findViewById(R.id.mainText);
                    mainText.setText(address.getFavouriteTitle());
                    TextView favouriteTop = (TextView) view.findViewById(R.id.favouriteTop);
                    String entranceNo = address.getEntrance_no();
                    // The entrance line is shown only for a non-null, non-empty entrance number,
                    // which is passed into the entrance_text format string. Otherwise the line is
                    // hidden so it takes no space.
                    if (entranceNo != null && !entranceNo.isEmpty()) {
                        favouriteTop.setText(context.getString(R.string.entrance_text, address.getEntrance_no()));
                        favouriteTop.setVisibility(View.VISIBLE);
                    } else {
                        favouriteTop.setVisibility(View.GONE);
                    }
                    TextView favouriteBottom = (TextView) view.findViewById(R.id.favouriteBottom);
                    favouriteBottom.setVisibility(View.VISIBLE);
                    favouriteBottom.setText(address.getNiceAddressTitle());
                }
                break;
            }
            case RECENT: {
                ImageView iv = (ImageView) view.findViewById(R.id.leftImage);
                iv.setVisibility(View.GONE);
                Address addr = item.address;
                if (addr != null) {
                    // Only the first string of the returned pair is displayed. The right-hand text
                    // is made INVISIBLE rather than GONE, so it still reserves its space in the
                    // row.
                    Pair<String, String> pair = Utils.getAddressInfo(addr, null, false);
                    ((TextView) view.findViewById(R.id.mainText)).setText(pair.first);
                    ((TextView) view.findViewById(R.id.rightText)).setVisibility(View.INVISIBLE);
                }
                break;
            }
            case MY_LOCATION: {
                ImageView iv = (ImageView) view.findViewById(R.id.leftImage);
                iv.setImageResource(R.drawable.target);
                Address addr = item.address;
                if (addr != null) {
                    ((TextView) view.findViewById(R.id.mainText)).setText(addr.getStreet());
                    TextView rightText = (TextView) view.findViewById(R.id.rightText);
                    rightText.setVisibility(View.VISIBLE);
                    rightText.setText(addr.getHouseTitle());
                }
                break;
            }
            case ON_MAP: {
                ImageView iv = (ImageView) view.findViewById(R.id.leftImage);
                iv.setImageResource(R.drawable.pin);
                ((TextView) view.findViewById(R.id.mainText)).setText(R.string.pick_point_on_map);
                iv = (ImageView) view.findViewById(R.id.rightImage);
                iv.setVisibility(View.VISIBLE);
                iv.setImageResource(R.drawable.arrow);
                break;
            }
            case AIRPORT: {
                ImageView iv = (ImageView) view.findViewById(R.id.leftImage);
                iv.setImageResource(R.drawable.plane);
                ((TextView) view.findViewById(R.id.mainText)).setText(R.string.airports);
                iv = (ImageView) view.findViewById(R.id.rightImage);
                iv.setVisibility(View.VISIBLE);
                iv.setImageResource(R.drawable.arrow);
                break;
            }
            case RAILWAY: {
                ImageView iv = (ImageView) view.findViewById(R.id.leftImage);
                iv.setImageResource(R.drawable.trane);
                ((TextView) view.findViewById(R.id.mainText)).setText(R.string.railways);
                iv = (ImageView) view.findViewById(R.id.rightImage);
                iv.setVisibility(View.VISIBLE);
                iv.setImageResource(R.drawable.arrow);
                break;
            }
            // MORE_RECENT and any other unhandled type land here, and the view is shown exactly as
            // inflated or recycled.
            default:
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type.ordinal();
    }

    @Override
    public int getViewTypeCount() {
        return ItemType.values().length;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the ListView ask isEnabled for each position, which is how header
        // rows become unclickable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        Item item = items.get(position);
        return (item.type != ItemType.GROUP);
    }

    /**
     * Neither this method nor addMyLocation calls notifyDataSetChanged, so callers must do that
     * once the list is built.
     */
    public void addItem(Item item) {
        items.add(item);
    }

    /**
     * Scans for the first header whose label equals the your_location string, ignoring case, and
     * inserts the item directly below it. When no such header exists or the list is empty, the
     * item is silently not added.
     */
    public void addMyLocation(Item item) {
        if (items != null && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                Item listItem = items.get(i);
                if (listItem.type == ItemType.GROUP && listItem.group != null
                        && listItem.group.equalsIgnoreCase(context.getResources().getString(R.string.your_location))) {
                    // When the header is the last item, the new row is appended at the end.
                    // Otherwise it is inserted at i + 1, which shifts the header's old successor
                    // down one place.
                    if ((i + 1) == items.size()) {
                        items.add(item);
                    } else {
                        items.add(i + 1, item);
                    }
                    break;
                }
            }
        }
    }

    public int getRecentsCount() {
        return recentsCount;
    }

    public void setRecentsCount(int recentsCount) {
        this.recentsCount = recentsCount;
    }

    public void clearItems() {
        if(items != null && items.size()>0){
            items.clear();
        }
    }
}
