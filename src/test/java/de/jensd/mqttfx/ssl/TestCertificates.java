package de.jensd.mqttfx.ssl;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * A test CA with broker and client certificates, the same in other forms, and the key pairs of
 * the Google Cloud IoT tests: made once per test run with openssl and keytool in a temporary
 * folder. Files: ca.pem ca.der other-ca.pem server.pem server.key client.pem client.der
 * client.key client.key.der trust.p12 client.p12 (both with PASSWORD), rsa_private_pkcs8
 * rsa_public.der ec_private_pkcs8 ec_public.der.
 */
public final class TestCertificates {

    /**
     * Password of both trust.p12 and client.p12.
     */
    public static final String PASSWORD = "secret";
    /**
     * One set of files per JVM, shared by all test classes.
     */
    private static TestCertificates made;

    public final Path dir;

    private TestCertificates(Path dir) {
        this.dir = dir;
    }

    /**
     * synchronized so that concurrent first calls make only one folder.
     */
    public static synchronized TestCertificates get() throws Exception {
        if (made == null) {
            TestCertificates certificates = new TestCertificates(Files.createTempDirectory("certs"));
            certificates.make();
            // Assigned only after make succeeds, so a failed make is retried in a fresh folder on
            // the next call.
            made = certificates;
        }
        return made;
    }

    private void make() throws Exception {
        // keytool of the running JDK, not whatever is on the PATH.
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        // -nodes leaves keys unencrypted so mosquitto and the client read them without a
        // passphrase; -days 2 keeps the certificates valid for two days.
        run("openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.pem -days 2 -subj /CN=Test-CA");
        run("openssl req -x509 -newkey rsa:2048 -nodes -keyout other-ca.key -out other-ca.pem -days 2 -subj /CN=Other-CA");
        run("openssl req -newkey rsa:2048 -nodes -keyout server.key -out server.csr -subj /CN=localhost"
                + " -addext subjectAltName=DNS:localhost,IP:127.0.0.1");
        // -copy_extensions copy carries the SAN from the request into the certificate; without it
        // the SAN is dropped.
        run("openssl x509 -req -in server.csr -CA ca.pem -CAkey ca.key -CAcreateserial -copy_extensions copy -days 2 -out server.pem");
        run("openssl req -newkey rsa:2048 -nodes -keyout client.key -out client.csr -subj /CN=client");
        // -CAcreateserial reuses the ca.srl made by the server signing, so the two certificates
        // get different serials.
        run("openssl x509 -req -in client.csr -CA ca.pem -CAkey ca.key -CAcreateserial -days 2 -out client.pem");
        run("openssl x509 -in ca.pem -outform DER -out ca.der");
        run("openssl x509 -in client.pem -outform DER -out client.der");
        // Unencrypted PKCS#8 in DER, the form the DER mode reads.
        run("openssl pkcs8 -topk8 -nocrypt -in client.key -outform DER -out client.key.der");
        // client.p12 holds the client certificate and key under the alias "client".
        run("openssl pkcs12 -export -in client.pem -inkey client.key -name client -out client.p12 -passout pass:" + PASSWORD);
        // trust.p12 holds only the CA certificate.
        run(keytool + " -importcert -noprompt -alias ca -file ca.pem -keystore trust.p12 -storetype PKCS12 -storepass " + PASSWORD);
        run("openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out rsa.pem");
        run("openssl genpkey -algorithm EC -pkeyopt ec_paramgen_curve:P-256 -out ec.pem");
        // Each kind yields a PKCS#8 DER private key without a file extension and a DER public key.
        for (String kind : List.of("rsa", "ec")) {
            run("openssl pkcs8 -topk8 -nocrypt -in " + kind + ".pem -outform DER -out " + kind + "_private_pkcs8");
            run("openssl pkey -in " + kind + ".pem -pubout -outform DER -out " + kind + "_public.der");
        }
    }

    private void run(String command) throws Exception {
        // Arguments are split on single spaces, so no argument may contain one. Relative names
        // resolve in dir. make.log is overwritten by each command, so a failure shows only the
        // failing command's output.
        Process process = new ProcessBuilder(command.split(" ")).directory(dir.toFile())
                .redirectErrorStream(true).redirectOutput(dir.resolve("make.log").toFile()).start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException(command + " failed: " + Files.readString(dir.resolve("make.log")));
        }
    }

    public String file(String name) {
        return dir.resolve(name).toString();
    }

    /**
     * mosquitto.conf lines of a TLS listener with the broker certificate of the test CA, and of
     * one that also requires a client certificate of the test CA unless its port is 0. mosquitto
     * stays root so that it can read the files of the temporary folder.
     */
    public String[] tlsListeners(int port, int clientCertificatePort) {
        List<String> lines = new ArrayList<>(List.of("user root"));
        // Both listeners get the same CA and broker certificate; only the one on
        // clientCertificatePort requires a client certificate.
        for (int listener : new int[]{port, clientCertificatePort}) {
            lines.addAll(List.of("listener " + listener + " 127.0.0.1", "cafile " + file("ca.pem"),
                    "certfile " + file("server.pem"), "keyfile " + file("server.key"),
                    "require_certificate " + (listener == clientCertificatePort)));
        }
        return lines.toArray(new String[0]);
    }

    public interface Action {

        void run() throws Exception;
    }

    /**
     * Runs the action with the JVM trusting the test CA only, as -Djavax.net.ssl.trustStore would
     * make it: the trust store properties and the default SSL context are set and put back after.
     */
    public void withJvmTrust(Action action) throws Exception {
        // Kept so the JVM default can be put back afterwards.
        SSLContext defaultContext = SSLContext.getDefault();
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file("trust.p12"))) {
            trustStore.load(in, PASSWORD.toCharArray());
        }
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trustStore);
        SSLContext context = SSLContext.getInstance("TLS");
        // Trust managers only; no key managers, so no client certificate is sent.
        context.init(null, trustManagers.getTrustManagers(), null);
        // Both the properties and the default context are set, so code reading either one sees the
        // test CA.
        System.setProperty("javax.net.ssl.trustStore", file("trust.p12"));
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        SSLContext.setDefault(context);
        try {
            action.run();
        } finally {
            // Runs even when the action throws. The properties are cleared, not restored, so any
            // values set before the call are lost.
            SSLContext.setDefault(defaultContext);
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }
}
