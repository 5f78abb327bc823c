/*
 * Shows the FAQ records that belong to the currently selected function, and lets the user create,
 * edit and soft-delete them through a form that is hidden until needed. onCreate chains three data
 * URLs (products into functions into FAQ) and keeps the functions URL, so the selected function
 * can be looked up later. onActivityCreated binds the views and wires the buttons. New and Change
 * open the form and set the shared mode field, and Save reads that mode to decide between building
 * a new document and updating the selected one. Every finished action drops the cached data for
 * this URL and calls actualizeView, which resets mode to 0, hides the form and rebuilds the record
 * table.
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
 * A simple {@link Fragment} subclass.
 * Use the {@link FAQFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class FAQFragment extends AbstractFragment {

    /**
     * Table that actualizeView hands to ModelController.getFilteredDocsByDocType, together with
     * the inherited radio button list and listener, to fill with the FAQ records.
     */
    private TableLayout tableLayoutFAQ = null;
    /**
     * Holds the edit form. It starts hidden and is shown only by New or Change; Cancel, Save and
     * Delete hide it again.
     */
    private TableLayout tableLayoutDataContainer = null;
    private TextView textViewFAQChoice = null;
    private TextView textViewFAQ = null;
    private EditText editTextFAQ = null;
    private EditText editTextAnswer = null;
    private EditText editTextDescription = null;
    private EditText editTextComment = null;
    private Button buttonNew = null;
    private Button buttonChange = null;
    private Button buttonDelete = null;
    private Button buttonCancel = null;
    private Button buttonSave = null;

    /**
     * URL of the functions data. Its entry in ModelController's selection cache is the function
     * that new and changed FAQs are linked to, and it is null while no function is selected.
     */
    private String couchDBFKFunctions = "";

    /**
     * Stores the section number under the inherited ARG_SECTION_NUMBER key in the argument bundle.
     */
    public static FAQFragment newInstance(int sectionNumber) {
        FAQFragment fragment = new FAQFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public FAQFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(BuildConfig.DEBUG) {
            Log.i("An Instance of " + this.getClass().toString(), " was created");
        }
        // The product URL is passed into the functions URL lookup, and that result is passed into
        // the FAQ URL lookup. The steps must run in this order, because each lookup takes the
        // previous URL as its second argument.
        String couchdbFKProducts = ModelController.getDataUrlForFragmentClass(ProductFragment.class, null);
        this.couchDBFKFunctions = ModelController.getDataUrlForFragmentClass(FunctionsFragment.class, couchdbFKProducts);
        String couchdbURI = ModelController.getDataUrlForFragmentClass(FAQFragment.class, couchDBFKFunctions);
        this.setURL(couchdbURI);
        // Registered here, before the view exists, so the listener is ready when actualizeView
        // passes it to the table builder.
        this.createRadioButtonsListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_faq, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.textViewFAQChoice = (TextView) getView().findViewById(R.id.textViewFAQChoice);
        // The title is formatted with the name of the function record that is currently selected
        // in the functions cache.
        this.textViewFAQChoice.setText(String.format(getString(R.string.title_select_faq),
                ModelController.getNameFromRecord(this.getActivity(), ModelController.getSelectedDataCache(couchDBFKFunctions))));
        this.tableLayoutFAQ = (TableLayout)getView().findViewById(R.id.tableLayoutFAQ);
        this.tableLayoutDataContainer = (TableLayout) getView().findViewById(R.id.tableLayoutDataContainer);
        // Hidden at bind time, so the table is shown first; actualizeView also hides the form
        // again.
        this.tableLayoutDataContainer.setVisibility(View.GONE);
        this.textViewFAQ = (TextView) getView().findViewById(R.id.textViewFAQ);
        this.editTextFAQ = (EditText) getView().findViewById(R.id.editTextFAQ);
        this.editTextAnswer = (EditText) getView().findViewById(R.id.editTextAnswer);
        this.editTextDescription = (EditText) getView().findViewById(R.id.editTextDescription);
        this.editTextComment = (EditText) getView().findViewById(R.id.editTextComment);

        this.buttonNew = (Button) getView().findViewById(R.id.buttonNew);
        this.buttonNew.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // A FAQ cannot be created without a selected function, so the form stays closed
                // and only a toast appears.
                if(ModelController.getSelectedDataCache(couchDBFKFunctions) == null){
                    Toast.makeText(getActivity(), getString(R.string.please_insert_function_first), Toast.LENGTH_SHORT).show();
                }else {
                    // Mode 0 makes Save build a fresh document. The fields are cleared so that
                    // text left from an earlier edit is not reused.
                    mode = 0;
                    textViewFAQ.setText(getString(R.string.title_new_faq));
                    editTextFAQ.setText("");
                    editTextAnswer.setText("");
                    editTextDescription.setText("");
                    editTextComment.setText("");
                    tableLayoutDataContainer.setVisibility(View.VISIBLE);
                }
            }
        });

        this.buttonChange = (Button) getView().findViewById(R.id.buttonChange);
        this.buttonChange.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // When no UUIDs are recorded for this URL, the click does nothing and gives no
                // message.
                if(ModelController.getUsedUUIDs(getURL()).size() > 0) {
                    if(ModelController.getSelectedDataCache(couchDBFKFunctions) == null){
                        Toast.makeText(getActivity(), getString(R.string.please_insert_function_first), Toast.LENGTH_SHORT).show();
                    }else {
                        mode = 1;
                        textViewFAQ.setText(getString(R.string.title_change_faq));

                        // Loads the cached data for the FAQ URL, then narrows it to the record
                        // whose id is the selected entry for that same URL.
                        JSONObject JSONobj = ModelController.getDataFromDataCache(getURL());
                        JSONobj = ModelController.getRecordById(JSONobj,ModelController.getSelectedDataCache(getURL()));

                        // If any of the four keys is missing, the exception is only printed.
                        // Fields set before the failing key keep their new text, and the form
                        // still opens.
                        try {
                            editTextFAQ.setText(JSONobj.getString("Name"));
                            editTextAnswer.setText(JSONobj.getString("Antwort"));
                            editTextDescription.setText(JSONobj.getString("Beschreibung"));
                            editTextComment.setText(JSONobj.getString("Kommentar"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        tableLayoutDataContainer.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        this.buttonCancel = (Button) getView().findViewById(R.id.buttonCancel);
        this.buttonCancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Cancel discards the form contents without saving and rebuilds the view.
                actualizeView();
            }
        });
        this.buttonDelete = (Button) getView().findViewById(R.id.buttonDelete);
        this.buttonDelete.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Same guard as Change: with no recorded UUIDs, nothing happens.
                if(ModelController.getUsedUUIDs(getURL()).size() > 0) {
                    // The form is hidden before the dialog appears, so a half-edited form is not
                    // left visible behind the confirmation.
                    tableLayoutDataContainer.setVisibility(View.GONE);

                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                    alert.setTitle(getString(R.string.delete_record_question));

                    alert.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Sets mode 2 for the duration of the delete; actualizeView then sets
                            // it back to 0.
                            mode = 2;

                            JSONObject JSONobj = ModelController.getDataFromDataCache(getURL());
                            JSONobj = ModelController.getRecordById(JSONobj, ModelController.getSelectedDataCache(getURL()));
                            try {
                                // The record is not removed. It is flagged with intern_Geloescht =
                                // 1 and sent back to the server under its own id, the same way a
                                // change is.
                                JSONobj.put("intern_Geloescht", 1);

                                ModelController.sendDataToServerAndWait(getActivity(), ModelController.getSelectedDataCache(getURL()), JSONobj.toString());
                                // Clearing the cache forces actualizeView to rebuild the table
                                // from fresh data instead of from the stale copy.
                                ModelController.removeDataFromDataCache(getURL());
                                actualizeView();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    alert.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Declining only rebuilds the view, which also leaves the form hidden.
                            actualizeView();
                        }
                    });

                    alert.show();
                }
            }
        });
        this.buttonSave = (Button) getView().findViewById(R.id.buttonSave);
        this.buttonSave.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // All four fields are mandatory after trimming; for example, an answer made only
                // of spaces trims to "" and blocks the save.
                if(editTextFAQ.getText().toString().trim().equals("") ||
                        editTextAnswer.getText().toString().trim().equals("") ||
                        editTextDescription.getText().toString().trim().equals("") ||
                        editTextComment.getText().toString().trim().equals("")) {
                    Toast.makeText(getActivity(), getString(R.string.please_fill_mandatory_fields), Toast.LENGTH_SHORT).show();
                }else{
                    // Checked again on save, because the function selection can be empty even when
                    // the form is open.
                    if(ModelController.getSelectedDataCache(couchDBFKFunctions) == null){
                        Toast.makeText(getActivity(), getString(R.string.please_insert_function_first), Toast.LENGTH_SHORT).show();
                    }else {
                        if (mode == 0) {
                            //NEU
                            JSONObject jsonObject = new JSONObject();
                            try {
                                // accumulate on an empty JSONObject acts like put here, because
                                // each key is added only once.
                                jsonObject.accumulate("Name", editTextFAQ.getText().toString().trim());
                                jsonObject.accumulate("Antwort", editTextAnswer.getText().toString().trim());
                                jsonObject.accumulate("Beschreibung", editTextDescription.getText().toString().trim());
                                jsonObject.accumulate("Kommentar", editTextComment.getText().toString().trim());
                                // Links the new FAQ to the selected function through the function
                                // cache entry. The document type is fixed as "Frage".
                                jsonObject.accumulate("intern_uuidFunktion", ModelController.getSelectedDataCache(couchDBFKFunctions));
                                jsonObject.accumulate("intern_Dokumententyp", "Frage");
                                jsonObject.accumulate("Kunde", ModelController.getClient());
                                jsonObject.accumulate("intern_Ersteller", Controller.getDeviceOwner());
                                jsonObject.accumulate("intern_ZuletztModifiziertVon", Controller.getDeviceOwner());
                                jsonObject.accumulate("intern_ZuletztModifiziertUm", ModelController.getActualTime());
                                // New documents start with the deletion flag at 0; Delete later
                                // sets it to 1.
                                jsonObject.accumulate("intern_Geloescht", 0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Passes null as the id for a new document, whereas changes and
                            // deletes pass the selected record's id.
                            ModelController.sendDataToServerAndWait(getActivity(), null, jsonObject.toString());
                        } else if (mode == 1) {
                            //ÄNDERN
                            JSONObject JSONobj = ModelController.getDataFromDataCache(getURL());

                            // Edits the cached copy of the selected record in place. It keeps
                            // every key that is not overwritten below, including the creator and
                            // the deletion flag.
                            JSONobj = ModelController.getRecordById(JSONobj, ModelController.getSelectedDataCache(getURL()));
                            try {
                                JSONobj.put("Name", editTextFAQ.getText().toString().trim());
                                JSONobj.put("Antwort", editTextAnswer.getText().toString().trim());
                                JSONobj.put("Beschreibung", editTextDescription.getText().toString().trim());
                                JSONobj.put("Kommentar", editTextComment.getText().toString().trim());
                                // The function link is written again, so a change also moves the
                                // FAQ to whichever function is selected now.
                                JSONobj.put("intern_uuidFunktion", ModelController.getSelectedDataCache(couchDBFKFunctions));
                                JSONobj.put("intern_ZuletztModifiziertVon", Controller.getDeviceOwner());
                                JSONobj.put("intern_ZuletztModifiziertUm", ModelController.getActualTime());
                                ModelController.sendDataToServerAndWait(getActivity(), ModelController.getSelectedDataCache(getURL()), JSONobj.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Runs for any mode after a save attempt, including mode 2, where neither
                        // branch sends anything.
                        ModelController.removeDataFromDataCache(getURL());
                        actualizeView();
                    }
                }
            }
        });

        // Fills the table once the listeners are wired, so the first render already has its radio
        // button handlers.
        this.actualizeView();

        // Reports this fragment to the inherited listener after setup; mListener must already be
        // set, or this call fails.
        mListener.onFragmentInteraction(this);
    }

    /**
     * Resets the screen to the table view. Cancel, Delete, Save and onActivityCreated all call
     * this.
     */
    private void actualizeView(){
        // Reset to 0 so that a later Save without New or Change behaves as a create.
        this.mode = 0;

        this.textViewFAQ.setText(getString(R.string.title_new_faq));
        this.tableLayoutDataContainer.setVisibility(View.GONE);
        // Rebuilds the FAQ table from the data at this fragment's URL and attaches the shared
        // radio button list and listener.
        ModelController.getFilteredDocsByDocType(getActivity(),this ,getURL(), tableLayoutFAQ, radioButtonsArrayList, radioButtonsOnClickListener);
        // Posts a redraw request, so the rebuilt table is shown even when this runs outside a
        // normal layout pass.
        getView().postInvalidate();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports this fragment to the main screen again each time it starts or resumes, so the
        // main screen also learns of it when returning from another screen.
        this.emitActualFragmentToMain();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.emitActualFragmentToMain();
    }
}
