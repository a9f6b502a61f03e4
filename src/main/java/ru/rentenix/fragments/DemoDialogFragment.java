/*
 * Dialog that inflates demo_mode_start. Only when its arguments hold a string resource id under
 * ARGS_STRING_ID does it show that text and wire demoButton1 to onClick; without the argument the
 * layout text stays and the button does nothing. A click asks the host activity to start its
 * screen when it implements DemoCallbacks, then dismisses the dialog either way.
 */
package ru.rentenix.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.rentenix.R;
import ru.rentenix.view.DemoCallbacks;

public class DemoDialogFragment extends DialogFragment implements View.OnClickListener {
    public static final String ARGS_STRING_ID = "stringId";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();

        View view = inflater.inflate(R.layout.demo_mode_start, container, false);

        if (args != null && args.containsKey(ARGS_STRING_ID)) {
            int stringResourceId = args.getInt(ARGS_STRING_ID);
            TextView t = (TextView) view.findViewById(R.id.textView);
            t.setText(stringResourceId);

            View viewButton = view.findViewById(R.id.demoButton1);
            if (viewButton != null) viewButton.setOnClickListener(this);

        }

        return view;
    }


    @Override
    public void onClick(View v) {
        if (getActivity() != null && getActivity() instanceof DemoCallbacks) {
            ((DemoCallbacks) getActivity()).startScreen();
        }

        dismiss();
    }
}
