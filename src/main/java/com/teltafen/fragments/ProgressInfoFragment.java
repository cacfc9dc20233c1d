package com.teltafen.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a progress message while FillDBActivity retrieves the configuration.
 * Use the {@link ProgressInfoFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ProgressInfoFragment extends Fragment {

    private static final String ARG_MESSAGE = "msg";

    private String mMessage;

    public ProgressInfoFragment() {
        // Required empty public constructor
    }

    /**
     * @param message the progress message; an empty one shows the default text.
     */
    public static ProgressInfoFragment newInstance(String message) {
        ProgressInfoFragment fragment = new ProgressInfoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Read in onCreate, so the text comes back when the system recreates the fragment from
            // its arguments.
            mMessage = getArguments().getString(ARG_MESSAGE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        TextView text = new TextView(inflater.getContext());
        // A null message, e.g. when no arguments were set, also shows the default text.
        text.setText(TextUtils.isEmpty(mMessage) ? "Retrieving the System Configuration, Please Wait..." : mMessage);
        return text;
    }
}
