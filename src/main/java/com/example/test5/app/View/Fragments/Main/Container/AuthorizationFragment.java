/*
 * Screen for entering server connection settings and starting a connection test. Views are looked
 * up in onActivityCreated and refilled from ModelController in onStart. The values go back to
 * ModelController only when the login button passes its checks, after which
 * ModelController.testConnection is started with the status text view. A second button switches
 * the container to InformationFragment. The host is notified once the buttons are wired, and every
 * start and resume reports the section to MainActivity.
 */
package com.example.test5.app.View.Fragments.Main.Container;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.test5.app.BuildConfig;
import com.example.test5.app.Controller.Controller;
import com.example.test5.app.Controller.ModelController.ModelController;
import com.example.test5.app.Controller.ViewController.ViewController;
import com.example.test5.app.IConstants;
import com.example.test5.app.R;

import java.util.Arrays;

/**
 * Shows authorization data
 */
public class AuthorizationFragment extends AbstractFragment implements IConstants {

    /**
     * These view references stay null until onActivityCreated looks them up. onStart relies on
     * that step having run first.
     */
    private TextView textViewWelcome = null;

    private EditText editTextUserName = null;

    private EditText editTextPassword = null;

    private EditText editTextIP = null;

    private EditText editTextPort = null;

    private EditText editTextDatabase = null;

    private CheckBox checkBoxUseSSL = null;

    private TextView textViewStatus = null;

    private EditText editTextCustomer = null;

    private Button buttonLogin = null;

    private Button buttonShowLog = null;

    /**
     * @param sectionNumbers the section number of the fragment
     * @return a new instance of
     * {@link com.example.test5.app.View.Fragments.Main.Container.AuthorizationFragment}
     */
    public static AuthorizationFragment newInstance(int sectionNumbers) {
        AuthorizationFragment fragment = new AuthorizationFragment();
        Bundle args = new Bundle();
        // The section number goes into the arguments so emitActualFragmentToMain can read it at
        // every start and resume.
        args.putInt(ARG_SECTION_NUMBER, sectionNumbers);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creation is logged only in debug builds.
        if (BuildConfig.DEBUG)
            Log.i("An Instance of " + this.getClass().toString(),
                    " was created");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_authorization,
                container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView() is non-null here because onCreateView has already inflated
        // fragment_authorization.
        textViewWelcome = (TextView) getView().findViewById(
                R.id.textViewWelcome);

        editTextUserName = (EditText) getView().findViewById(
                R.id.editTextUserName);

        editTextPassword = (EditText) getView()
                .findViewById(R.id.editTextPassword);

        editTextIP = (EditText) getView().findViewById(R.id.editTextIP);

        editTextPort = (EditText) getView().findViewById(R.id.editTextPort);

        editTextDatabase = (EditText) getView().findViewById(
                R.id.editTextDatabase);

        checkBoxUseSSL = (CheckBox) getView().findViewById(R.id.checkBoxUseSSL);

        textViewStatus = (TextView) getView().findViewById(R.id.textViewStatus);

        editTextCustomer = (EditText) getView().findViewById(
                R.id.editTextCustomer);

        buttonLogin = (Button) getView().findViewById(R.id.buttonLogin);
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A device owner, a customer name and a numeric port are required, checked in that
                // order, before any connection setting is stored.
                if(Controller.getDeviceOwner() == null)
                    Toast.makeText(getActivity(), getString(R.string.please_personalize_android), Toast.LENGTH_LONG).show();
                else if(editTextCustomer.getText().toString().trim().equals(""))
                    Toast.makeText(getActivity(), getString(R.string.please_give_customername), Toast.LENGTH_SHORT).show();
                else if(!editTextPort.getText().toString().matches(CouchDBNumberPattern))
                    Toast.makeText(getActivity(), getString(R.string.please_give_port), Toast.LENGTH_SHORT).show();
                else {
                    // The customer name is trimmed, while IP, database, user name and password are
                    // stored exactly as typed.
                    ModelController.setClient(editTextCustomer.getText().toString().trim());
                    ModelController.setConnectionIP(editTextIP.getText().toString());
                    // This is reached only after the port text matched CouchDBNumberPattern in the
                    // check above.
                    ModelController.setConnectionPort(Integer.parseInt(editTextPort
                            .getText().toString()));
                    ModelController.setConnectionDatabase(editTextDatabase.getText()
                            .toString());
                    ModelController.setConnectionUserName(editTextUserName.getText()
                            .toString());
                    ModelController.setConnectionPassword(editTextPassword.getText()
                            .toString());
                    ModelController.setConnectionUseSSL(checkBoxUseSSL.isChecked());
                    // Every setting is stored before the test starts. The status view is looked up
                    // again from getView() and handed over for the result.
                    ModelController.testConnection(getActivity(),
                            (TextView) getView().findViewById(R.id.textViewStatus));
                }
            }
        });

        buttonShowLog = (Button) getView().findViewById(R.id.buttonShowLog);
        buttonShowLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The target section number is the 1-based position of the information title in
                // the main menu list. For example, if it is the fourth entry, indexOf gives 3 and
                // 4 is passed; if the title is absent, indexOf gives -1 and 0 is passed.
                ViewController.changeFragmentMainActivity(getActivity(), R.id.container, InformationFragment.class, Arrays.asList(ViewController.getMainMenuItemList()).indexOf(getString(R.string.section_informations)) + 1, true);
            }
        });

        // Reports this fragment to the host once all listeners are set. mListener was assigned in
        // onAttach.
        mListener.onFragmentInteraction(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        emitActualFragmentToMain();
        // Without a device owner the greeting carries no name and a toast asks the user to
        // personalize the device. The login button refuses to proceed in the same case.
        if(Controller.getDeviceOwner() != null)
            textViewWelcome.setText(getString(R.string.Welcome) + ", " + Controller.getDeviceOwner());
        else {
            textViewWelcome.setText(getString(R.string.Welcome));
            Toast.makeText(getActivity(), getString(R.string.please_personalize_android), Toast.LENGTH_LONG).show();
        }

        // The fields are refilled from ModelController on every start, so text typed but not
        // submitted through login is replaced when the fragment starts again.
        editTextUserName.setText(ModelController.getConnectionUserName());
        editTextPassword.setText(ModelController.getConnectionPassword());
        editTextIP.setText(ModelController.getConnectionIP());
        editTextPort.setText(String.valueOf(ModelController.getConnectionPort()));
        editTextDatabase.setText(ModelController.getConnectionDatabase());
        checkBoxUseSSL.setChecked(ModelController.getConnectionUseSSL());
        editTextCustomer.setText(ModelController.getClient());
        // While the status still equals initialConnectionStatus, only the plain status label is
        // shown. Otherwise the code is appended; for example, a status of 200 shows the
        // return-code label followed by ": 200".
        if (ModelController.getConnectionStatus() == initialConnectionStatus)
            textViewStatus.setText(Controller.getContext().getResources()
                    .getString(R.string.Status));
        else
            textViewStatus.setText(Controller.getContext().getResources()
                    .getString(R.string.return_code)
                    + ": " + ModelController.getConnectionStatus());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The section is reported on resume as well as on start, so MainActivity's title is set
        // again after a pause.
        emitActualFragmentToMain();
    }
}
