/*
 * Tests the authentication screen. They cover what it shows at start, a login that loads products
 * and their functions and opens the drawer, a database that does not exist, a server that does not
 * answer, and the input checks that stop a login before any connection is made. Each test runs
 * against the fresh database set up in AppTest. One test empties the device owner's name, so the
 * name is restored after every test.
 */
package com.example.test5.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.example.test5.app.Controller.Controller;
import com.example.test5.app.Controller.ModelController.ModelController;
import com.example.test5.app.View.Fragments.Main.Container.FunctionsFragment;
import com.example.test5.app.View.Fragments.Main.Container.ProductFragment;
import com.example.test5.stubs.Device;
import com.example.test5.stubs.ProfileProvider;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class LoginTest extends AppTest {

    /**
     * Runs after every test, so an owner emptied in one test does not carry over and leave the
     * next greeting without a name.
     */
    @After
    public void ownerBack() {
        ProfileProvider.setOwner("Max Mustermann");
    }

    @Test
    public void startShowsAuthenticationWithOwnerAndSections() {
        Device.start();
        assertEquals("Authentication", title());
        assertEquals("Welcome, Max Mustermann", text("textViewWelcome"));
        // The drawer items follow the menu list that NavigationDrawerFragment sets, with
        // Authentication first.
        assertTrue(Device.screen().contains("drawer (closed): Authentication, Products, Functions, "
                + "Requirements, Bugs, FAQ, Statistics, Search, Information"));
    }

    @Test
    public void loginShowsReturnCodeLoadsProductsAndFunctionsAndOpensDrawer() throws Exception {
        // Both documents are stored directly before the login, so the loading has exactly one
        // product and one function, linked through intern_uuidProdukt, to find.
        http("PUT", "/" + database + "/p1", "{\"Name\":\"Widget\",\"Version\":\"1\",\"intern_Dokumententyp\":\"Produkt\",\"intern_Geloescht\":0}");
        http("PUT", "/" + database + "/f1", "{\"Name\":\"Login\",\"intern_uuidProdukt\":\"p1\",\"intern_Dokumententyp\":\"Funktion\",\"intern_Geloescht\":0}");
        login("ACME");

        assertEquals("Return code: 200", text("textViewStatus"));
        assertToast("Connection successful");
        // The functions URL is built from the products URL. Finding only p1 and f1 as used IDs
        // shows that both lists were loaded from this database.
        String products = ModelController.getDataUrlForFragmentClass(ProductFragment.class, null);
        assertEquals("[p1]", String.valueOf(ModelController.getUsedUUIDs(products)));
        assertEquals("[f1]", String.valueOf(ModelController.getUsedUUIDs(
                ModelController.getDataUrlForFragmentClass(FunctionsFragment.class, products))));
        assertEquals("ACME", ModelController.getClient());
        DrawerLayout drawer = (DrawerLayout) Device.view("drawer_layout");
        assertTrue(drawer.isDrawerOpen(Gravity.START));
    }

    @Test
    public void missingDatabaseGives404AndLeadsBackToAuthentication() throws Exception {
        // This database name is never created and is set before login so that fillLogin types it;
        // CouchDB answers 404 for a database that does not exist.
        database = "missing" + System.nanoTime();
        login("ACME");
        assertEquals("Return code: 404", text("textViewStatus"));
        assertFalse(((DrawerLayout) Device.view("drawer_layout")).isDrawerOpen(Gravity.START));

        // After the failed login, choosing any section leads back to Authentication and shows a
        // toast.
        section("Products");
        assertEquals("Authentication", title());
        assertToast("The connection failed: please log in again");
    }

    @Test
    public void unreachableServerShowsNoAnswer() throws Exception {
        loginWithoutServer();
        assertEquals("No answer from the server", text("textViewStatus"));
        assertToast("Network error");
        // With no HTTP answer at all, the status is -1 rather than an HTTP code.
        assertEquals(-1, ModelController.getConnectionStatus());
    }

    @Test
    public void emptyCustomerOrPortOrNoDeviceOwnerSendsNothing() {
        Device.start();
        // A host name used by no other test step: if it ever became the connection IP, the login
        // would have got past its checks.
        Device.type("editTextIP", "customer.invalid");
        // Only spaces must count as an empty customer.
        Device.type("editTextCustomer", "  ");
        Device.click("buttonLogin");
        assertToast("Please enter a customer");
        assertNotEquals("customer.invalid", ModelController.getConnectionIP());

        Device.type("editTextCustomer", "ACME");
        // With a valid customer, the empty port is the next check that has to stop the login.
        Device.type("editTextPort", "");
        Device.click("buttonLogin");
        assertToast("Please enter a port");
        assertNotEquals("customer.invalid", ModelController.getConnectionIP());

        // a device whose profile has no owner, as a newly started process sees it
        ProfileProvider.setOwner("");
        // Clearing the cached owner and running the application's onCreate again makes the app
        // read the owner anew.
        ReflectionHelpers.setStaticField(Controller.class, "deviceOwner", null);
        RuntimeEnvironment.getApplication().onCreate();
        Device.start();
        // Without an owner, the greeting carries no name.
        assertEquals("Welcome", text("textViewWelcome"));
        Device.type("editTextIP", "owner.invalid");
        Device.type("editTextCustomer", "ACME");
        Device.click("buttonLogin");
        assertToast("Please enter the owner's name in the profile of this device");
        assertNotEquals("owner.invalid", ModelController.getConnectionIP());
    }
}
