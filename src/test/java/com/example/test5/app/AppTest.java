package com.example.test5.app;

import static org.junit.Assert.assertEquals;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.example.test5.app.Controller.Controller;
import com.example.test5.stubs.Device;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the tests: the app started with the device stand-in against the CouchDB stand-in
 * (started by .ci/run; port, user and password from the system properties couchdb.*), each test
 * with a database of its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Defaults apply when the couchdb.* system properties are not set.
     */
    protected static final int PORT = Integer.getInteger("couchdb.port", 5984);
    protected static final String USER = System.getProperty("couchdb.user", "admin");
    protected static final String PASSWORD = System.getProperty("couchdb.password", "admin");
    protected String database;

    @Before
    public void freshProcessAndDatabase() throws Exception {
        // Robolectric makes a new application for each test but keeps static fields, where
        // Android starts a new process: the preferences cached from the last test's application go,
        // and the settings are read again from this application's.
        ReflectionHelpers.setStaticField(Controller.class, "sharedPreferences", null);
        // Reading the preferences again before setGlobalPreferences applies them to this test's
        // application.
        Controller.getSharedPreferences();
        Controller.setGlobalPreferences();
        // The letter prefix matters because CouchDB database names must begin with a lowercase
        // letter; nanoTime keeps each test's name apart.
        database = "test" + System.nanoTime();
        http("PUT", "/" + database, null);
        // The design document SE that view() queries comes from the app's own sources.
        http("PUT", "/" + database + "/_design/SE",
                new String(Files.readAllBytes(Paths.get("src/main/couchdb/SE.json")), StandardCharsets.UTF_8));
    }

    /** The login job as a user does it, to this test's database. */
    protected void login(String customer) {
        fillLogin(PORT, customer);
        Device.click("buttonLogin");
    }

    /** A login to a port of this machine where no server listens. */
    protected void loginWithoutServer() throws Exception {
        // Port 0 gives a free port; the socket is closed before the login, so nothing listens
        // there.
        try (ServerSocket socket = new ServerSocket(0)) {
            fillLogin(socket.getLocalPort(), "ACME");
        }
        Device.click("buttonLogin");
    }

    /** Starts the app and fills the login screen. */
    protected void fillLogin(int port, String customer) {
        Device.start();
        Device.type("editTextUserName", USER);
        Device.type("editTextPassword", PASSWORD);
        Device.type("editTextIP", "localhost");
        Device.type("editTextPort", String.valueOf(port));
        Device.type("editTextDatabase", database);
        Device.type("editTextCustomer", customer);
    }

    /** Chooses a section in the navigation drawer. */
    protected void section(String title) {
        if (!((DrawerLayout) Device.view("drawer_layout")).isDrawerOpen(Gravity.START)) {
            Device.drawer();
        }
        Device.tap(title);
    }

    protected String text(String idName) {
        return ((TextView) Device.view(idName)).getText().toString();
    }

    protected String title() {
        return String.valueOf(Device.current().getActionBar().getTitle());
    }

    protected void assertToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** The records a list shows: for each row the texts of its visible columns. */
    protected List<String> rows(String tableIdName) {
        TableLayout table = (TableLayout) Device.view(tableIdName);
        List<String> rows = new ArrayList<>();
        // Row 0 and column 0 hold no record text; hidden cells are left out. Element i of the
        // result is table row i + 1.
        for (int r = 1; r < table.getChildCount(); r++) {
            TableRow row = (TableRow) table.getChildAt(r);
            List<String> cells = new ArrayList<>();
            for (int c = 1; c < row.getChildCount(); c++) {
                TextView cell = (TextView) row.getChildAt(c);
                if (cell.getVisibility() == TextView.VISIBLE) {
                    cells.add(cell.getText().toString());
                }
            }
            rows.add(String.join(" ", cells));
        }
        return rows;
    }

    /** The documents a view of the design document gives for this test's database. */
    protected List<JSONObject> view(String query) throws Exception {
        // Each row's value is returned as the document.
        JSONArray rows = new JSONObject(http("GET", "/" + database + "/_design/SE/_view/" + query, null)).getJSONArray("rows");
        List<JSONObject> docs = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            docs.add(rows.getJSONObject(i).getJSONObject("value"));
        }
        return docs;
    }

    protected JSONObject document(String id) throws Exception {
        return new JSONObject(http("GET", "/" + database + "/" + id, null));
    }

    /** A request to the CouchDB stand-in as its admin. */
    protected static String http(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + PORT + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)));
        connection.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // For codes of 400 and above getInputStream throws, so the error stream gives the body of,
        // say, a 404 instead.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        // InputStream.transferTo needs Java 9 or later.
        in.transferTo(answer);
        return answer.toString("UTF-8");
    }
}
