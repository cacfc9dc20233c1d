/*
 * Shows the details of one TV program in a fragment: the factory puts a ProgramInfo into the
 * argument bundle, onCreate reads it back together with the Config singleton, and onCreateView
 * fills the inflated layout from both. Title, description, channel, start and end times and rating
 * go into text views, two images are fetched by URL, and a progress bar shows how much of the
 * program has elapsed. getProgramImageURL builds the program image address according to the
 * configured fan-art mode. onCreateView depends on onCreate having run first, since it reads the
 * fields set there.
 */
package com.teltafen.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.teltafen.datastructures.ProgramInfo;
import com.teltafen.tvepg.config.Config;
import com.teltafen.tvepg.misc.EPGUtil;
import com.teltafen.ui.R;

import java.net.URLEncoder;

/**
 * A simple {@link Fragment} subclass showing the details of a program.
 * Use the {@link ProgramInfoFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ProgramInfoFragment extends Fragment {
    // the fragment initialization parameter
    private static final String ARG_PARAM1 = "param1";

    /**
     * Program shown by this fragment; set only in onCreate from the arguments and read by
     * onCreateView and getProgramImageURL.
     */
    private ProgramInfo mProgramInfo;

    /**
     * Configuration singleton whose fan-art mode, URL prefix and base image URL decide how the
     * program image address is built.
     */
    private Config mConfiguration;

    public ProgramInfoFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @param param1 the program info data.
     * @return A new instance of fragment ProgramInfoFragment.
     */
    public static ProgramInfoFragment newInstance(ProgramInfo param1){
        ProgramInfoFragment fragment = new ProgramInfoFragment();
        Bundle args = new Bundle();
        // Stored as a Serializable in the arguments so the framework can hand it back when it
        // re-creates the fragment, which a constructor argument would not survive.
        args.putSerializable(ARG_PARAM1, param1);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mProgramInfo stays null, and the first call on it in onCreateView
        // throws inside that method's try block.
        if (getArguments() != null) {
            // get the program info keyed with the ARG_PARAM1 argument
            mProgramInfo = (ProgramInfo) getArguments().getSerializable(ARG_PARAM1);
        }
        //Get a reference the configuration singleton
        mConfiguration = Config.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_program_info, container, false);

        // Any exception below is printed and the partly filled view is still returned, so views
        // after the failing step keep their layout defaults.
        try {
            Animation getExpanded = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_panel_show);
            rootView.startAnimation(getExpanded);

            TextView programTitle = (TextView) rootView.findViewById(R.id.programtitleView);
            TextView programDesc = (TextView) rootView.findViewById(R.id.programDescView);

            ImageView programImageView = (ImageView) rootView.findViewById(R.id.programImageView);
            ImageView providerImageView = (ImageView) rootView.findViewById(R.id.providerImageView);

            TextView startTime = (TextView) rootView.findViewById(R.id.startTimeView);
            TextView endTime = (TextView) rootView.findViewById(R.id.endTimeView);
            TextView programChannelView = (TextView) rootView.findViewById(R.id.programChannelView);
            TextView pg = (TextView) rootView.findViewById(R.id.programPGView);

            programTitle.setText(mProgramInfo.getTitle());

            programDesc.setText(mProgramInfo.getDescription());

            // Number and name are joined by one space, e.g. channel 5 named News shows "5 News".
            programChannelView.setText(mProgramInfo.getChannelNumber() + " " + mProgramInfo.getChannelName());

            startTime.setText(EPGUtil.getShortTime(mProgramInfo.getStarttime()));

            endTime.setText(EPGUtil.getShortTime(mProgramInfo.getEndtime()));

            pg.setText(mProgramInfo.getRating());

            System.out.println("PROGRAM_LIST_ADAPTER OnClick Text -> " + programTitle + " St: " +
                    EPGUtil.getShortTime(mProgramInfo.getStarttime()));

            // Null when no fan-art mode matches, when mode 1 has no image value, or when building
            // the address failed; the image view then keeps its layout content.
            String programImageURL = getProgramImageURL();

            System.out.println("Event Image URL: " + programImageURL);

            if (programImageURL != null) {
                UrlImageViewHelper.setUrlDrawable(programImageView, programImageURL);
            }
            // The provider image URL is used as given, with no prefix or base URL added.
            String  providerImageURL = mProgramInfo.getProviderImageUrl();

            if (providerImageURL != null) {
                UrlImageViewHelper.setUrlDrawable(providerImageView, providerImageURL);
            }

            // Progress is drawn only when both times are positive; otherwise the bar keeps its
            // layout state.
            if (mProgramInfo.getEndtime() > 0 && mProgramInfo.getStarttime() > 0) {
                long epoch = System.currentTimeMillis();

                // Elapsed share of the program as a percentage: start 10:00, end 11:00 and now
                // 10:15 give 15 / 60 * 100 = 25. Before the start the value is negative and after
                // the end it exceeds 100.
                Double percent = Double.valueOf(epoch - mProgramInfo.getStarttime()) /
                        (mProgramInfo.getEndtime() - mProgramInfo.getStarttime()) * 100;
                System.out.println("Percent: " + percent);

                Drawable customDrawable = ResourcesCompat.getDrawable(getResources(),
                        R.drawable.custom_progressbar, null);

                ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.programProgressBar);
                // The custom drawable replaces the default look before the values are set.
                progressBar.setProgressDrawable(customDrawable);

                progressBar.setMax(100);
                // intValue truncates, so 25.9 shows as 25; primary and secondary progress get the
                // same value.
                progressBar.setProgress(percent.intValue());
                progressBar.setSecondaryProgress(percent.intValue());
                // Stretches the bar to twice its height as a view transform, without changing its
                // layout size.
                progressBar.setScaleY(2f);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return rootView;

    }

    /**
     * Builds the program image address for the configured fan-art mode: 1 uses the program's own
     * image value, either as a full URL or as a file name appended to the base URL; 2 appends the
     * episode number; 3 appends the URL-encoded title; 4 appends the encoded EPG id, or the title
     * when there is none. Any other mode returns null.
     */
    private String getProgramImageURL() {

        String imageURL = null;

        try {

            if (mConfiguration.getFanArt() == 1) {

                String programImageUrl = mProgramInfo.getProgramImageUrl();

                // A null or empty image value leaves the result null in mode 1.
                if (programImageUrl != null && !programImageUrl.isEmpty()) {
                    //Do we have the full URL path or just the file name?
                    //Quick test to see if it starts with the prefix or not
                    if (programImageUrl.startsWith(Config.getInstance().getUrlPrefix())) {
                        // The value starts with the configured prefix, so it is already a full URL
                        // and is used unchanged.
                        imageURL = programImageUrl;
                    }
                    else {
                        //We only have the filename, need to create the full URL
                        imageURL = mConfiguration.getProgramImageURL() + programImageUrl;
                    }
                }
            } else if (mConfiguration.getFanArt() == 2) {
                imageURL = mConfiguration.getProgramImageURL() + mProgramInfo.getEpNo();
            } else if (mConfiguration.getFanArt() == 3) {
                // UTF-8 form encoding turns spaces into plus signs, e.g. "Late Show" becomes
                // "Late+Show".
                imageURL = mConfiguration.getProgramImageURL() + URLEncoder.encode(mProgramInfo.getTitle(), "UTF-8");
            } else if (mConfiguration.getFanArt() == 4) {
                String epgid = mProgramInfo.getEpgID();
                // A null id or "-1" means no EPG id, so the title is used as in mode 3.
                if ((epgid == null) || (epgid.equalsIgnoreCase("-1"))) {
                    //No EPG ID available, so use the program name
                    imageURL = mConfiguration.getProgramImageURL() + URLEncoder.encode(mProgramInfo.getTitle(), "UTF-8");
                } else {
                    imageURL = mConfiguration.getProgramImageURL() + URLEncoder.encode(epgid, "UTF-8");
                }
            }
        } catch (Exception ex) {
            // Each branch assigns only after its whole expression completes, so an exception
            // leaves the result null.
            ex.printStackTrace();
        }
        return imageURL;
    }

    @Override
    public void onAttach(Context context) {
        // onAttach and onDetach only pass through to the base class; no state here is tied to the
        // attached context.
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
