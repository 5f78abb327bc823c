/*
 * Lists the bug records of the currently selected function and lets the user create them, change
 * them, or set intern_Geloescht on them. onCreate builds a chain of data URLs: products, then
 * functions under the product URL, then bugs under the function URL, and uses the last one as this
 * fragment's URL. onActivityCreated wires the form buttons, and the shared mode field tells Save
 * whether to build a new document (0) or update the selected one (1). actualizeView resets mode to
 * 0, hides the form and rebuilds the radio-button list through ModelController. Writes go through
 * ModelController.sendDataToServerAndWait, and this URL's cached data is then removed before the
 * list is rebuilt.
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
 * @see FunctionsFragment
 */
public class BugFragment extends AbstractFragment {

    /**
     * Passed to ModelController.getFilteredDocsByDocType as the container of the record list.
     */
    private TableLayout tableLayoutBugs = null;

    /**
     * The edit form. It is shown only after New or Change and hidden again by Cancel, Delete and
     * actualizeView.
     */
    private TableLayout tableLayoutDataContainer = null;

    private TextView textViewBugChoice = null;

    private TextView textViewBug = null;

    private EditText editTextBug = null;

    private EditText editTextPriority = null;

    private EditText editTextDescription = null;

    /**
     * Its text is read from and written to the "Status" key of a record.
     */
    private EditText editTextComment = null;

    private Button buttonNew = null;

    private Button buttonChange = null;

    private Button buttonDelete = null;

    private Button buttonCancel = null;

    private Button buttonSave = null;

    /**
     * Function-level data URL. Its selected entry is the parent function each bug is linked to,
     * and a null selection blocks New, Change and Save with a toast.
     */
    private String couchDBFKFunctions = "";

