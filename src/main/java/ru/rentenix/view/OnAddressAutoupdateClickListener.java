package ru.rentenix.view;

/**
 * Told when a route point asks to be filled from the current location, and when that request is
 * dropped. WaypointContainer2 passes its rows' requests on to a host listening through this.
 */
public interface OnAddressAutoupdateClickListener {
    void onAddressAutoupdateClick(int position, boolean needNotify);

    void onCanceledAutoupdate();
}
