/*
 * Shows one page of a six-page introduction, chosen by an index passed in through newInstance.
 * Each page takes its title, text and image from parallel arrays; the last two pages also show a
 * switch that reads and writes a boolean in the default shared preferences, and only the last page
 * shows the done button. Pressing done notifies the host activity through
 * OnFragmentInteractionListener, which onAttach requires the activity to implement.
 */
package de.dorlaza.androlyzer.client.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.dorlaza.androlyzer.client.R;

public class FragmentHowTo extends Fragment {
    private static final String ARG_HOWTO_ID = "howto_id";

    /**
     * Host activity, set in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Page index; stays 0, the first page, when no arguments are set, and must lie in 0 to
     * HOWTO_COUNT - 1 because it indexes the arrays directly.
     */
    private int mHowtoId;

    private ImageView howToImgView;
    private TextView howToTxtView;
    private TextView howToTitleView;

    private TextView howToToggleLabel;
    private SwitchCompat howToToggleView;

    private Button howToDoneButton;

    private View.OnClickListener doneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // After onDetach the listener is null and a click does nothing.
            if (mListener != null) {
                mListener.onFinishHowTo();
            }
        }
    };

    /**
     * Images, titles and texts are parallel arrays indexed by page number; the boxed Integer type
     * lets an entry be null for a page without an image, which onCreateView then hides.
     */
    private static final Integer[] HOWTO_DRAWABLES = {
            R.drawable.how_to_greeter,
            R.drawable.how_to_disclaimer,
            R.drawable.how_to_basics,
            R.drawable.how_to_apps_or_sources,
            R.drawable.how_to_power,
            R.drawable.how_to_sync
    };

    private static final int[] HOWTO_TITLES = {
            R.string.howto_title_intro,
            R.string.howto_title_disclaimer,
            R.string.howto_title_basic,
            R.string.howto_title_sort,
            R.string.howto_title_power,
            R.string.howto_title_sync
    };

    private static final int[] HOWTO_TEXTS = {
            R.string.howto_text_intro,
            R.string.howto_text_disclaimer,
            R.string.howto_text_basic,
            R.string.howto_text_sort,
            R.string.howto_text_power,
            R.string.howto_text_sync
    };

    /**
     * Number of pages, 6 here; the pages at HOWTO_COUNT - 1 and HOWTO_COUNT - 2 get the switch
     * layouts below.
     */
    public static int HOWTO_COUNT = HOWTO_TEXTS.length;

    /**
     * Passes the page index through fragment arguments, which are kept when the system recreates
     * the fragment.
     */
    public static FragmentHowTo newInstance(int howToId) {
        FragmentHowTo fragment = new FragmentHowTo();
        Bundle args = new Bundle();
        args.putInt(ARG_HOWTO_ID, howToId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mHowtoId = getArguments().getInt(ARG_HOWTO_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_how_to, container, false);

        howToDoneButton = (Button) v.findViewById(R.id.howto_btn_done);

        howToImgView = (ImageView) v.findViewById(R.id.howto_imgview);
        howToTxtView  = (TextView) v.findViewById(R.id.howto_txtview);
        howToTitleView = (TextView) v.findViewById(R.id.howto_titleview);

        howToToggleView = (SwitchCompat) v.findViewById(R.id.howto_config_toggle);
        howToToggleLabel = (TextView) v.findViewById(R.id.howto_config_label);

        howToDoneButton.setOnClickListener(doneListener);

        // With six pages, index 5 is the sync page and index 4 the power page; indexes 0 to 3 hide
        // the done button and the switch.
        if (mHowtoId == HOWTO_COUNT - 1) {
            setHowToSyncPage();
        } else if (mHowtoId == HOWTO_COUNT - 2) {
            setHowToPowerPage();
        } else {
            howToDoneButton.setVisibility(View.INVISIBLE);
            howToToggleView.setVisibility(View.INVISIBLE);
            howToToggleLabel.setVisibility(View.INVISIBLE);

            Integer drawable = HOWTO_DRAWABLES[mHowtoId];
            // The image view may be absent from the inflated layout, so it is checked before use.
            if (howToImgView != null) {
                if (drawable != null) {
                    howToImgView.setImageResource(drawable);
                    howToImgView.setVisibility(View.VISIBLE);
                } else {
                    howToImgView.setVisibility(View.INVISIBLE);
                }
            }
        }

        // Title and text are set for every page, the switch pages included.
        howToTitleView.setText(HOWTO_TITLES[mHowtoId]);
        howToTxtView.setText(HOWTO_TEXTS[mHowtoId]);

        return v;
    }

    private void setHowToPowerPage() {
        // The power page is not the last one, so done stays hidden.
        howToDoneButton.setVisibility(View.INVISIBLE);

        howToToggleView.setVisibility(View.VISIBLE);
        howToToggleLabel.setVisibility(View.VISIBLE);
        howToToggleLabel.setText(R.string.how_to_power_switch_label);

        if (howToImgView != null) {
            howToImgView.setImageResource(R.drawable.how_to_power);
            howToImgView.setVisibility(View.VISIBLE);
        }

        // The switch is set before its listener is attached, so showing the stored value does not
        // write it back.
        howToToggleView.setChecked(getPreference("auto_scan_on_power_supply_option"));
        howToToggleView.setOnCheckedChangeListener(getToggleListener("auto_scan_on_power_supply_option"));
    }

    private void setHowToSyncPage() {
        // The sync page is the only one that shows the done button.
        howToDoneButton.setVisibility(View.VISIBLE);

        howToToggleView.setVisibility(View.VISIBLE);
        howToToggleLabel.setVisibility(View.VISIBLE);
        howToToggleLabel.setText(R.string.how_to_server_sync_switch_label);

        if (howToImgView != null) {
            howToImgView.setImageResource(R.drawable.how_to_sync);
            howToImgView.setVisibility(View.VISIBLE);
        }

        howToToggleView.setChecked(getPreference("communication_option"));
        howToToggleView.setOnCheckedChangeListener(getToggleListener("communication_option"));
    }

    /**
     * Each change of the switch is written at once under the given key.
     */
    private CompoundButton.OnCheckedChangeListener getToggleListener(final String optionName) {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setPreference(optionName, isChecked);
            }
        };
    }

    private boolean getPreference(String preferenceName) {
        // An unset key reads as true, so the switch starts on.
        return PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                .getBoolean(preferenceName, true);
    }

    private void setPreference(String preferenceName, boolean checked) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(preferenceName, checked);
        // commit writes synchronously before returning.
        editor.commit();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with a message naming the interface the host activity lacks.
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Callbacks to the host activity; this class calls onFinishHowTo from the done button.
     */
    public interface OnFragmentInteractionListener {
        public void onFinishHowTo();
        public void onNextHowToPage();
    }
}
