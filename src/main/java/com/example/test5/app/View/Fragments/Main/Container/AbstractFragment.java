/*
 * Base class for the main container fragments. It keeps the data URL that keys record lists,
 * selection and cache in ModelController, and saves that URL across recreation through the
 * instance-state Bundle. It also builds one shared radio-button click listener that marks a record
 * as selected. The host activity must implement OnFragmentInteractionListener, which onAttach
 * checks, and must be a MainActivity for emitActualFragmentToMain to work. Subclasses set the URL
 * and call createRadioButtonsListener in onCreate, then pass the listener and
 * radioButtonsArrayList to the code that builds their lists.
 */
package com.example.test5.app.View.Fragments.Main.Container;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.example.test5.app.Controller.ModelController.ModelController;
import com.example.test5.app.IConstants;
import com.example.test5.app.R;
import com.example.test5.app.View.Activities.MainActivity;

import java.util.ArrayList;

/**
 * Abstract class for inheritage to other Fragments
 */
public abstract class AbstractFragment extends Fragment implements IConstants {
    /**
     * The fragment argument representing the section number for a fragment.
     */
    protected static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Holds the host activity, cast in onAttach and cleared in onDetach, so it is null outside the
     * attached period. Subclasses call it at the end of onActivityCreated.
     */
    protected OnFragmentInteractionListener mListener;

    /**
     * Key for this fragment's records, selection and cached data in ModelController. It stays
     * empty until a subclass calls setURL or a saved value is restored.
     */
    protected String URL = "";

    /**
     * The position of a button in this list is used as the index into
     * ModelController.getUsedUUIDs(URL), so the buttons must follow that list's order.
     */
    protected ArrayList<RadioButton> radioButtonsArrayList = new ArrayList<RadioButton>();

    /**
     * Edit state for subclasses. BugFragment uses 0 for a new record, 1 for a change and 2 for a
     * delete.
     */
    protected int mode = 0;

    protected View.OnClickListener radioButtonsOnClickListener;

    protected void setURL(String uRL) {
        this.URL = uRL;
    }

    protected String getURL() {
        return this.URL;
    }

    /**
     * Must run before radioButtonsOnClickListener is handed out, because the field is null until
     * then.
     */
    protected void createRadioButtonsListener() {
        radioButtonsOnClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                int x = v.getId();
                // t counts list positions. For example, if the third button is clicked, t is 2
                // when its id matches, so the UUID at index 2 becomes the selected record and 2
                // the selected index.
                int t = 0;
                // uncheck all other radio buttons and remember the selected record
                for (RadioButton bx : radioButtonsArrayList) {
                    int y = bx.getId();
                    if (x != y)
                        bx.setChecked(false);
                    else {
                        // The selection is stored only when getUsedUUIDs returns entries for a
                        // non-empty URL.
                        if (ModelController.getUsedUUIDs(getURL()).size() > 0 && getURL() != null && !getURL().equals("")) {
                            ModelController.setSelectedDataCache(getURL(), ModelController.getUsedUUIDs(getURL()).get(t));
                            ModelController.setSelectedIndexDataCache(getURL(), t);
                        }
                    }
                    t++;
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the URL written by onSaveInstanceState. On a first start the field keeps its
        // empty default, and BugFragment replaces it right after super.onCreate anyway.
        if (savedInstanceState != null) {
            if (savedInstanceState.getSerializable("url") != null)
                URL = (String) savedInstanceState.getSerializable("url");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment_abstract, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time with the activity named in the message if the host does not
        // implement the interface.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


    /**
     * Informs MainActivity the actual fragment
     */
    protected void emitActualFragmentToMain() {
        // Does nothing while detached. Otherwise the host must be a MainActivity and the arguments
        // must hold ARG_SECTION_NUMBER, as the subclasses' newInstance methods set it.
        if (this.getActivity() != null) {
            ((MainActivity) this.getActivity()).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
            ((MainActivity) this.getActivity()).restoreActionBar();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        /**
         * notifies the listener about the given fragment after rendering
         *
         * @param abstractFragment the current shown abstract fragment
         */
        public void onFragmentInteraction(AbstractFragment abstractFragment);
    }

    /**
     * saves the url if possible
     *
     * @param outState data to save
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Blank URLs are not written, so a restore leaves the empty default in place.
        if (URL != null && !URL.trim().equals(""))
            outState.putSerializable("url", URL);
    }
}
