/*
 * Shows a retained alert dialog whose title and button labels come from one string-array resource,
 * with a single click listener that callers must set before the dialog is shown. newInstance
 * stores the array id in the arguments. onCreateDialog reads it and uses item 0 as the title, item
 * 1 as the positive label and an optional item 2 as the negative label, recording whether that
 * second button exists. onCancel uses that flag to report a cancel to the same listener as a
 * button press. show replaces any dialog already added under the same tag.
 */
package ru.rentenix.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;


public class AlertDialogFragment extends DialogFragment  {
    private static final String TAG = "alertDialog";
    private static final String ARG_TEXT_ARRAY_ID = "textArrayId";
    private DialogInterface.OnClickListener onClickListener;
    private boolean hasSecondButton;

    public static AlertDialogFragment newInstance(int contentTextArrayId) {
        AlertDialogFragment frag = new AlertDialogFragment();
        // Retaining the instance keeps the listener field, which is not in the arguments, across
        // configuration changes.
        frag.setRetainInstance(true);
        Bundle args = new Bundle();
        args.putInt(ARG_TEXT_ARRAY_ID, contentTextArrayId);
        frag.setArguments(args);
        return frag;
    }

    public AlertDialogFragment setOnButtonClickListener(DialogInterface.OnClickListener listener) {
        onClickListener = listener;
        return this;
    }

    public AlertDialogFragment setCancelableDialog(boolean value) {
        super.setCancelable(value);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (onClickListener == null) {
            throw new NullPointerException("DialogInterface.OnClickListener == null");
        }
        // Example: an array of three items gives two buttons and sets hasSecondButton, so a later
        // cancel is reported as BUTTON_NEGATIVE.
        int arrayId = getArguments().getInt(ARG_TEXT_ARRAY_ID);
        String[] contentText = getResources().getStringArray(arrayId);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(contentText[0])
                .setPositiveButton(contentText[1], onClickListener);
        if (contentText.length > 2) {
            builder.setNegativeButton(contentText[2], onClickListener);
            hasSecondButton = true;
        } else {
            hasSecondButton = false;
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (onClickListener == null) {
            throw new NullPointerException("DialogInterface.OnClickListener == null");
        }
        if (hasSecondButton) {
            onClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
        } else {
            onClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        }
    }

    @Override
    public void onDestroyView() {
        // A retained fragment's dialog would be dismissed with the old view on a rotation; it is
        // kept and shown again by the recreated activity.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    public void show(FragmentManager manager) {
        show(manager, TAG);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Removing the previous fragment and adding this one in one transaction leaves at most one
        // dialog under the tag; committing with state loss lets this run after the activity has
        // saved its state.
        FragmentTransaction ft = manager.beginTransaction();
        Fragment prev = manager.findFragmentByTag(tag);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }
}
