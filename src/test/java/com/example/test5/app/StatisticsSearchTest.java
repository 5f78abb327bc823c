/*
 * Stores documents of several types straight into the test database. It then checks that the
 * Statistics screen counts them per type and that Search finds names beginning with the typed text
 * within one chosen type.
 */
package com.example.test5.app;

import static org.junit.Assert.assertEquals;

import com.example.test5.stubs.Device;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class StatisticsSearchTest extends AppTest {

    /**
     * Writes one document under the given id with an HTTP PUT. Type and name vary per call, while
     * customer, product and function stay fixed. deleted is 1 for a deleted record and 0
     * otherwise.
     */
    private void store(String id, String type, String name, int deleted) throws Exception {
        http("PUT", "/" + database + "/" + id, "{\"Name\":\"" + name + "\",\"Kunde\":\"ACME\",\"intern_Dokumententyp\":\""
                + type + "\",\"intern_uuidProdukt\":\"p1\",\"intern_uuidFunktion\":\"f1\",\"intern_Geloescht\":" + deleted + "}");
    }

    @Test
    public void statisticsCountStoredRecordsOfEachType() throws Exception {
        store("p1", "Produkt", "Widget", 0);
        store("p2", "Produkt", "Gadget", 0);
        store("p3", "Produkt", "Old", 1);
        store("f1", "Funktion", "Login", 0);
        store("r1", "Anforderung", "Fast", 0);
        store("b1", "Fehler", "Crash", 0);
        store("b2", "Fehler", "Hang", 0);
        store("b3", "Fehler", "Typo", 0);
        login("ACME");
        section("Statistics");
        assertEquals("Statistics", title());
        // Products give 2 because p3 is deleted. There is 1 function, 1 requirement and 3 bugs.
        // FAQ gives 0 because no Frage was stored.
        assertEquals("2 1 1 3 0", text("textViewCountProducts") + " " + text("textViewCountFunctions") + " "
                + text("textViewCountRequirements") + " " + text("textViewCountBugs") + " " + text("textViewCountFAQ"));
    }

    @Test
    public void searchFindsNamesBeginningWithTheTextInTheChosenType() throws Exception {
        store("p1", "Produkt", "Widget", 0);
        store("f1", "Funktion", "Login", 0);
        store("b1", "Fehler", "Login page blank", 0);
        store("b2", "Fehler", "Logout fails", 0);
        store("b3", "Fehler", "Crash on login", 0);
        store("q1", "Frage", "Login how", 0);
        login("ACME");
        section("Search");
        // Item 4 is picked with no search text, so Search answers with the toast below.
        Device.pick("spinnerDocType", 4);
        Device.click("buttonSearch");
        assertToast("Please fill in all fields");

        Device.type("editTextSearch", "Log");
        Device.click("buttonSearch");
        List<String> found = rows("tableLayoutSearch");
        Collections.sort(found);
        // "Crash on login" contains but does not begin with "Log". "Login" and "Login how" are of
        // other types, so neither is listed. The rows are sorted first, since their order is not
        // fixed.
        assertEquals("[Login page blank ACME, Logout fails ACME]", String.valueOf(found));
    }
}
