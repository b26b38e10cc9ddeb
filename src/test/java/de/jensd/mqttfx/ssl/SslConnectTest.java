/*
 * Connects the shared client model to the TLS listeners of the broker that TlsBrokerTest starts,
 * once per trust mode, with a profile built by profile(). Each connect must end with empty
 * feedback, a connected client, and the client id in the broker log. A second test drives the
 * connection header instead. It checks the lock label after a good connect, then swaps in a CA
 * that did not sign the broker certificate and expects a failed connect with its reason. The model
 * is disconnected and reset after each test.
 */
package de.jensd.mqttfx.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jensd.mqttfx.Fx;
import de.jensd.mqttfx.configuration.ConnectionOptions;
import de.jensd.mqttfx.configuration.ConnectionProfile;
import de.jensd.mqttfx.model.MqttFXAppModel;
import de.jensd.mqttfx.ui.connector.BrokerConnector;

import java.nio.file.Files;

import javafx.concurrent.Worker;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * Each SSL/TLS trust mode of a profile connects to mosquitto's TLS listeners: one that checks
 * the broker certificate only, one that also requires a client certificate of the test CA.
 */
class SslConnectTest extends TlsBrokerTest {

    /**
     * The last three modes present a client certificate, so profile() sends them to the listener
     * that requires one.
     */
    enum Mode { SERVER_SIGNED, SELF_CREATED_CA, TRUSTED_KEYSTORE, CERTIFICATE_FILES_PEM, CERTIFICATE_FILES_DER, KEYSTORE_FILES }

    @ParameterizedTest
    @EnumSource(Mode.class)
    void eachTrustModeConnects(Mode mode) throws Exception {
        ConnectionProfile profile = profile(mode);
        // Server-signed mode relies on the JVM's default trust. withJvmTrust makes the default SSL
        // context trust the test CA only for the duration of the connect, then puts the earlier
        // context back.
        if (mode == Mode.SERVER_SIGNED) {
            certs.withJvmTrust(() -> assertEquals("", Connecting.connect(model, profile)));
        } else {
            assertEquals("", Connecting.connect(model, profile));
        }
        assertTrue(model.getMqttClient().isConnected());
        // Checks the broker side as well: its log must contain "as " followed by this profile's
        // client id.
        assertTrue(Files.readString(broker.dir.resolve("mosquitto.log"))
                .contains("as " + profile.getConnectionOptions().getClientId()));
    }

    @Test
    void headerShowsTheLockAndAWrongCaFailsWithTheReason() throws Exception {
        // The profile list is replaced by the single self-created CA profile, so select(0) picks
        // it; building the view and selecting must happen on the FX thread.
        Parent connector = Fx.call(() -> {
            MqttFXAppModel appModel = app.get(MqttFXAppModel.class);
            appModel.getConnectionProfiles().setAll(profile(Mode.SELF_CREATED_CA));
            Parent view = app.get(BrokerConnector.class).getView();
            ((ComboBox<?>) view.lookup("#connectionProfileComboBox")).getSelectionModel().select(0);
            return view;
        });
        Label lock = (Label) connector.lookup("#secureStatusLabel");
        Label feedback = (Label) connector.lookup("#feedbackLabel");

        Fx.run(() -> ((Button) connector.lookup("#brokerConnectButton")).fire());
        Fx.await("connected", model::isBrokerConnected);
        assertTrue(Fx.call(lock::isVisible));
        assertEquals("secure", Fx.call(() -> lock.getStyleClass().get(0)));
        // Resets the model so the second press starts a fresh connect.
        Connecting.disconnect(model);

        // Edits the profile the model holds, so the next press uses other-ca.pem, which did not
        // sign server.pem.
        model.getConnectionProfile().getConnectionOptions().setSelfCreatedCaFile(certs.file("other-ca.pem"));
        Fx.run(() -> ((Button) connector.lookup("#brokerConnectButton")).fire());
        Fx.await("failure shown", () -> model.getBrokerConnectService().getState() == Worker.State.FAILED);
        assertFalse(model.getMqttClient().isConnected());
        // The second argument puts the actual feedback text into the failure message.
        assertTrue(Fx.call(feedback::getText).contains("certification path"), Fx.call(feedback::getText));
    }

    /**
     * A profile as the profile editor saves it, with exactly one trust mode chosen.
     */
    static ConnectionProfile profile(Mode mode) {
        ConnectionProfile profile = new ConnectionProfile();
        profile.setProfileName("tls " + mode);
        profile.setBrokerAddress("localhost");
        // For example, CERTIFICATE_FILES_DER gives true and uses clientCertPort, while
        // SELF_CREATED_CA gives false and uses tlsPort.
        boolean clientCertificate = mode == Mode.CERTIFICATE_FILES_PEM || mode == Mode.CERTIFICATE_FILES_DER
                || mode == Mode.KEYSTORE_FILES;
        profile.setBrokerPort(String.valueOf(clientCertificate ? clientCertPort : tlsPort));
        ConnectionOptions options = profile.getConnectionOptions();
        options.setEnableSSLTLS(true);
        // Exactly one of the five use flags is true for any mode; CERTIFICATE_FILES_PEM and
        // CERTIFICATE_FILES_DER share the certificate-files flag.
        options.setUseServerSignedCertificate(mode == Mode.SERVER_SIGNED);
        options.setUseSelfCreatedCA(mode == Mode.SELF_CREATED_CA);
        options.setUseTrustedKeystoreFile(mode == Mode.TRUSTED_KEYSTORE);
        options.setUseCertificateFiles(mode == Mode.CERTIFICATE_FILES_PEM || mode == Mode.CERTIFICATE_FILES_DER);
        options.setUseKeystoreFiles(mode == Mode.KEYSTORE_FILES);
        // Every file and password is filled in whatever the mode, so only the flags above decide
        // which ones the connect uses.
        options.setSelfCreatedCaFile(certs.file("ca.pem"));
        options.setTrustedKeystoreOnlyFile(certs.file("trust.p12"));
        options.setTrustedKeystoreOnlyPassword(TestCertificates.PASSWORD);
        // True for every mode except CERTIFICATE_FILES_DER, so KEYSTORE_FILES also gets the .pem
        // names; only the DER mode switches to ca.der, client.der and client.key.der.
        boolean pem = mode != Mode.CERTIFICATE_FILES_DER;
        options.setCertificateFilesPemFormat(pem);
        options.setCaFile(certs.file(pem ? "ca.pem" : "ca.der"));
        options.setClientCertificateFile(certs.file(pem ? "client.pem" : "client.der"));
        options.setClientKeyFile(certs.file(pem ? "client.key" : "client.key.der"));
        options.setTrustedKeystoreFile(certs.file("trust.p12"));
        options.setTrustedKeystorePassword(TestCertificates.PASSWORD);
        options.setClientKeystoreFile(certs.file("client.p12"));
        options.setClientKeystorePassword(TestCertificates.PASSWORD);
        // client.p12 is a PKCS12 keystore, not PEM.
        options.setClientKeystoreFilesPemFormat(false);
        return profile;
    }
}
