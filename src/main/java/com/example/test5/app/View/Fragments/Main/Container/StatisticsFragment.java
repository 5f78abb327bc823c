package com.example.test5.app.View.Fragments.Main.Container;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.test5.app.BuildConfig;
import com.example.test5.app.Controller.ModelController.ModelController;
import com.example.test5.app.R;

/**
 * Shows how many records of each document type are stored.
 */
public class StatisticsFragment extends AbstractFragment {

    // The document types and the views that show their counts, in the same order
    private final String[] docTypes = {productsString, functionsString, requirementsString, failureString, FAQString};
    /**
     * Index-aligned with docTypes: both arrays need the same length and order, or a count lands in
     * the wrong view or the loop runs out of bounds.
     */
    private final int[] countViewIds = {R.id.textViewCountProducts, R.id.textViewCountFunctions,
            R.id.textViewCountRequirements, R.id.textViewCountBugs, R.id.textViewCountFAQ};

    /**
     * Returns a new instance of this fragment for the given section number.
     * @return StatisticsFragment
     */
    public static StatisticsFragment newInstance(int sectionNumber) {
        StatisticsFragment fragment = new StatisticsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the fragment (e.g. upon screen orientation changes).
     */
    public StatisticsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (BuildConfig.DEBUG) { Log.i("An Instance of " + this.getClass().toString() , " was created"); }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_statistics, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Counts are read once per onActivityCreated; onResume does not refresh them.
        for (int i = 0; i < docTypes.length; i++) {
            TextView textViewCount = (TextView) getView().findViewById(countViewIds[i]);
            textViewCount.setText(String.valueOf(ModelController.getDocCountByDocType(getActivity(), docTypes[i])));
        }
        mListener.onFragmentInteraction(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        emitActualFragmentToMain();
    }

    @Override
    public void onResume() {
        super.onResume();
        emitActualFragmentToMain();
    }
}
