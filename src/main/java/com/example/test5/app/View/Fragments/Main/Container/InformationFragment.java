/*
 * Shows the application log kept by Controller, filtered by a level chosen in a spinner, with
 * buttons to reload it and to jump to its top or bottom. onActivityCreated replaces the
 * placeholder level labels with localized strings, binds the views and installs the listeners.
 * Both the spinner and the reload button pass the spinner's current position to getFilteredLog and
 * put the result into textViewLogFile. Only the index is passed, so the spinner labels must stay
 * in the same order as the cases in getFilteredLog.
 */
package com.example.test5.app.View.Fragments.Main.Container;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.test5.app.BuildConfig;
import com.example.test5.app.Controller.Controller;
import com.example.test5.app.R;

import java.util.ArrayList;

/**
 * This fragment handle's and refresh's the logfile information for the user.
 */
public class InformationFragment extends AbstractFragment {

    // UI controller
    private ScrollView scrollView = null;
    private Spinner spinnerLogLevel = null;
    private Button buttonActualize = null;
    private Button buttonGoToBottom = null;
    private Button buttonGoToTop = null;
    private TextView textViewLogFile = null;
    // Internal data
    private String logLevels[] = {"11", "22", "33", "44", "55", "66"};

    /**
     * Returns a new instance of this fragment for the given section number.
     * @return InformationFragment
     */
    public static InformationFragment newInstance(int sectionNumber) {
        InformationFragment fragment = new InformationFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the fragment (e.g. upon screen orientation changes).
     */
    public InformationFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // notify administrators/developers about instance creation
        if (BuildConfig.DEBUG) { Log.i("An Instance of " + this.getClass().toString() , " was created"); }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_information, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The label order must match the cases in getFilteredLog. Position 0 (filter_off) shows
        // everything, and positions 1 to 5 select entries starting with E/, W/, I/, D/ and V/.
        this.logLevels = new String[] {
            this.getResources().getString(R.string.filter_off),
            this.getResources().getString(R.string.filter_error),
            this.getResources().getString(R.string.filter_warning),
            this.getResources().getString(R.string.filter_information),
            this.getResources().getString(R.string.filter_debug),
            this.getResources().getString(R.string.filter_verbose)
        };
        // Views are looked up through the activity rather than getView(), so these ids are
        // resolved in the activity's whole view hierarchy.
        this.buttonActualize = (Button) this.getActivity().findViewById(R.id.buttonActualize);
        this.buttonActualize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rebuilds the text from the current log each time, so entries added since the
                // last filter appear.
                textViewLogFile.setText(getFilteredLog(spinnerLogLevel.getSelectedItemPosition()));
            }
        });
        this.buttonGoToBottom = (Button) this.getActivity().findViewById(R.id.buttonGoToBottom);
        this.buttonGoToBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scrolls so that the bottom edge of the log text is reached.
                scrollView.scrollTo(0, textViewLogFile.getBottom());
            }
        });
        this.spinnerLogLevel = (Spinner) this.getActivity().findViewById(R.id.spinnerLogLevel);
        this.spinnerLogLevel.setAdapter(
                new ArrayAdapter(
                        this.getActivity(),
                        android.R.layout.simple_list_item_1,
                        this.logLevels
                )
        );
        // Starts on index 1, the filter_error label, so error entries are shown first.
        this.spinnerLogLevel.setSelection(1);
        this.spinnerLogLevel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Relies on textViewLogFile, which is assigned a few lines below, being set by the
                // time the spinner reports a selection.
                textViewLogFile.setText(
                        getFilteredLog(spinnerLogLevel.getSelectedItemPosition())
                );
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        this.scrollView = (ScrollView) this.getActivity().findViewById(R.id.scrollView);
        this.textViewLogFile = (TextView) this.getActivity().findViewById(R.id.textViewLogFile);
        this.buttonGoToTop = (Button) this.getActivity().findViewById(R.id.buttonGoToTop);
        this.buttonGoToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollView.scrollTo(0, 0);
            }
        });

        // inform observers
        this.mListener.onFragmentInteraction(this);
    }

    /**
     * Returns the application log entries as String filtered by the corresponding loglevels
     * @return String complete Logfile filtered by the corresponding loglevels.
     */
    private String getFilteredLog(int itemPosition) {
        // Entries are appended in list order with no separator, so any line breaks must already be
        // part of the entries. For example, entries "E/a" and "W/b" give "E/aW/b" at position 0
        // and "E/a" at position 1. A position outside 0 to 5 yields an empty string.
        ArrayList fullLog = Controller.getApplicationLogArrayList();
        String outputLog = "";

        for (Object logEntry : fullLog) {
            switch (itemPosition) {
                case 0:
                    outputLog += logEntry;
                    break;
                case 1: // Error / Fehler
                    // Matches the level prefix only at the very start of an entry, so "E/"
                    // elsewhere in a line does not count.
                    if (((String) logEntry).startsWith("E/")) {
                        outputLog += logEntry;
                    }
                    break;
                case 2: // Warning / Warnung
                    if (((String) logEntry).startsWith("W/")) {
                        outputLog += logEntry;
                    }
                    break;
                case 3: // Info / Information
                    if (((String) logEntry).startsWith("I/")) {
                        outputLog += logEntry;
                    }
                    break;
                case 4: // Debug
                    if (((String) logEntry).startsWith("D/")) {
                        outputLog += logEntry;
                    }
                    break;
                case 5: // Verbose / Ausführlich
                    if (((String) logEntry).startsWith("V/")) {
                        outputLog += logEntry;
                    }
                    break;
                default:
                    break;
            }
        }

        return outputLog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Announces this fragment to the main activity on both start and resume.
        this.emitActualFragmentToMain();
    }

    @Override
    public void onResume() {
        super.onResume();

        this.emitActualFragmentToMain();
    }
}
