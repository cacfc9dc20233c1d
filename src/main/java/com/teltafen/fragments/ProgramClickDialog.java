/*
 * Shows a dialog of actions for one program, built from a title and a type string that travel
 * through the argument bundle. onCreate reads the two strings back. onCreateView picks one of two
 * layouts by whether the type equals "EPG", ignoring case. setButtonListeners wires each action
 * view to report a numeric action code, together with the type, to the host activity and then
 * dismiss the dialog. The host becomes the listener in onAttach and is dropped again in onDetach.
 */
package com.teltafen.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.teltafen.ui.R;

/**
 * A simple {@link DialogFragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ProgramClickDialog.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ProgramClickDialog#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ProgramClickDialog extends DialogFragment {

    /**
     * These bundle keys are shared by newInstance and onCreate, so changing only one side leaves
     * the matching field null.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mProgramTitle;
    /**
     * This must be non-null by the time onCreateView runs, because it is compared with "EPG" there
     * and in setButtonListeners.
     */
    private String mProgramType;

    private OnFragmentInteractionListener mListener;

    /**
     * The constructor stays empty so the framework can recreate the dialog, and all state arrives
     * through the arguments set in newInstance.
     */
    public ProgramClickDialog() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Program title.
     * @param param2 Program type.
     * @return A new instance of fragment ProgramClickDialog.
     */
    public static ProgramClickDialog newInstance(String param1, String param2) {
        ProgramClickDialog fragment = new ProgramClickDialog();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        // The values are stored as arguments rather than set on fields, so they survive the
        // fragment being recreated and are read back in onCreate.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mProgramTitle = getArguments().getString(ARG_PARAM1);
            mProgramType = getArguments().getString(ARG_PARAM2);
        }
        System.out.println("param: " + mProgramTitle + " ProgramType: " + mProgramType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // The no-title feature is requested before the dialog's content is set, as
        // Window.requestFeature requires. getDialog() is non-null only when the fragment is shown
        // as a dialog.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A type of "EPG" in any case, such as "epg", selects the EPG layout, and any other
        // non-null type selects the restart layout.
        View rootView;
        // Inflate the layout for this fragment
        if(mProgramType.equalsIgnoreCase("EPG")) {
            rootView = inflater.inflate(R.layout.epg_program_action_dlg, container, false);
        }
        else {
            rootView = inflater.inflate(R.layout.epg_restart_program_action_dlg, container, false);
        }
        TextView programTitle = (TextView) rootView.findViewById(R.id.textProgramViewTime);
        System.out.println("PROGRAM_LIST_ADAPTER OnClick Text -> " + mProgramTitle);
        programTitle.setText(mProgramTitle);
        setButtonListeners(rootView);
        return rootView;
    }

    private void setButtonListeners(View view) {
        // Any exception while looking up or wiring a view is printed, and the views after it are
        // left without listeners.
        try {
            // The restart action, code 0, is wired only for non-EPG types, which is the only case
            // in which this view is looked up.
            if(!mProgramType.equalsIgnoreCase("EPG")) {
                TextView restartTxt = (TextView) view.findViewById(R.id.restartProgramTxt);
                // Each handler reports first and then dismisses, so once onDetach has cleared
                // mListener a click still closes the dialog but reports nothing.
                restartTxt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onFragmentInteraction(0, mProgramType);
                        }
                        ProgramClickDialog.this.dismiss();
                    }
                });
            }

            // The action codes are 1 for tune, 2 for record, 3 for series record, 5 for series
            // first-run and 4 for the imdbInfoProgramTxt view. The host tells actions apart only
            // by these numbers, so its handling must stay in step with them.
            TextView tuneTxt = (TextView) view.findViewById(R.id.tuneProgramTxt);
            tuneTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onFragmentInteraction(1, mProgramType);
                    }
                    ProgramClickDialog.this.dismiss();
                }
            });
            TextView recordTxt = (TextView) view.findViewById(R.id.recordProgramTxt);
            recordTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onFragmentInteraction(2, mProgramType);
                    }
                    ProgramClickDialog.this.dismiss();
                }
            });

            TextView seriesRecTxt = (TextView) view.findViewById(R.id.seriesRecProgramTxt);
            seriesRecTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onFragmentInteraction(3, mProgramType);
                    }
                    ProgramClickDialog.this.dismiss();
                }
            });

            TextView seriesRecFirstRunTxt = (TextView) view.findViewById(R.id.seriesRecFrunProgramTxt);
            seriesRecFirstRunTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onFragmentInteraction(5, mProgramType);
                    }
                    ProgramClickDialog.this.dismiss();
                }
            });

            // Code 4 is wired after code 5, so the codes do not follow the order of the views
            // here.
            TextView imdbTxt = (TextView) view.findViewById(R.id.imdbInfoProgramTxt);
            imdbTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onFragmentInteraction(4, mProgramType);
                    }
                    ProgramClickDialog.this.dismiss();
                }
            });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails as soon as it attaches, rather than at
        // the first click.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener means handlers that run after detach do not call into the old
        // host.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * action is one of 0 to 5 as set in setButtonListeners, and progType is the type string
         * the dialog was created with.
         */
        void onFragmentInteraction(int action, String progType);
    }
}
