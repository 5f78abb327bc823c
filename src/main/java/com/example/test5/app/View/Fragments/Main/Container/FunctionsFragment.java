/*
 * Lets the user list, create, edit and soft-delete function records that belong to the product
 * currently selected in the shared data cache. onCreate derives the functions data URL from the
 * products URL and builds the radio button listener. onActivityCreated binds the views and button
 * handlers, and actualizeView then loads the list into tableLayoutFunctions. The inherited mode
 * field couples the buttons: New sets 0, Change sets 1, and Save reads it to choose between
 * sending a new document and updating the cached record. A save or a confirmed delete ends by
 * dropping the cached data for this URL and calling actualizeView, which reloads the list and
 * resets mode to 0.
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

/**
 * This fragment handle's all actions to the functions of the referenced product.
 */
public class FunctionsFragment extends AbstractFragment {

    // UI controller
    private TableLayout tableLayoutFunctions = null;
    /**
     * Holds the entry fields. It stays hidden until New or Change fills it, and actualizeView
     * hides it again.
     */
    private TableLayout tableLayoutDataContainer = null;
    /**
     * Names the product whose functions are listed; its text is formatted in onActivityCreated.
     */
    private TextView textViewFunctionChoice = null;
    /**
     * Heading of the entry area, switched between the new and change titles to match mode.
     */
    private TextView textViewFunction = null;
    private EditText editTextFunction = null;
    private EditText editTextModule = null;
    private EditText editTextDescription = null;
    private EditText editTextDeveloper = null;
    private Button buttonNew = null;
    private Button buttonChange = null;
    private Button buttonDelete = null;
    private Button buttonCancel = null;
    private Button buttonSave = null;
    // Internal data
    private String couchdbFKProducts = "";

