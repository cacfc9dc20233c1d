package com.teltafen.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.teltafen.ui.R;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link NetworkErrorFragment.NetworkErrorFragmentListener} interface
 * to handle interaction events.
 * Use the {@link NetworkErrorFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NetworkErrorFragment extends Fragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "msg";
    private static final String ARG_CLOSE_BTN = "close";

    private String mTitle;
    private String mMessage;
    private boolean mShowCloseBtn = false;

    private NetworkErrorFragmentListener mListener;

    public NetworkErrorFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param title Message title text.
     * @param message Message text.
     * @return A new instance of fragment NetworkErrorFragment.
     */
    public static NetworkErrorFragment newInstance(String title, String message) {
        NetworkErrorFragment fragment = new NetworkErrorFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param title Message title text.
     * @param message Message text.
     * @param showCloseBtn Whether the close button is shown.
     * @return A new instance of fragment NetworkErrorFragment.
     */
    public static NetworkErrorFragment newInstance(String title, String message, boolean showCloseBtn) {
        NetworkErrorFragment fragment = new NetworkErrorFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putBoolean(ARG_CLOSE_BTN, showCloseBtn);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTitle = getArguments().getString(ARG_TITLE);
            mMessage = getArguments().getString(ARG_MESSAGE);
            // The close flag is read only when a third argument exists. The two-argument factory
            // stores just 2 keys, so mShowCloseBtn keeps its false default.
            if(getArguments().size() > 2) {
                mShowCloseBtn = getArguments().getBoolean(ARG_CLOSE_BTN);
            }
        }
        System.out.println("param: " + mTitle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_notification, container, false);
        Animation topDown = AnimationUtils.loadAnimation(getContext(), R.anim.top_panel_show);
        rootView.startAnimation(topDown);

        TextView msgTitle = (TextView) rootView.findViewById(R.id.titleView);
        TextView msgDesc = (TextView) rootView.findViewById(R.id.programDescView);
        // Marquee scrolling runs only on a single-line, selected TextView. Without
        // setSelected(true) the long message would show ellipsized and would not scroll.
        msgDesc.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        msgDesc.setMarqueeRepeatLimit(Integer.MAX_VALUE);
        msgDesc.setSingleLine(true);
        msgDesc.setSelected(true);
        Button reTuneButton = (Button) rootView.findViewById(R.id.retuneBtn);
        Button closeButton = (Button) rootView.findViewById(R.id.closeBtn);
        // A null or empty title hides the title view completely instead of leaving a blank line.
        if(mTitle != null && !mTitle.isEmpty()) {
            msgTitle.setText(mTitle);
        }
        else {
            msgTitle.setVisibility(View.GONE);
        }
        msgDesc.setText(mMessage);
        reTuneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exceptions from the listener are caught and printed, so a failing retry handler
                // does not crash the fragment.
                try {
                    System.out.println("Retry...");
                    // mListener is cleared in onDetach, so a click after detach does nothing.
                    if(mListener != null) {
                        mListener.onNetworkErrorFragment(true);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });


        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    System.out.println("closing...");
                    if(mListener != null) {
                        mListener.onNetworkErrorClose();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });


            // The close button takes focus only when it is shown. When it is hidden, GONE also
            // removes the space it would take up.
            if(mShowCloseBtn) {
                closeButton.setVisibility(View.VISIBLE);
                closeButton.requestFocus();
            }
            else {
                closeButton.setVisibility(View.GONE);
            }

        return rootView;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement the listener, or attaching fails. The message names
        // OnRetryFragmentListener, but the interface that is checked is
        // NetworkErrorFragmentListener.
        if (context instanceof NetworkErrorFragmentListener) {
            mListener = (NetworkErrorFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnRetryFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface NetworkErrorFragmentListener {
        /**
         * Called with true when the retune button is pressed.
         */
        void onNetworkErrorFragment(boolean retry);
        /**
         * Called when the close button is pressed.
         */
        void onNetworkErrorClose();
    }
}
