/*
 * Base for fragments that build their view through the abstract getCustomView; onCreateView
 * returns no view when it gets no container. The helpers start and end a CapptainAgent activity
 * plus a job; stopCapptainActivity ends the job named by its argument, so it needs the name given
 * to startCapptainActivity.
 */
package ru.rentenix.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evriza.capptain.android.sdk.CapptainAgent;

public abstract class BaseFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }
        return getCustomView(inflater, container);
    }

    protected abstract View getCustomView(LayoutInflater inflater, ViewGroup container);

    protected void startCapptainActivity(String activityName) {
        CapptainAgent.getInstance(getActivity()).startActivity(getActivity(), activityName, null);
        CapptainAgent.getInstance(getActivity()).startJob(activityName, null);
    }

    protected void stopCapptainActivity(String activityName) {
        CapptainAgent.getInstance(getActivity()).endActivity();
        CapptainAgent.getInstance(getActivity()).endJob(activityName);
    }

}