    /**
     * Returns a new instance of this fragment for the given section number.
     * @return FunctionsFragment
     */
    public static FunctionsFragment newInstance(int sectionNumber) {

        // The section number travels in the arguments bundle, so the framework can hand it back
        // when it recreates the fragment.
        FunctionsFragment fragment = new FunctionsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the fragment (e.g. upon screen orientation changes).
     */
    public FunctionsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // notify administrators/developers about instance creation
        if (BuildConfig.DEBUG) { Log.i("An Instance of " + this.getClass().toString() , " was created"); }

        // couchdbFKProducts is the products data URL. It is the cache key for the selected product
        // and is passed in when the functions URL is derived.
        couchdbFKProducts = ModelController.getDataUrlForFragmentClass(ProductFragment.class, null);
        String couchdbURI = ModelController.getDataUrlForFragmentClass(FunctionsFragment.class, couchdbFKProducts);

        this.setURL(couchdbURI);

        // Must run before actualizeView, which hands radioButtonsOnClickListener to the list
        // loader.
        this.createRadioButtonsListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_functions, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.textViewFunctionChoice = (TextView) this.getView().findViewById(R.id.textViewFunctionChoice);
        // The title embeds the name of the product record that is selected under the products URL.
        this.textViewFunctionChoice.setText(String.format(this.getString(R.string.title_select_function),
                ModelController.getNameFromRecord(this.getActivity(), ModelController.getSelectedDataCache(couchdbFKProducts))
        ));

        this.tableLayoutFunctions = (TableLayout) this.getView().findViewById(R.id.tableLayoutFunctions);
        this.tableLayoutDataContainer = (TableLayout) this.getView().findViewById(R.id.tableLayoutDataContainer);
        // The form starts hidden; only the list is visible until New or Change is pressed.
        this.tableLayoutDataContainer.setVisibility(View.GONE);

        this.textViewFunction = (TextView) this.getView().findViewById(R.id.textViewFunction);
        this.editTextFunction = (EditText) this.getView().findViewById(R.id.editTextFunction);
        this.editTextModule = (EditText) this.getView().findViewById(R.id.editTextModule);
        this.editTextDescription = (EditText) this.getView().findViewById(R.id.editTextDescription);
        this.editTextDeveloper = (EditText) this.getView().findViewById(R.id.editTextDeveloper);

        this.buttonNew = (Button) this.getView().findViewById(R.id.buttonNew);
        this.buttonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cached selection under the products URL is null when no product is selected,
                // and then no form is opened.
                if (ModelController.getSelectedDataCache(couchdbFKProducts) == null) {
                    // A product must be inserted before functions can be created:
                    Toast.makeText(getActivity(), getString(R.string.please_insert_product_first), Toast.LENGTH_SHORT).show();
                } else {
                    // Mode 0 tells Save to create a new document. The fields are cleared so values
                    // from an earlier edit are not carried into it.
                    mode = 0;
                    textViewFunction.setText(getString(R.string.title_new_function));

                    editTextFunction.setText("");
                    editTextModule.setText("");
                    editTextDescription.setText("");
                    editTextDeveloper.setText("");

                    tableLayoutDataContainer.setVisibility(View.VISIBLE);
                }
            }
        });

        this.buttonChange = (Button) this.getView().findViewById(R.id.buttonChange);
        this.buttonChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject JSONobj;

                // Acts only when getUsedUUIDs returns a non-empty list for this URL; with none,
                // the click is ignored.
                if (ModelController.getUsedUUIDs(getURL()).size() > 0) {

                    if (ModelController.getSelectedDataCache(couchdbFKProducts) == null) {
                        // A product must be inserted before functions can be created:
                        Toast.makeText(getActivity(), getString(R.string.please_insert_product_first), Toast.LENGTH_SHORT).show();
                    } else {
                        mode = 1;
                        textViewFunction.setText(getString(R.string.title_change_function));

                        // Finds the record whose id is selected under the functions URL, within
                        // the cached data for that URL.
                        JSONobj = ModelController.getDataFromDataCache(getURL());
                        JSONobj = ModelController.getRecordById(JSONobj, ModelController.getSelectedDataCache(getURL()));
                        // getString throws if a key is missing. The exception is only printed, so
                        // fields set before it keep the new values and the rest keep whatever they
                        // held.
                        try {
                            editTextFunction.setText(JSONobj.getString("Name"));
                            editTextModule.setText(JSONobj.getString("Modul"));
                            editTextDescription.setText(JSONobj.getString("Beschreibung"));
                            editTextDeveloper.setText(JSONobj.getString("Entwickler"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        tableLayoutDataContainer.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        this.buttonCancel = (Button) this.getView().findViewById(R.id.buttonCancel);
        this.buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actualizeView();
            }
        });

        this.buttonDelete = (Button) this.getView().findViewById(R.id.buttonDelete);
        this.buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like Change, delete does nothing unless this URL has used ids.
                if (ModelController.getUsedUUIDs(getURL()).size() > 0) {
                    // hide the data container
                    tableLayoutDataContainer.setVisibility(View.GONE);
                    // alert the user about the impact of deleting a record
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle(getString(R.string.delete_record_question));
                    alert.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            JSONObject JSONobj;

                            // Mode 2 marks the delete; the actualizeView call below resets it to
                            // 0.
                            mode = 2;

                            JSONobj = ModelController.getDataFromDataCache(getURL());
                            JSONobj = ModelController.getRecordById(JSONobj, ModelController.getSelectedDataCache(getURL()));

                            try {
                                // The record is not removed here. A copy with intern_Geloescht set
                                // to 1 is sent under its selected id, so deletion is a flag on the
                                // document.
                                JSONobj.put("intern_Geloescht", 1);
                                ModelController.sendDataToServerAndWait(getActivity(), ModelController.getSelectedDataCache(getURL()), JSONobj.toString());
                                // Clears the cached data for this URL before the list is rebuilt.
                                ModelController.removeDataFromDataCache(getURL());
                                actualizeView();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    alert.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Dismissing the dialog still refreshes, which resets mode and keeps
                            // the form hidden.
                            actualizeView();
                        }
                    });
                    alert.show();
                }
            }
        });

        this.buttonSave = (Button) this.getView().findViewById(R.id.buttonSave);
        this.buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All four fields must be non-blank after trimming, so a field of only spaces
                // counts as empty.
                if (editTextFunction.getText().toString().trim().equals("") || editTextModule.getText().toString().trim().equals("") ||
                        editTextDescription.getText().toString().trim().equals("") || editTextDeveloper.getText().toString().trim().equals("")) {
                    Toast.makeText(getActivity(), getString(R.string.please_fill_mandatory_fields), Toast.LENGTH_SHORT).show();
                } else if (ModelController.getSelectedDataCache(couchdbFKProducts) == null) {
                        // A product must be inserted before functions can be created:
                        Toast.makeText(getActivity(), getString(R.string.please_insert_product_first), Toast.LENGTH_SHORT).show();
                } else {
                    // Mode 0 (New, or the default after actualizeView) builds a new document and
                    // mode 1 updates the selected record. Any other mode sends nothing but still
                    // clears the cache and refreshes.
                    if (mode == 0) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            // accumulate on a fresh object stores each key once, so here it acts
                            // like put.
                            jsonObject.accumulate("Name", editTextFunction.getText().toString().trim());
                            jsonObject.accumulate("Modul", editTextModule.getText().toString().trim());
                            jsonObject.accumulate("Beschreibung", editTextDescription.getText().toString().trim());
                            jsonObject.accumulate("Entwickler", editTextDeveloper.getText().toString().trim());
                            // Links the function to the selected product by its cached id, then
                            // stamps the document type, client, creator, modifier, time and a
                            // cleared deletion flag.
                            jsonObject.accumulate("intern_uuidProdukt", ModelController.getSelectedDataCache(couchdbFKProducts));
                            jsonObject.accumulate("intern_Dokumententyp", "Funktion");
                            jsonObject.accumulate("Kunde", ModelController.getClient());
                            jsonObject.accumulate("intern_Ersteller", Controller.getDeviceOwner());
                            jsonObject.accumulate("intern_ZuletztModifiziertVon", Controller.getDeviceOwner());
                            jsonObject.accumulate("intern_ZuletztModifiziertUm", ModelController.getActualTime());
                            jsonObject.accumulate("intern_Geloescht", 0);
                        } catch (JSONException e) {
                            // On JSONException, the object built so far is still sent below.
                            e.printStackTrace();
                        }
                        // A new document is sent with a null id, while updates and deletes pass
                        // the selected id.
                        ModelController.sendDataToServerAndWait(getActivity(), null, jsonObject.toString());
                    } else {
                        if (mode == 1) {
                            JSONObject JSONobj;

                            JSONobj = ModelController.getDataFromDataCache(getURL());
                            JSONobj = ModelController.getRecordById(JSONobj, ModelController.getSelectedDataCache(getURL()));
                            try {
                                // put overwrites the edited fields and the modifier stamps. Keys
                                // not set here, such as intern_Ersteller and intern_Geloescht,
                                // keep their cached values.
                                JSONobj.put("Name", editTextFunction.getText().toString().trim());
                                JSONobj.put("Modul", editTextModule.getText().toString().trim());
                                JSONobj.put("Beschreibung", editTextDescription.getText().toString().trim());
                                JSONobj.put("Entwickler", editTextDeveloper.getText().toString().trim());
                                JSONobj.put("intern_uuidProdukt", ModelController.getSelectedDataCache(couchdbFKProducts));
                                JSONobj.put("intern_ZuletztModifiziertVon", Controller.getDeviceOwner());
                                JSONobj.put("intern_ZuletztModifiziertUm", ModelController.getActualTime());
                                ModelController.sendDataToServerAndWait(getActivity(), ModelController.getSelectedDataCache(getURL()), JSONobj.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Runs for both modes, so the list is reloaded after any save.
                    ModelController.removeDataFromDataCache(getURL());
                    actualizeView();
                }
            }
        });

        // populate fragment view when all defaults are restored, views are created and this function is done
        actualizeView();

        // inform observers
        mListener.onFragmentInteraction(this);
    }

    /**
     * This method will refresh the table layout containers
     */
    private void actualizeView() {
        // Every refresh returns to mode 0 with the form hidden, so a stale Change or delete mode
        // never survives into the next action.
        this.mode = 0;

        this.textViewFunction.setText(getString(R.string.title_new_function));
        this.tableLayoutDataContainer.setVisibility(View.GONE);

        // Receives this fragment, the URL, the table to fill and the radio button list and
        // listener, so the rows it builds use the listener created in onCreate.
        ModelController.getFilteredDocsByDocType(
                this.getActivity(),
                this,
                this.getURL(),
                this.tableLayoutFunctions,
                this.radioButtonsArrayList,
                this.radioButtonsOnClickListener
        );

        // postInvalidate requests a redraw of the fragment's view and may be called from any
        // thread.
        this.getView().postInvalidate();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reports this fragment through emitActualFragmentToMain on start and again on resume, so
        // each return to the screen is announced.
        this.emitActualFragmentToMain();
    }

    @Override
    public void onResume() {
        super.onResume();

        this.emitActualFragmentToMain();
    }
}
