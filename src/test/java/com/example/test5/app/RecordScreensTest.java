/*
 * Tests the record screens for products, functions, requirements, bugs and FAQ entries. For each
 * type, newChangeDelete creates two records through the screen, changes one, deletes the other,
 * and then compares both the list shown and the documents stored. Parent products and functions
 * are put into the database directly, with the fixed IDs p1, p2, f1 and f2, before the login, so
 * the child screens have a parent. A deleted record stays stored with intern_Geloescht 1 and is no
 * longer listed.
 */
package com.example.test5.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.test5.stubs.Device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RecordScreensTest extends AppTest {

    @Test
    public void products() throws Exception {
        // Products have no parent, hence the two nulls; Version is the stored key of the last
        // field, the one that gets changed.
        newChangeDelete("Products", "tableLayoutProducts", "textViewProduct", "product", "Produkt", null, null,
                "Version", "editTextProduct", "editTextVersionNumber");
    }

    @Test
    public void functionsOfTheProduct() throws Exception {
        storeProduct();
        // Functions point to their product through intern_uuidProdukt; the developer field is
        // typed last, so it is the one changed.
        newChangeDelete("Functions", "tableLayoutFunctions", "textViewFunction", "function", "Funktion",
                "intern_uuidProdukt", "p1", "Entwickler",
                "editTextFunction", "editTextModule", "editTextDescription", "editTextDeveloper");
        // The heading names the parent in use, here the only stored product.
        assertEquals("Functions of the product Widget", text("textViewFunctionChoice"));
    }

    @Test
    public void requirementsOfTheFunction() throws Exception {
        storeProductAndFunction();
        // Requirements, bugs and FAQ entries all point to their function through
        // intern_uuidFunktion.
        newChangeDelete("Requirements", "tableLayoutRequirements", "textViewRequirement", "requirement", "Anforderung",
                "intern_uuidFunktion", "f1", "Status",
                "editTextRequirement", "editTextPriority", "editTextDescription", "editTextStatus");
        assertEquals("Requirements of the function Login", text("textViewRequirementChoice"));
    }

    @Test
    public void bugsOfTheFunction() throws Exception {
        storeProductAndFunction();
        newChangeDelete("Bugs", "tableLayoutBugs", "textViewBug", "bug", "Fehler", "intern_uuidFunktion", "f1", "Status",
                "editTextBug", "editTextPriority", "editTextDescription", "editTextComment");
        assertEquals("Bugs of the function Login", text("textViewBugChoice"));
    }

    @Test
    public void faqOfTheFunction() throws Exception {
        storeProductAndFunction();
        newChangeDelete("FAQ", "tableLayoutFAQ", "textViewFAQ", "faq", "Frage", "intern_uuidFunktion", "f1", "Kommentar",
                "editTextFAQ", "editTextAnswer", "editTextDescription", "editTextComment");
        assertEquals("FAQ of the function Login", text("textViewFAQChoice"));
    }

    @Test
    public void mandatoryFieldsAndTheChosenParent() throws Exception {
        storeProduct();
        // A second product with a function of its own, so the test can tell choosing a parent
        // apart from taking the first one.
        storeProduct("p2", "Gadget");
        storeFunction("f2", "Print", "p2");
        login("ACME");

        // a field left empty: nothing is sent
        section("Products");
        Device.click("buttonNew");
        Device.type("editTextProduct", "Half");
        Device.click("buttonSave");
        assertToast("Please fill in all fields");
        // The view still holds only the two directly stored products, so the half-filled record
        // was not saved.
        assertEquals(2, view("docs_of_products").size());

        // the product chosen by its radio button is the parent of the functions shown
        select("tableLayoutProducts", "Gadget");
        section("Functions");
        assertEquals("Functions of the product Gadget", text("textViewFunctionChoice"));
        // The row of f2 shows its name, module, description, developer and customer.
        assertEquals("[Print M D E ACME]", String.valueOf(rows("tableLayoutFunctions")));
    }

    private void storeProduct() throws Exception {
        storeProduct("p1", "Widget");
    }

    private void storeProductAndFunction() throws Exception {
        storeProduct();
        storeFunction("f1", "Login", "p1");
    }

    private void storeProduct(String id, String name) throws Exception {
        http("PUT", "/" + database + "/" + id, "{\"Name\":\"" + name + "\",\"Version\":\"1\",\"Kunde\":\"ACME\","
                + "\"intern_Dokumententyp\":\"Produkt\",\"intern_Geloescht\":0}");
    }

    private void storeFunction(String id, String name, String productId) throws Exception {
        http("PUT", "/" + database + "/" + id, "{\"Name\":\"" + name + "\",\"Modul\":\"M\",\"Beschreibung\":\"D\",\"Entwickler\":\"E\","
                + "\"intern_uuidProdukt\":\"" + productId + "\",\"Kunde\":\"ACME\",\"intern_Dokumententyp\":\"Funktion\",\"intern_Geloescht\":0}");
    }

    /**
     * On a record screen: two new records, Alpha and Beta, then Beta's last field changed and
     * Alpha deleted; checks the list, the headings and what the server holds.
     */
    private void newChangeDelete(String section, String table, String heading, String kind, String docType,
                                 String parentKey, String parentId, String lastKey, String... fields) throws Exception {
        login("ACME");
        section(section);
        assertEquals(section, title());
        for (String name : new String[]{"Alpha", "Beta"}) {
            Device.click("buttonNew");
            // The expected heading is found by resource name: title_new_ plus kind, for example
            // title_new_product.
            assertEquals(string("title_new_" + kind), text(heading));
            Device.type(fields[0], name);
            for (int i = 1; i < fields.length; i++) {
                // The other fields get v1, v2 and so on by position, so a new function's fields
                // read Alpha, v1, v2, v3.
                Device.type(fields[i], "v" + i);
            }
            Device.click("buttonSave");
        }
        List<String> shown = rows(table);
        // The list is sorted so the checks do not depend on the order the screen shows.
        Collections.sort(shown);
        assertEquals(2, shown.size());
        assertTrue(shown.get(0), shown.get(0).startsWith("Alpha v1"));

        select(table, "Beta");
        Device.click("buttonChange");
        assertEquals(string("title_change_" + kind), text(heading));
        assertEquals("Beta", text(fields[0]));
        // Only the last field is changed.
        Device.type(fields[fields.length - 1], "changed");
        Device.click("buttonSave");
        // After a change is saved, the heading is back to the title for a new record.
        assertEquals(string("title_new_" + kind), text(heading));

        select(table, "Alpha");
        Device.click("buttonDelete");
        // Confirms the delete dialog.
        Device.tap("Delete");
        StringBuilder beta = new StringBuilder("Beta");
        // The fields between the first and the last keep their typed values; for functions the
        // expected row is Beta v1 v2 changed ACME.
        for (int i = 1; i < fields.length - 1; i++) {
            beta.append(" v").append(i);
        }
        assertEquals("[" + beta + " changed ACME]", String.valueOf(rows(table)));

        JSONArray all = new JSONObject(http("GET", "/" + database + "/_all_docs?include_docs=true", null)).getJSONArray("rows");
        List<String> stored = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject doc = all.getJSONObject(i).getJSONObject("doc");
            // Only documents of this type that were made through the screen are counted; the
            // directly stored p1, p2, f1 and f2 are skipped.
            if (!docType.equals(doc.optString("intern_Dokumententyp")) || doc.getString("_id").matches("[pf][12]")) {
                continue;
            }
            stored.add(doc.getString("Name") + " " + doc.getString(lastKey) + " " + doc.getInt("intern_Geloescht"));
            assertEquals("ACME", doc.getString("Kunde"));
            assertEquals("Max Mustermann", doc.getString("intern_Ersteller"));
            assertEquals("Max Mustermann", doc.getString("intern_ZuletztModifiziertVon"));
            // The modification time has the form dd.MM.yyyy, HH:mm:ss.
            assertTrue(doc.getString("intern_ZuletztModifiziertUm").matches("\\d\\d\\.\\d\\d\\.\\d{4}, \\d\\d:\\d\\d:\\d\\d"));
            if (parentKey != null) {
                assertEquals(parentId, doc.getString(parentKey));
            }
        }
        Collections.sort(stored);
        // Alpha keeps its last typed value, for example v3 with four fields, and is marked deleted
        // with 1; Beta holds changed and 0.
        assertEquals("[Alpha " + "v" + (fields.length - 1) + " 1, Beta changed 0]",
                String.valueOf(stored));
    }

    private String string(String name) {
        android.content.Context context = Device.current();
        // The string resource is looked up by name at run time, because the kind is known only as
        // text.
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }

    /** Chooses the record whose row begins with the name by its radio button. */
    private void select(String table, String name) {
        List<String> shown = rows(table);
        for (int i = 0; i < shown.size(); i++) {
            // Matching the name plus a space keeps Alpha from matching a row that begins with
            // Alphabet.
            if (shown.get(i).startsWith(name + " ")) {
                // rows skips the table's first child, so list index i is table row i + 1.
                Device.row(i + 1);
                return;
            }
        }
        throw new AssertionError(name + " not in " + shown);
    }
}
