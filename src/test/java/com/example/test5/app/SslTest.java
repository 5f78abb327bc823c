package com.example.test5.app;

import static org.junit.Assert.assertEquals;

import com.example.test5.stubs.Device;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The login and a save over https, through a TLS front (socat) with a self-signed certificate. */
public class SslTest extends AppTest {
    private Process tlsFront;
    private int tlsPort;

    @Before
    public void startTlsFront() throws Exception {
        File dir = Files.createTempDirectory("tls").toFile();
        run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "1", "-subj", "/CN=localhost",
                "-keyout", dir + "/key.pem", "-out", dir + "/cert.pem");
        try (ServerSocket socket = new ServerSocket(0)) {
            tlsPort = socket.getLocalPort();
        }
        tlsFront = new ProcessBuilder("socat", "OPENSSL-LISTEN:" + tlsPort + ",reuseaddr,fork,verify=0,cert="
                + dir + "/cert.pem,key=" + dir + "/key.pem", "TCP:127.0.0.1:" + PORT).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 100; i++) {
            try (java.net.Socket probe = new java.net.Socket("localhost", tlsPort)) {
                return;
            } catch (java.io.IOException notYet) {
                Thread.sleep(50);
            }
        }
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getInputStream().readAllBytes();
        assertEquals(Arrays.toString(command), 0, process.waitFor());
    }

    @After
    public void stopTlsFront() {
        tlsFront.destroy();
    }

    @Test
    public void loginAndSaveOverHttpsWithSelfSignedCertificate() throws Exception {
        fillLogin(tlsPort, "ACME");
        Device.click("checkBoxUseSSL");
        Device.click("buttonLogin");
        assertEquals("Return code: 200", text("textViewStatus"));

        section("Products");
        Device.click("buttonNew");
        Device.type("editTextProduct", "Secure");
        Device.type("editTextVersionNumber", "1");
        Device.click("buttonSave");
        assertEquals("[Secure 1 ACME]", String.valueOf(rows("tableLayoutProducts")));
        assertEquals("Secure", view("docs_of_products").get(0).getString("Name"));
    }
}
