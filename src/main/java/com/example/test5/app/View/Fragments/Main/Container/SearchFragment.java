/*
 * Search screen: the user picks a document type in a spinner and types a search text. A click on
 * the button builds the data URL for that type and text, drops any cached answer for it, and has
 * ModelController load the matching records into the table, with a radio button for each row. The
 * spinner titles and docTypes must keep the same order, because the selected position indexes
 * docTypes. Every start and resume reports this fragment to the main activity again.
 */
package com.example.test5.app.View.Fragments.Main.Container;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.Toast;

import com.example.test5.app.BuildConfig;
import com.example.test5.app.Controller.ModelController.ModelController;
import com.example.test5.app.R;

/**
 * Finds the records of one document type whose names begin with the given text.
 */
public class SearchFragment extends AbstractFragment {

    // The document types offered, in the order of their titles in the spinner
    private final String[] docTypes = {productsString, functionsString, requirementsString, failureString, FAQString};

    /**
     * These views are looked up in onActivityCreated and stay null until then, so the click
     * handler only works after that method.
     */
    private Spinner spinnerDocType = null;
    private EditText editTextSearch = null;
    private Button buttonSearch = null;
    private TableLayout tableLayoutSearch = null;

    /**
     * Returns a new instance of this fragment for the given section number.
     * @return SearchFragment
     */
    public static SearchFragment newInstance(int sectionNumber) {
        // The section number goes into the arguments bundle, so it survives when the framework
        // recreates the fragment through the empty constructor.
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the fragment (e.g. upon screen orientation changes).
     */
    public SearchFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (BuildConfig.DEBUG) { Log.i("An Instance of " + this.getClass().toString() , " was created"); }
        // The radio button listener is created before any view exists, because the click handler
        // passes it on, together with radioButtonsArrayList, when the result rows are built.
        createRadioButtonsListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        spinnerDocType = (Spinner) getView().findViewById(R.id.spinnerDocType);
        // The five titles follow the order of docTypes. Picking position 2, for example, searches
        // requirementsString.
        spinnerDocType.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
                new String[]{getString(R.string.section_products), getString(R.string.section_functions),
                        getString(R.string.section_requirements), getString(R.string.section_bugs),
                        getString(R.string.section_faq)}));
        editTextSearch = (EditText) getView().findViewById(R.id.editTextSearch);
        tableLayoutSearch = (TableLayout) getView().findViewById(R.id.tableLayoutSearch);

        buttonSearch = (Button) getView().findViewById(R.id.buttonSearch);
        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed, so input of only spaces counts as empty and shows the toast
                // instead of a search.
                String searchText = editTextSearch.getText().toString().trim();
                if (searchText.equals("")) {
                    Toast.makeText(getActivity(), getString(R.string.please_fill_mandatory_fields), Toast.LENGTH_SHORT).show();
                } else {
                    // The URL is stored with setURL first, because the next two calls read it back
                    // through getURL.
                    setURL(ModelController.getDataUrlForFragmentClass(SearchFragment.class,
                            docTypes[spinnerDocType.getSelectedItemPosition()], searchText));
                    // Every search asks the server again instead of showing an earlier result
                    ModelController.removeDataFromDataCache(getURL());
                    // The table, the radio button list and their listener are handed over, so the
                    // loaded result is drawn into this screen's table.
                    ModelController.getFilteredDocsByDocType(getActivity(), SearchFragment.this, getURL(),
                            tableLayoutSearch, radioButtonsArrayList, radioButtonsOnClickListener);
                }
            }
        });

        // The fragment is reported only after its views and the click handler are in place.
        mListener.onFragmentInteraction(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The fragment is reported on start and again on resume, so the main activity learns which
        // fragment is shown also when returning to it.
        emitActualFragmentToMain();
    }

    @Override
    public void onResume() {
        super.onResume();
        emitActualFragmentToMain();
    }
}
