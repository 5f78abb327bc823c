/*
 * Tests the app's login and a product save over HTTPS. Before each test, openssl makes a one-day
 * self-signed certificate for localhost, and socat runs on a free port as a TLS front that
 * decrypts and forwards to the plain server port PORT from AppTest. After each test the front is
 * stopped and the trust-store properties are cleared. The first test shows the certificate refused
 * until the setting to accept self-signed certificates is on, and then accepted only for the name
 * it carries. The second makes the device trust the certificate through a trust store instead.
 */
package com.example.test5.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.widget.CheckBox;

import com.example.test5.stubs.Device;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.ConscryptMode;

/**
 * The login and a save over https, through a TLS front (socat) with a self-signed certificate.
 * Without Conscrypt, whose trusted certificates stay those of the first connection in the process,
 * a test can give the device a trust store of its own (javax.net.ssl.trustStore).
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SslTest extends AppTest {
    private Process tlsFront;
    private int tlsPort;
    private File dir;

    @Before
    public void startTlsFront() throws Exception {
        dir = Files.createTempDirectory("tls").toFile();
        // -nodes leaves the key unencrypted so socat can load it without a passphrase;
        // CN=localhost is the only name the certificate carries.
        run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "1", "-subj", "/CN=localhost",
                "-keyout", dir + "/key.pem", "-out", dir + "/cert.pem");
        // Port 0 lets the system choose a free port; the socket is closed at once so socat can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            tlsPort = socket.getLocalPort();
        }
        // verify=0 stops socat asking clients for a certificate, and fork serves each connection
        // in a child of its own. Output is discarded so a full pipe cannot stall socat.
        tlsFront = new ProcessBuilder("socat", "OPENSSL-LISTEN:" + tlsPort + ",reuseaddr,fork,verify=0,cert="
                + dir + "/cert.pem,key=" + dir + "/key.pem", "TCP:127.0.0.1:" + PORT).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls up to 100 times, 50 ms apart (about 5 s), until socat accepts connections; if it
        // never does, the method still returns and the test fails on its assertions.
        for (int i = 0; i < 100; i++) {
            try (java.net.Socket probe = new java.net.Socket("localhost", tlsPort)) {
                return;
            } catch (java.io.IOException notYet) {
                Thread.sleep(50);
            }
        }
    }

    /**
     * Runs a command to its end and fails the test, with the command in the message, on any exit
     * code other than 0.
     */
    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reading the merged output before waitFor keeps a full pipe from blocking the child.
        process.getInputStream().readAllBytes();
        assertEquals(Arrays.toString(command), 0, process.waitFor());
    }

    @After
    public void stopTlsFront() {
        tlsFront.destroy();
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    /**
     * Host is typed after fillLogin so it replaces what that filled in; the check box is clicked
     * only when unchecked, since a click flips it.
     */
    private void loginOverHttps(String host) {
        fillLogin(tlsPort, "ACME");
        Device.type("editTextIP", host);
        if (!((CheckBox) Device.view("checkBoxUseSSL")).isChecked()) {
            Device.click("checkBoxUseSSL");
        }
        Device.click("buttonLogin");
    }

    @Test
    public void loginAndSaveOverHttpsWithSelfSignedCertificate() throws Exception {
        // not accepted by default
        loginOverHttps("localhost");
        // A refused certificate shows up as no answer.
        assertEquals("No answer from the server", text("textViewStatus"));

        Device.menu("Settings");
        Device.tap("Accept self-signed SSL certificates");
        Device.back();
        // accepted now, but only for the host that it names
        loginOverHttps("127.0.0.1");
        assertEquals("No answer from the server", text("textViewStatus"));
        loginOverHttps("localhost");
        assertEquals("Return code: 200", text("textViewStatus"));

        // Kept to check that accepting self-signed certificates leaves the process-wide default
        // factory in place.
        SSLSocketFactory processDefault = HttpsURLConnection.getDefaultSSLSocketFactory();
        section("Products");
        Device.click("buttonNew");
        Device.type("editTextProduct", "Secure");
        Device.type("editTextVersionNumber", "1");
        Device.click("buttonSave");
        assertEquals("[Secure 1 ACME]", String.valueOf(rows("tableLayoutProducts")));
        assertEquals("Secure", view("docs_of_products").get(0).getString("Name"));
        assertSame(processDefault, HttpsURLConnection.getDefaultSSLSocketFactory());
    }

    @Test
    public void loginOverHttpsWithCertificateTheDeviceTrusts() throws Exception {
        // -noprompt skips keytool's question whether to trust the certificate.
        run("keytool", "-importcert", "-noprompt", "-file", dir + "/cert.pem", "-keystore", dir + "/trusted.p12",
                "-storepass", "changeit");
        System.setProperty("javax.net.ssl.trustStore", dir + "/trusted.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        loginOverHttps("localhost");
        assertEquals("Return code: 200", text("textViewStatus"));
    }
}
