/*
 * Lists the requirement records that belong to the currently selected function and lets the user
 * create, edit or mark them as deleted. onCreate builds a URL chain from products to functions to
 * requirements, keeping the functions URL so the selected function can be read at any time, and
 * all handlers check that a function is selected before writing. The inherited mode field is
 * shared by the handlers: New and actualizeView set 0, Change sets 1, and Save uses it to choose
 * between sending a new document and sending back the edited cached one. Every action ends in
 * actualizeView, which resets the form and rebuilds the table through ModelController.
 */
package com.example.test5.app.View.Fragments.Main.Container;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.test5.app.BuildConfig;
import com.example.test5.app.Controller.Controller;
import com.example.test5.app.Controller.ModelController.ModelController;
import com.example.test5.app.R;

import org.json.JSONException;
import org.json.JSONObject;

public class RequirementFragment extends AbstractFragment {
    /**
     * Table that getFilteredDocsByDocType fills with one row per requirement.
     */
    private TableLayout tableLayoutRequirements = null;
    /**
     * Edit form, visible only between a New or Change click and the next Save, Cancel or delete.
     */
    private TableLayout tableLayoutDataContainer = null;
    /**
     * Heading above the table that names the function the requirements belong to.
     */
    private TextView textViewRequirementChoice = null;
    private TextView textViewRequirement = null;
    /**
     * Mapped to the "Name", "Priorität", "Beschreibung" and "Status" keys, and all four must be
     * non-blank for Save to send anything.
     */
    private EditText editTextRequirement = null;
    private EditText editTextPriority = null;
    private EditText editTextDescription = null;
    private EditText editTextStatus = null;

    private Button buttonNew = null;
    private Button buttonChange = null;
    private Button buttonDelete = null;

    private Button buttonCancel = null;
    private Button buttonSave = null;

    /**
     * Data URL of the function level, kept so getSelectedDataCache(couchDBFKFunctions) can return
     * the selected function's value, which is null when none is selected.
     */
    private String couchDBFKFunctions = "";

