/*
 * Tour page with no behaviour of its own: inflates tour_bonuses_fragment into BaseFragment's
 * container without attaching it.
 */
package ru.rentenix.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.rentenix.R;

public class BonusFragment extends BaseFragment {

    @Override
    protected View getCustomView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.tour_bonuses_fragment, container, false);
    }
}
