/*
 * Tour page whose see-demo button opens DemoOrderScreen for a result under
 * TourFragmentActivity.DEMO_REQUEST_CODE. The view comes through BaseFragment, so the button is
 * found and wired only when a container exists.
 */
package ru.rentenix.fragments;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import ru.rentenix.R;
import ru.rentenix.screen.DemoOrderScreen;

public class DemoRunFragment extends BaseFragment implements View.OnClickListener {

    @Override
    protected View getCustomView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.tour_demo_run_fragment, container, false);

        Button nextButton = (Button) view.findViewById(R.id.btn_see_demo);
        nextButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(getActivity(), DemoOrderScreen.class);
        startActivityForResult(intent, TourFragmentActivity.DEMO_REQUEST_CODE);
    }

}
