/*
 * Tests moving between screens. They cover a drawer section reaching its screen, the redirects
 * when a section lacks a connection, a product or a function, settings taking effect once the
 * settings screen is left, and the log level filter on the Information screen.
 */
package com.example.test5.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.test5.app.Controller.ModelController.ModelController;
import com.example.test5.stubs.Device;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class NavigationTest extends AppTest {

    @Test
    public void drawerSectionReachesItsScreen() throws Exception {
        http("PUT", "/" + database + "/p1", "{\"Name\":\"Widget\",\"Version\":\"1\",\"intern_Dokumententyp\":\"Produkt\",\"intern_Geloescht\":0}");
        login("ACME");
        section("Products");
        assertEquals("Products", title());
        // rows joins the visible columns, here the name and the version of p1.
        assertEquals("[Widget 1]", String.valueOf(rows("tableLayoutProducts")));
    }

    @Test
    public void redirectsWithoutConnectionProductOrFunction() throws Exception {
        // no connection: the server does not answer
        loginWithoutServer();
        // Without a connection, a section leads back to Authentication.
        section("Statistics");
        assertEquals("Authentication", title());
        assertToast("Not connected: please log in first");

        // no product stored
        login("ACME");
        // Functions need a stored product, so with none the Products screen is shown.
        section("Functions");
        assertEquals("Products", title());
        assertToast("Please store a product first");

        // a product but no function
        http("PUT", "/" + database + "/p1", "{\"Name\":\"Widget\",\"Version\":\"1\",\"intern_Dokumententyp\":\"Produkt\",\"intern_Geloescht\":0}");
        // The login is repeated so that the product stored just before it is loaded.
        login("ACME");
        // Bugs need a function, so with a product but no function the Functions screen is shown.
        section("Bugs");
        assertEquals("Functions", title());
        assertToast("Please store a function first");
    }

    @Test
    public void changedSettingIsUsedAfterLeavingSettings() {
        login("ACME");
        Device.drawer();
        Device.menu("Settings");
        Device.tap("Database");
        Device.type("edit", "other");
        Device.tap("OK");
        Device.tap("Port");
        Device.type("edit", "6001");
        Device.tap("OK");
        // Leaving the screen runs SettingsActivity.onPause, which calls
        // Controller.setGlobalPreferences to take over the new values.
        Device.back();
        assertEquals("other", ModelController.getConnectionDatabase());
        assertEquals(6001, ModelController.getConnectionPort());
        assertEquals("Authentication", title());
        // The login field shows the new port as well.
        assertEquals("6001", text("editTextPort"));

        // an emptied port is not a number: the default again, also at the next start
        Device.menu("Settings");
        Device.tap("Port");
        Device.type("edit", "");
        Device.tap("OK");
        Device.back();
        // An empty port falls back to 5984, the same default that AppTest uses.
        assertEquals(5984, ModelController.getConnectionPort());
        // Running the application's onCreate again, as at a new start, must still give the
        // default, so the emptied value is not read back as a port.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(5984, ModelController.getConnectionPort());
    }

    @Test
    public void logFilterShowsOnlyItsLevel() throws Exception {
        loginWithoutServer();
        Device.click("buttonShowLog");
        assertEquals("Information", title());

        // The test asserts that position 2 of the level spinner leaves only lines starting with
        // E/.
        Device.pick("spinnerLogLevel", 2);
        Device.click("buttonActualize");
        String errors = text("textViewLogFile");
        // The network error from the failed login is logged at error level by the connection test
        // task.
        assertTrue(errors, errors.contains("E/class com.example.test5.app.Controller.ModelController.AsyncTasks.TestConnectionAsyncTask: Network error"));
        for (String line : errors.split("\n")) {
            assertTrue(line, line.startsWith("E/"));
        }
        // Actualize is not clicked again here, so picking a level alone must filter the text anew.
        Device.pick("spinnerLogLevel", 4);
        for (String line : text("textViewLogFile").split("\n")) {
            assertTrue(line, line.startsWith("I/"));
        }
    }
}