    /**
     * Returns a new instance of this fragment.
     */
    public static RequirementFragment newInstance(int sectionNumber) {
        // The section number travels in the arguments bundle under ARG_SECTION_NUMBER.
        RequirementFragment fragment = new RequirementFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) { // Does not have direct access to visual parts
        super.onCreate(savedInstanceState);
        if (BuildConfig.DEBUG) Log.i("An Instance of " + getClass().toString(), " was created");

        // Set URL for fragment class
        String couchdbFKProducts = ModelController.getDataUrlForFragmentClass(ProductFragment.class, null);
        // Each getDataUrlForFragmentClass call takes the previous level's URL as its parent:
        // products with null, functions under products, and requirements under functions, and the
        // result becomes getURL() for all requirement reads and writes.
        couchDBFKFunctions = ModelController.getDataUrlForFragmentClass(FunctionsFragment.class, couchdbFKProducts);
        String couchdbURI = ModelController.getDataUrlForFragmentClass(RequirementFragment.class, couchDBFKFunctions);
        setURL(couchdbURI);

        // Create listener for radio buttons of objects
        createRadioButtonsListener();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_requirement, container, false);
    }

    public void onActivityCreated(Bundle savedInstanceState) { // Has direct access to visual parts
        super.onActivityCreated(savedInstanceState);

        textViewRequirementChoice = (TextView) getView().findViewById(R.id.textViewRequirementChoice);
        // The title resource is a format string whose argument is the name that getNameFromRecord
        // finds for the selected function.
        textViewRequirementChoice.setText(String.format(Controller.getContext().getString(R.string.title_select_requirement), ModelController.getNameFromRecord(getActivity(), ModelController.getSelectedDataCache(couchDBFKFunctions)))); // Include function's name

        tableLayoutRequirements = (TableLayout) getView().findViewById(R.id.tableLayoutRequirements);
        tableLayoutDataContainer = (TableLayout) getView().findViewById(R.id.tableLayoutDataContainer);
        // The form starts hidden so only the table is visible at first.
        tableLayoutDataContainer.setVisibility(View.GONE);

        textViewRequirement = (TextView) getView().findViewById(R.id.textViewRequirement);
        editTextRequirement = (EditText) getView().findViewById(R.id.editTextRequirement);
        editTextPriority = (EditText) getView().findViewById(R.id.editTextPriority);
        editTextDescription = (EditText) getView().findViewById(R.id.editTextDescription);
        editTextStatus = (EditText) getView().findViewById(R.id.editTextStatus);

        buttonNew = (Button) getView().findViewById(R.id.buttonNew);
        buttonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a selected function there is no parent to attach a new requirement to,
                // so New only shows a toast and leaves mode and the form untouched.
                if (ModelController.getSelectedDataCache(couchDBFKFunctions) == null) {
                    Toast.makeText(getActivity(), getString(R.string.please_insert_function_first), Toast.LENGTH_SHORT).show();
                } else {
                    // Mode 0 with emptied fields tells Save to build a brand-new document.
                    mode = 0;

                    textViewRequirement.setText(getString(R.string.title_new_requirement));

                    editTextRequirement.setText("");
                    editTextPriority.setText("");
                    editTextDescription.setText("");
                    editTextStatus.setText("");

                    tableLayoutDataContainer.setVisibility(View.VISIBLE);
                }
            }
        });

        buttonChange = (Button) getView().findViewById(R.id.buttonChange);
        buttonChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Two guards: nothing happens when getUsedUUIDs reports no entries for this URL,
                // and a toast appears when no function is selected; only then is the cached record
                // for the selected id loaded into the form.
                if (ModelController.getUsedUUIDs(getURL()).size() > 0) {
                    if (ModelController.getSelectedDataCache(couchDBFKFunctions) == null) {
                        Toast.makeText(getActivity(), getString(R.string.please_insert_function_first), Toast.LENGTH_SHORT).show();
                    } else {
                        mode = 1;

                        textViewRequirement.setText(getString(R.string.title_change_requirement));

                        JSONObject JSONobj = ModelController.getDataFromDataCache(getURL());
                        JSONobj = ModelController.getRecordById(JSONobj, ModelController.getSelectedDataCache(getURL()));

                        try {
                            editTextRequirement.setText(JSONobj.getString("Name"));
                            editTextPriority.setText(JSONobj.getString("Priorität"));
                            editTextDescription.setText(JSONobj.getString("Beschreibung"));
                            editTextStatus.setText(JSONobj.getString("Status"));
                        } catch (JSONException e) {
                            // A record missing one of the four keys ends here, leaving the fields
                            // filled only up to the failing key while the form is still shown.
                            e.printStackTrace();
                        }

                        tableLayoutDataContainer.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        buttonCancel = (Button) getView().findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel sends nothing and discards the typed input through actualizeView.
                actualizeView();
            }
        });

        buttonDelete = (Button) getView().findViewById(R.id.buttonDelete);
        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ModelController.getUsedUUIDs(getURL()).size() > 0) {
                    // The form is hidden before the confirmation dialog is shown.
                    tableLayoutDataContainer.setVisibility(View.GONE);

                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle(getString(R.string.delete_record_question));

                    alert.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // This value does not last, because actualizeView below sets mode back
                            // to 0.
                            mode = 2;

                            JSONObject JSONobj = ModelController.getDataFromDataCache(getURL());
                            JSONobj = ModelController.getRecordById(JSONobj, ModelController.getSelectedDataCache(getURL()));

                            try {
                                // Deleting sets "intern_Geloescht" to 1 and sends the whole record
                                // back under the selected id instead of removing it, while new
                                // records start with 0.
                                JSONobj.put("intern_Geloescht", 1);

                                ModelController.sendDataToServerAndWait(getActivity(), ModelController.getSelectedDataCache(getURL()), JSONobj.toString());

                                // The cached data for this URL is removed after the write and
                                // before actualizeView rebuilds the table.
                                ModelController.removeDataFromDataCache(getURL());

                                actualizeView();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    alert.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Declining the deletion refreshes the view the same way Cancel does.
                            actualizeView();
                        }
                    });

                    alert.show();
                }
            }
        });

        buttonSave = (Button) getView().findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All four fields are checked after trimming, so for example a status of "   "
                // counts as empty and shows the mandatory-fields toast with nothing sent.
                if (editTextRequirement.getText().toString().trim().equals("") == false && editTextPriority.getText().toString().trim().equals("") == false && editTextDescription.getText().toString().trim().equals("") == false && editTextStatus.getText().toString().trim().equals("") == false) {
                    // Checked again at save time because the selected function can change between
                    // opening the form and pressing Save; in that case a toast is shown and the
                    // form stays open.
                    if (ModelController.getSelectedDataCache(couchDBFKFunctions) == null) {
                        Toast.makeText(getActivity(), getString(R.string.please_insert_function_first), Toast.LENGTH_SHORT).show();
                    } else {
                        if (mode == 0) { // New mode
                            JSONObject jsonObject = new JSONObject();

                            try {
                                // accumulate on a new object behaves like put here because each
                                // key is added exactly once.
                                jsonObject.accumulate("Name", editTextRequirement.getText().toString().trim());
                                jsonObject.accumulate("Priorität", editTextPriority.getText().toString().trim());
                                jsonObject.accumulate("Beschreibung", editTextDescription.getText().toString().trim());
                                jsonObject.accumulate("Status", editTextStatus.getText().toString().trim());

                                // Links the requirement to its parent by storing the selected
                                // function's value in "intern_uuidFunktion", the same value the
                                // New and Save guards test for null.
                                jsonObject.accumulate("intern_uuidFunktion", ModelController.getSelectedDataCache(couchDBFKFunctions));
                                jsonObject.accumulate("intern_Dokumententyp", "Anforderung");

                                // The client, device owner and current time are stamped alongside
                                // the user's input, and the creator and last modifier are both the
                                // device owner.
                                jsonObject.accumulate("Kunde", ModelController.getClient());

                                jsonObject.accumulate("intern_Ersteller", Controller.getDeviceOwner());
                                jsonObject.accumulate("intern_ZuletztModifiziertVon", Controller.getDeviceOwner());
                                jsonObject.accumulate("intern_ZuletztModifiziertUm", ModelController.getActualTime());
                                jsonObject.accumulate("intern_Geloescht", 0);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Passing null as the second argument marks a new document, whereas
                            // the Change branch passes the selected requirement's id.
                            ModelController.sendDataToServerAndWait(getActivity(), null, jsonObject.toString());

                        } else if (mode == 1) { // Change mode
                            // The cached record is edited in place, so untouched keys such as
                            // "intern_Ersteller" and the deleted flag are sent back as they were.
                            JSONObject JSONobj = ModelController.getDataFromDataCache(getURL());
                            JSONobj = ModelController.getRecordById(JSONobj, ModelController.getSelectedDataCache(getURL()));

                            try {
                                JSONobj.put("Name", editTextRequirement.getText().toString().trim());
                                JSONobj.put("Priorität", editTextPriority.getText().toString().trim());
                                JSONobj.put("Beschreibung", editTextDescription.getText().toString().trim());
                                JSONobj.put("Status", editTextStatus.getText().toString().trim());

                                // An update also rewrites the parent link to whichever function is
                                // selected at save time, so the requirement can move to another
                                // function.
                                JSONobj.put("intern_uuidFunktion", ModelController.getSelectedDataCache(couchDBFKFunctions));

                                JSONobj.put("intern_ZuletztModifiziertVon", Controller.getDeviceOwner());
                                JSONobj.put("intern_ZuletztModifiziertUm", ModelController.getActualTime());

                                ModelController.sendDataToServerAndWait(getActivity(), ModelController.getSelectedDataCache(getURL()), JSONobj.toString());

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Reached after either branch, so the table is rebuilt after both
                        // creations and updates; the guard failure above skips this step.
                        ModelController.removeDataFromDataCache(getURL());

                        actualizeView();
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.please_fill_mandatory_fields), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Fills the table once at start-up and only then notifies the activity through mListener.
        actualizeView();

        mListener.onFragmentInteraction(this); // Calls the method in the activity
    }

    private void actualizeView(){
        // Central reset used after every action: mode 0, the new-requirement title, a hidden form,
        // and a table refilled from getURL() with the shared radio button list and listener.
        mode = 0;

        textViewRequirement.setText(getString(R.string.title_new_requirement));

        tableLayoutDataContainer.setVisibility(View.GONE);

        ModelController.getFilteredDocsByDocType(getActivity(), this, getURL(), tableLayoutRequirements, radioButtonsArrayList, radioButtonsOnClickListener);
        // postInvalidate requests a redraw of the fragment view after the table contents change.
        getView().postInvalidate();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both onStart and onResume report this fragment to the activity, so it is announced again
        // each time it comes back to the foreground.
        emitActualFragmentToMain();
    }

    @Override
    public void onResume() {
        super.onResume();
        emitActualFragmentToMain();
    }
}