    /**
     * @param sectionNumbers the section number of the fragment
     * @return a new instance of
     * {@link BugFragment}
     */
    public static BugFragment newInstance(int sectionNumbers) {
        BugFragment fragment = new BugFragment();
        Bundle args = new Bundle();
        // emitActualFragmentToMain reads this section number back on every start and resume.
        args.putInt(ARG_SECTION_NUMBER, sectionNumbers);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (BuildConfig.DEBUG)
            Log.i("An Instance of " + this.getClass().toString(),
                    " was created");
        // The product URL is built with a null parent and each later level passes the URL before
        // it. The bug URL therefore depends on the function URL, which depends on the product URL.
        String couchdbFKProducts = ModelController.getDataUrlForFragmentClass(ProductFragment.class, null);
        couchDBFKFunctions = ModelController.getDataUrlForFragmentClass(FunctionsFragment.class, couchdbFKProducts);
        String couchdbURI = ModelController.getDataUrlForFragmentClass(BugFragment.class, couchDBFKFunctions);
        setURL(couchdbURI);
        // The listener must exist before actualizeView passes it on in onActivityCreated.
        createRadioButtonsListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bug,
                container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        textViewBugChoice = (TextView) getView().findViewById(
                R.id.textViewBugChoice);
        // The heading names the function selected under couchDBFKFunctions, read from its record
        // through getNameFromRecord.
        textViewBugChoice.setText(String.format(
                getString(R.string.title_select_bug),
                ModelController.getNameFromRecord(getActivity(),
                        ModelController.getSelectedDataCache(couchDBFKFunctions))));

        tableLayoutBugs = (TableLayout) getView().findViewById(
                R.id.tableLayoutBugs);

        tableLayoutDataContainer = (TableLayout) getView().findViewById(
                R.id.tableLayoutDataContainer);

        // The form stays hidden until New or Change opens it.
        tableLayoutDataContainer.setVisibility(View.GONE);

        textViewBug = (TextView) getView().findViewById(R.id.textViewBug);

        editTextBug = (EditText) getView().findViewById(R.id.editTextBug);

        editTextPriority = (EditText) getView().findViewById(
                R.id.editTextPriority);

        editTextDescription = (EditText) getView().findViewById(
                R.id.editTextDescription);

        editTextComment = (EditText) getView().findViewById(
                R.id.editTextComment);

        buttonNew = (Button) getView().findViewById(R.id.buttonNew);
        buttonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // New needs a selected function, because Save stores its UUID in
                // intern_uuidFunktion.
                if(ModelController.getSelectedDataCache(couchDBFKFunctions) == null)
                    Toast.makeText(getActivity(), getString(R.string.please_insert_function_first), Toast.LENGTH_SHORT).show();
                else {
                    // mode 0 makes Save build a fresh document instead of updating one. All four
                    // fields are cleared so no values from an earlier record remain.
                    mode = 0;
                    textViewBug.setText(getString(R.string.title_new_bug));

                    editTextBug.setText("");
                    editTextPriority.setText("");
                    editTextDescription.setText("");
                    editTextComment.setText("");
                    tableLayoutDataContainer.setVisibility(View.VISIBLE);
                }
            }
        });
        buttonChange = (Button) getView().findViewById(R.id.buttonChange);
        buttonChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Change does nothing, with no message, when getUsedUUIDs for this URL is empty.
                if (ModelController.getUsedUUIDs(getURL()).size() > 0) {
                    if(ModelController.getSelectedDataCache(couchDBFKFunctions) == null)
                        Toast.makeText(getActivity(), getString(R.string.please_insert_function_first), Toast.LENGTH_SHORT).show();
                    else {
                        mode = 1;
                        textViewBug.setText(getString(R.string.title_change_bug));

                        // The record is found by the selected id inside the cached data for this
                        // URL, and the form is filled from its keys.
                        JSONObject JSONobj = ModelController
                                .getDataFromDataCache(getURL());

                        JSONobj = ModelController
                                .getRecordById(
                                        JSONobj,
                                        ModelController.getSelectedDataCache(getURL()));

                        // getString throws JSONException for a missing key. The exception is only
                        // printed, fields after that key keep their previous text, and the form is
                        // still shown.
                        try {
                            editTextBug.setText(JSONobj
                                    .getString("Name"));
                            editTextPriority.setText(JSONobj
                                    .getString("Priorität"));
                            editTextDescription.setText(JSONobj
                                    .getString("Beschreibung"));
                            editTextComment.setText(JSONobj
                                    .getString("Status"));
                        } catch (JSONException e) {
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
            public void onClick(View view) {
                actualizeView();
            }
        });
        buttonDelete = (Button) getView()
                .findViewById(R.id.buttonDelete);
        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ModelController.getUsedUUIDs(getURL()).size() > 0) {
                    // The form is hidden before the confirm dialog opens. Cancel rebuilds the list
                    // directly, and a confirmed delete does so once the write has gone through.
                    tableLayoutDataContainer.setVisibility(View.GONE);
                    AlertDialog.Builder alert = new AlertDialog.Builder(
                            getActivity());

                    alert
                            .setTitle(getString(R.string.delete_record_question));

                    alert.setPositiveButton(
                            getString(R.string.confirm),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    // mode 2 holds only until actualizeView sets it back to 0.
                                    mode = 2;
                                    // The same lookup as Change: the cached record whose id is the
                                    // current selection.
                                    JSONObject JSONobj = ModelController
                                            .getDataFromDataCache(getURL());
                                    JSONobj = ModelController
                                            .getRecordById(
                                                    JSONobj,
                                                    ModelController.getSelectedDataCache(getURL()));
                                    try {
                                        // records are only flagged as deleted
                                        JSONobj.put("intern_Geloescht", 1);
                                        // The selected id is passed here, whereas the new-record
                                        // path in Save passes null.
                                        ModelController
                                                .sendDataToServerAndWait(
                                                        getActivity(),
                                                        ModelController
                                                                .getSelectedDataCache(getURL()),
                                                        JSONobj
                                                                .toString());
                                        // The cached data for this URL is removed before
                                        // actualizeView rebuilds the list.
                                        ModelController.removeDataFromDataCache(getURL());
                                        actualizeView();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                    alert.setNegativeButton(getString(R.string.button_cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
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
            public void onClick(View view) {
                // All four form fields must be non-blank after trimming. Otherwise only a toast is
                // shown and nothing is sent.
                if (!editTextBug.getText().toString().trim().equals("")
                        && !editTextPriority.getText().toString().trim()
                        .equals("")
                        && !editTextDescription.getText().toString().trim()
                        .equals("")
                        && !editTextComment.getText().toString().trim()
                        .equals("")) {
                    if(ModelController.getSelectedDataCache(couchDBFKFunctions) == null)
                        Toast.makeText(getActivity(), getString(R.string.please_insert_function_first), Toast.LENGTH_SHORT).show();
                    else {
                        // mode picks the path: 0 builds a new document and 1 updates the selected
                        // one. Any other value sends nothing but still clears the cache and
                        // refreshes the view below.
                        if (mode == 0) {
                            // On a fresh object each key is added once, so accumulate stores plain
                            // values just as put would.
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject
                                        .accumulate(
                                                "Name",
                                                editTextBug
                                                        .getText()
                                                        .toString()
                                                        .trim());
                                jsonObject
                                        .accumulate(
                                                "Priorität",
                                                editTextPriority
                                                        .getText()
                                                        .toString()
                                                        .trim());
                                jsonObject
                                        .accumulate(
                                                "Beschreibung",
                                                editTextDescription
                                                        .getText()
                                                        .toString()
                                                        .trim());
                                jsonObject
                                        .accumulate(
                                                "Status",
                                                editTextComment.getText()
                                                        .toString().trim());
                                // Links the new bug to the function currently selected under
                                // couchDBFKFunctions.
                                jsonObject
                                        .accumulate(
                                                "intern_uuidFunktion",
                                                ModelController.getSelectedDataCache(couchDBFKFunctions));
                                // Every new bug is written with intern_Dokumententyp "Fehler" and
                                // the current client as "Kunde".
                                jsonObject
                                        .accumulate(
                                                "intern_Dokumententyp",
                                                "Fehler");
                                jsonObject.accumulate("Kunde",
                                        ModelController.getClient());
                                // On creation both the creator and the last modifier are the
                                // device owner. Updates change only the intern_ZuletztModifiziert
                                // keys.
                                jsonObject.accumulate(
                                        "intern_Ersteller",
                                        Controller.getDeviceOwner());
                                jsonObject
                                        .accumulate(
                                                "intern_ZuletztModifiziertVon",
                                                Controller.getDeviceOwner());
                                jsonObject
                                        .accumulate(
                                                "intern_ZuletztModifiziertUm",
                                                ModelController.getActualTime());
                                // New records start with intern_Geloescht 0, and Delete later sets
                                // it to 1.
                                jsonObject.accumulate(
                                        "intern_Geloescht", 0);
                            } catch (JSONException e) {
                                // A JSONException is only printed, and the object is still sent
                                // below with whatever keys were added.
                                e.printStackTrace();
                            }
                            // A null id is passed for a new document.
                            ModelController.sendDataToServerAndWait(getActivity(), null,
                                    jsonObject.toString());
                        } else if (mode == 1) {
                            // The update starts from the cached record, so keys not set below
                            // (creator, type, customer, intern_Geloescht) keep their stored
                            // values.
                            JSONObject JSONobj = ModelController
                                    .getDataFromDataCache(getURL());
                            JSONobj = ModelController
                                    .getRecordById(
                                            JSONobj,
                                            ModelController.getSelectedDataCache(getURL()));
                            try {
                                JSONobj
                                        .put("Name",
                                                editTextBug
                                                        .getText()
                                                        .toString()
                                                        .trim());
                                JSONobj.put("Priorität",
                                        editTextPriority.getText()
                                                .toString().trim());
                                JSONobj.put(
                                        "Beschreibung",
                                        editTextDescription.getText()
                                                .toString().trim());
                                JSONobj.put("Status", editTextComment
                                        .getText().toString().trim());
                                // The function link is rewritten with the function selected now,
                                // which can differ from the one stored before.
                                JSONobj
                                        .put("intern_uuidFunktion",
                                                ModelController.getSelectedDataCache(couchDBFKFunctions));
                                JSONobj
                                        .put("intern_ZuletztModifiziertVon",
                                                Controller.getDeviceOwner());
                                JSONobj
                                        .put("intern_ZuletztModifiziertUm",
                                                ModelController.getActualTime());
                                // The send sits inside the try, so a JSONException from an earlier
                                // put skips it. The cache is still cleared afterwards.
                                ModelController
                                        .sendDataToServerAndWait(
                                                getActivity(),
                                                ModelController
                                                        .getSelectedDataCache(getURL()),
                                                JSONobj
                                                        .toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Runs after either mode's send, so the list is rebuilt from this URL.
                        ModelController.removeDataFromDataCache(getURL());
                        actualizeView();
                    }
                } else {
                    Toast.makeText(
                            getActivity(),
                            getString(R.string.please_fill_mandatory_fields),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        actualizeView();

        mListener.onFragmentInteraction(this);
    }

    private void actualizeView() {
        // Every refresh returns to new-record mode with the new-bug title and a hidden form,
        // whatever operation came before.
        mode = 0;

        textViewBug
                .setText(getString(R.string.title_new_bug));


        tableLayoutDataContainer
                .setVisibility(View.GONE);

        // The shared click listener picks a record by its position in radioButtonsArrayList, so
        // the buttons built for this URL must follow the order of getUsedUUIDs.
        ModelController.getFilteredDocsByDocType(
                getActivity(), this,
                getURL(), tableLayoutBugs, radioButtonsArrayList, radioButtonsOnClickListener);
        // Requests a redraw of the fragment's view after the list is rebuilt.
        getView().postInvalidate();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The section is reported to MainActivity on both start and resume.
        emitActualFragmentToMain();
    }

    @Override
    public void onResume() {
        super.onResume();
        emitActualFragmentToMain();
    }
}
