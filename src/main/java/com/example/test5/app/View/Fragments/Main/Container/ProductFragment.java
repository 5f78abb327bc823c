/*
 * Lists the product records stored under this fragment's data URL as a selectable table and lets
 * the user create, edit or mark them as deleted. onCreate resolves the URL and the radio-button
 * listener, onActivityCreated binds the widgets and click handlers, and each finished or cancelled
 * action ends in actualizeView, which resets the form and rebuilds the table through
 * ModelController. The inherited mode field is the state shared by the handlers: New and
 * actualizeView set 0, Change sets 1, and Save reads it to decide between sending a fresh document
 * and sending back the edited cached one.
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

public class ProductFragment extends AbstractFragment {
    /**
     * Table that getFilteredDocsByDocType fills with one row per product.
     */
    private TableLayout tableLayoutProducts = null;
    /**
     * Edit form, kept hidden except between a New or Change click and the following Save, Cancel
     * or delete.
     */
    private TableLayout tableLayoutDataContainer = null;
    private TextView textViewProduct = null;
    /**
     * Mapped to the "Name" and "Version" keys of the product document, and both must be non-blank
     * for Save to send anything.
     */
    private EditText editTextProduct = null;
    private EditText editTextVersionNumber = null;

    private Button buttonNew = null;
    private Button buttonChange = null;
    private Button buttonDelete = null;

    private Button buttonCancel = null;
    private Button buttonSave = null;

    /**
     * Returns a new instance of this fragment.
     */
    public static ProductFragment newInstance(int sectionNumber) {
        // The section number is stored in the arguments bundle under ARG_SECTION_NUMBER rather
        // than in a field.
        ProductFragment fragment = new ProductFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) { // Does not have direct access to visual parts
        super.onCreate(savedInstanceState);
        if (BuildConfig.DEBUG) Log.i("An Instance of " + getClass().toString(), " was created");

        // Set URL for fragment class
        String couchdbURI = ModelController.getDataUrlForFragmentClass(ProductFragment.class, null);
        // getURL() returns this value for every cache lookup and write below; passing null as the
        // parent makes products the root of the URL chain that RequirementFragment extends.
        setURL(couchdbURI);

        // Create listener for radio buttons of objects
        createRadioButtonsListener();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_product, container, false);
    }

    public void onActivityCreated(Bundle savedInstanceState) { // Has direct access to visual parts
        super.onActivityCreated(savedInstanceState);

        // The widgets exist only after onCreateView has returned the inflated layout, which is why
        // they are looked up here and not in onCreate.
        tableLayoutProducts = (TableLayout) getView().findViewById(R.id.tableLayoutProducts);
        tableLayoutDataContainer = (TableLayout) getView().findViewById(R.id.tableLayoutDataContainer);
        // The form starts hidden, so the user sees only the table until New or Change is pressed.
        tableLayoutDataContainer.setVisibility(View.GONE);

        editTextProduct = (EditText) getView().findViewById(R.id.editTextProduct);
        editTextVersionNumber = (EditText) getView().findViewById(R.id.editTextVersionNumber);

        textViewProduct = (TextView) getView().findViewById(R.id.textViewProduct);

        buttonNew = (Button) getView().findViewById(R.id.buttonNew);
        buttonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode 0 with emptied fields tells Save to build a brand-new document.
                mode = 0;

                textViewProduct.setText(getString(R.string.title_new_product));

                editTextProduct.setText("");
                editTextVersionNumber.setText("");

                tableLayoutDataContainer.setVisibility(View.VISIBLE);
            }
        });

        buttonChange = (Button) getView().findViewById(R.id.buttonChange);
        buttonChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Change does nothing unless getUsedUUIDs reports at least one entry for this URL;
                // otherwise it loads the cached record whose id matches getSelectedDataCache and
                // copies its Name and Version into the form.
                if (ModelController.getUsedUUIDs(getURL()).size() > 0) {
                    mode = 1;

                    textViewProduct.setText(getString(R.string.title_change_product));

                    JSONObject JSONobj = ModelController.getDataFromDataCache(getURL());
                    JSONobj = ModelController.getRecordById(JSONobj, ModelController.getSelectedDataCache(getURL()));

                    try {
                        editTextProduct.setText(JSONobj.getString("Name"));
                        editTextVersionNumber.setText(JSONobj.getString("Version"));
                    } catch (JSONException e) {
                        // A record missing "Name" or "Version" lands here, leaving the fields
                        // filled only up to the failing key while the form is still shown.
                        e.printStackTrace();
                    }

                    tableLayoutDataContainer.setVisibility(View.VISIBLE);
                }
            }
        });

        buttonCancel = (Button) getView().findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel sends nothing; actualizeView hides the form and discards whatever was
                // typed.
                actualizeView();
            }
        });

        buttonDelete = (Button) getView().findViewById(R.id.buttonDelete);
        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ModelController.getUsedUUIDs(getURL()).size() > 0) {
                    // The form is hidden before the confirmation dialog so a half-edited record is
                    // not left on screen behind it.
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
                                // Deleting is a flag on the record: it is sent back with
                                // "intern_Geloescht" set to 1 under the selected id instead of
                                // being removed, while new records start with 0.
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
                // Both fields are compared after trimming, so a version of "  " counts as empty
                // and produces the toast with nothing sent and the form left open.
                if (editTextProduct.getText().toString().trim().equals("") == false && editTextVersionNumber.getText().toString().trim().equals("") == false) {
                    if (mode == 0) { // New mode
                        // accumulate on a new object behaves like put here, since each key is
                        // added exactly once.
                        JSONObject jsonObject = new JSONObject();

                        try {
                            jsonObject.accumulate("Name", editTextProduct.getText().toString().trim());
                            jsonObject.accumulate("Version", editTextVersionNumber.getText().toString().trim());
                            jsonObject.accumulate("intern_Dokumententyp", "Produkt");
                            // The client, device owner and current time are stamped alongside the
                            // user's input, and the creator and last modifier are both the device
                            // owner.
                            jsonObject.accumulate("Kunde", ModelController.getClient());

                            jsonObject.accumulate("intern_Ersteller", Controller.getDeviceOwner());
                            jsonObject.accumulate("intern_ZuletztModifiziertVon", Controller.getDeviceOwner());
                            jsonObject.accumulate("intern_ZuletztModifiziertUm", ModelController.getActualTime());
                            jsonObject.accumulate("intern_Geloescht", 0);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Passing null as the second argument marks a new document, whereas the
                        // Change branch passes the selected record's id.
                        ModelController.sendDataToServerAndWait(getActivity(), null, jsonObject.toString());

                    } else if (mode == 1) { // Change mode
                        // The cached record is edited in place, so keys not touched here, such as
                        // "intern_Ersteller" and the deleted flag, are sent back unchanged.
                        JSONObject JSONobj = ModelController.getDataFromDataCache(getURL());
                        JSONobj = ModelController.getRecordById(JSONobj, ModelController.getSelectedDataCache(getURL()));

                        try {
                            JSONobj.put("Name", editTextProduct.getText().toString().trim());
                            JSONobj.put("Version", editTextVersionNumber.getText().toString().trim());

                            JSONobj.put("intern_ZuletztModifiziertVon", Controller.getDeviceOwner());
                            JSONobj.put("intern_ZuletztModifiziertUm", ModelController.getActualTime());

                            ModelController.sendDataToServerAndWait(getActivity(), ModelController.getSelectedDataCache(getURL()), JSONobj.toString());

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Runs after either branch, so the table is rebuilt after both a creation and
                    // an update.
                    ModelController.removeDataFromDataCache(getURL());

                    actualizeView();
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
        // Central reset used after every action: mode 0, the new-product title, a hidden form, and
        // a table refilled from getURL() with the shared radio button list and listener.
        mode = 0;

        textViewProduct.setText(getString(R.string.title_new_product));

        tableLayoutDataContainer.setVisibility(View.GONE);

        ModelController.getFilteredDocsByDocType(getActivity(), this, getURL(), tableLayoutProducts, radioButtonsArrayList, radioButtonsOnClickListener);
        // postInvalidate requests a redraw of the whole fragment view after the table contents
        // change.
        getView().postInvalidate();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both onStart and onResume report this fragment to the activity, so it is announced again
        // whenever it returns to the foreground.
        emitActualFragmentToMain();
    }

    @Override
    public void onResume() {
        super.onResume();
        emitActualFragmentToMain();
    }
}
