/*
 * Drives the connection profiles editor of the main window through its form fields, buttons and
 * profile list. Results are checked in the app model, the client's current profile, the header
 * combo box and the saved configuration. One test edits a new profile in every group and reads it
 * back after a restart. The others cover revert, close, delete and history clearing, histories
 * added while the editor is open, and the certificate and keystore checks. The helpers at the end
 * run each form action on the FX thread and find fields by id through MainWindow.node.
 */
package de.jensd.mqttfx.ui.profileeditor;

import static de.jensd.mqttfx.ui.MainWindow.click;
import static de.jensd.mqttfx.ui.MainWindow.node;
import static de.jensd.mqttfx.ui.Views.button;
import static de.jensd.mqttfx.ui.Views.reveal;
import static de.jensd.mqttfx.ui.Views.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jensd.mqttfx.App;
import de.jensd.mqttfx.Fx;
import de.jensd.mqttfx.configuration.ConnectionOptions;
import de.jensd.mqttfx.configuration.ConnectionProfile;
import de.jensd.mqttfx.configuration.ProfileType;
import de.jensd.mqttfx.entities.Topic;
import de.jensd.mqttfx.model.MqttFXAppModel;
import de.jensd.mqttfx.ui.MainWindow;
import de.jensd.mqttfx.ui.Stages;

import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class ConnectionProfilesEditorTest {

    @Test
    void aNewProfileIsEditedInEveryGroupAppliedAndKeptOverARestart() throws Exception {
        // first is created outside the try, so its configFile can still be copied once the window
        // is closed.
        App first = App.start();
        try (MainWindow window = MainWindow.start(first, 1883)) {
            Parent editor = open(window);
            // A new profile starts with the name New Profile in the form.
            click(editor, "newProfileButton");
            assertEquals("New Profile", Fx.call(() -> text(editor, "profileNameField")));
            type(editor, "profileNameField", "Test profile");
            type(editor, "brokerPortField", "1884");
            // An empty client id must disable OK and mark the field with the error style class.
            type(editor, "clientIdField", "");
            assertTrue(Fx.call(() -> node(editor, "okButton").isDisabled()));
            assertTrue(Fx.call(() -> node(editor, "clientIdField").getStyleClass().contains("error")));
            Fx.run(() -> button(editor, "connectoptions.editor.button.Generate").fire());
            // Generate must fill a client id of 32 characters.
            assertEquals(32, Fx.call(() -> text(editor, "clientIdField")).length());
            // An empty connection timeout must disable Apply; 30 then makes the field valid again.
            type(editor, "connectionTimeoutField", "");
            assertTrue(Fx.call(() -> node(editor, "applyButton").isDisabled()));
            type(editor, "connectionTimeoutField", "30");
            type(editor, "userNameField", "user");
            type(editor, "passwordField", "secret");
            type(editor, "lastWillField", "will/topic");
            type(editor, "testamentArea", "gone");
            // The choice box holds the QoS as the string "1"; after the restart it is read back as
            // the integer 1.
            Fx.run(() -> ((ChoiceBox<String>) node(editor, "lwtQosChoiceBox")).setValue("1"));
            // The proxy and SSL/TLS choices made here must all read back as true after the
            // restart.
            select(editor, "useProxyCheckBox");
            select(editor, "httpsProxyRadioButton");
            type(editor, "httpsProxyHostField", "proxy.local");
            type(editor, "httpsProxyPortField", "3128");
            select(editor, "enableSSLTLSCheckBox");
            // After switching the profile type to Google Cloud IoT, the test waits until the
            // project id field can be found before typing into it.
            Fx.run(() -> ((ComboBox<ProfileType>) node(editor, "profileTypeComboBox")).setValue(ProfileType.GOOGLE_CLOUD_IOT));
            Fx.await("the Google Cloud IoT tab", () -> node(editor, "gcpProjectIdField") != null);
            type(editor, "gcpProjectIdField", "project-1");
            // Apply must store the form into the profile and make it the client's current profile,
            // as the checks below show.
            click(editor, "applyButton");

            // the header and the publish and subscribe views follow the applied profile
            MqttFXAppModel appModel = window.appModel;
            assertEquals(ProfileType.GOOGLE_CLOUD_IOT, Fx.call(appModel::getProfileType));
            assertEquals("Test profile", Fx.call(() -> window.client.getConnectionProfile().getProfileName()));
            Parent bar = window.connector();
            assertEquals("Test profile", Fx.call(() -> headerCombo(bar).getValue().getProfileName()));
            // The expected order is plain String order, capitals before lowercase, so the new
            // profile sits between the two defaults.
            assertEquals(List.of("M2M Eclipse", "Test profile", "local mosquitto"), Fx.call(() -> names(editor)));
            type(editor, "brokerAddressField", "127.0.0.2");
            click(editor, "okButton");
            assertFalse(Fx.call(() -> editor.getScene().getWindow().isShowing()));
            // The configuration is saved explicitly on the FX thread before the window closes, so
            // the copy below holds every change.
            Fx.run(window.appModel::saveConfiguration);
        }
        Thread.sleep(200);

        App second = App.start();
        Files.createDirectories(second.configFile().getParent());
        // The second App reads a copy of the first one's file, which stands for a restart.
        Files.copy(first.configFile(), second.configFile());
        try (second) {
            MqttFXAppModel appModel = Fx.call(() -> second.get(MqttFXAppModel.class));
            assertTrue(Fx.call(appModel::loadConfiguration));
            ConnectionProfile profile = appModel.findConnectionProfileByName("Test profile");
            assertEquals("1884", profile.getBrokerPort());
            assertEquals(ProfileType.GOOGLE_CLOUD_IOT, profile.getProfileType());
            assertEquals("project-1", profile.getGoogleCloudIotOptions().getProjectId());
            // The bridge port was never typed, so 8883 comes from the Google Cloud IoT options
            // themselves.
            assertEquals(8883, profile.getGoogleCloudIotOptions().getMqttBridgePort());
            assertEquals("127.0.0.2", profile.getBrokerAddress());
            ConnectionOptions options = profile.getConnectionOptions();
            // One list compares all ten options at once, so a failure shows every saved value side
            // by side.
            assertEquals(List.of("user", "secret", "will/topic", "gone", 1, "proxy.local", "3128", true, true, true),
                    List.of(options.getUserName(), options.getPassword(), options.getLastWillDestination(), options.getTestament(),
                            options.getLwtQos(), options.getHttpsProxyHost(), options.getHttpsProxyPort(), options.isUseProxy(),
                            options.isUseHttpsProxy(), options.isEnableSSLTLS()));
        }
    }

    @Test
    void revertCancelDeleteAndClearingHistoryTouchOnlyTheEditedProfile() throws Exception {
        try (MainWindow window = MainWindow.start(App.start(), 1883)) {
            // current is the client's profile object at start; it is kept to check that edits to
            // other profiles leave its lists alone.
            ConnectionProfile current = Fx.call(window.client::getConnectionProfile);
            assertEquals("local mosquitto", current.getProfileName());
            Parent editor = open(window);
            // Picking a profile loads it into the form; Revert must then throw away the typed
            // name.
            pick(editor, "M2M Eclipse");
            type(editor, "profileNameField", "changed");
            click(editor, "revertButton");
            assertEquals("M2M Eclipse", Fx.call(() -> text(editor, "profileNameField")));

            // clearing the subscription history clears the edited copy, not the client's profile
            click(editor, "clearSubscriptionTopicsHistoryButton");
            // current keeps its single subscription topic, both before and after the Apply below.
            assertEquals(List.of("home/garden/fountain"), topics(current));
            click(editor, "applyButton");
            ConnectionProfile m2m = Fx.call(() -> window.appModel.findConnectionProfileByName("M2M Eclipse"));
            // Apply must carry the cleared history into the stored M2M Eclipse profile.
            assertTrue(m2m.getRecentSubscriptionTopics().isEmpty());
            assertEquals(List.of("home/garden/fountain"), topics(current));

            type(editor, "profileNameField", "not kept");
            // Close must drop the name that was typed but never applied.
            click(editor, "closeButton");
            assertEquals("M2M Eclipse", m2m.getProfileName());

            // applying made M2M Eclipse the client's profile; the user picks the other one again
            Parent bar = window.connector();
            // Selecting current in the header combo box must make it the client's profile again
            // before M2M Eclipse is deleted.
            Fx.run(() -> headerCombo(bar).getSelectionModel().select(current));
            assertEquals(current, Fx.call(window.client::getConnectionProfile));
            Parent reopened = open(window);
            pick(reopened, "M2M Eclipse");
            // Deleting must remove the profile from both the editor's list and the header combo
            // box.
            click(reopened, "deleteProfileButton");
            assertEquals(List.of("local mosquitto"), Fx.call(() -> names(reopened)));
            assertEquals(List.of("local mosquitto"), Fx.call(() -> headerCombo(bar).getItems().stream()
                    .map(ConnectionProfile::getProfileName).collect(Collectors.toList())));
            // closing the editor does not bring the deleted profile back into the form
            click(reopened, "closeButton");
            open(window);
            assertEquals("", Fx.call(() -> text(reopened, "profileNameField")));
            // the client's current profile keeps its history
            assertEquals(List.of("home/garden/fountain"), topics(current));
            // The publish history of current must also be unchanged.
            assertEquals(List.of("home/garden/fountain"), current.getRecentPublishTopics());

            // an applied change reaches the client's lists of the current profile
            pick(reopened, "local mosquitto");
            // Clearing the publish history and applying it to the client's own profile must empty
            // the client's live list; List.copyOf takes a snapshot of it on the FX thread.
            click(reopened, "clearPublishTopicsHistoryButton");
            click(reopened, "applyButton");
            assertEquals(List.of(), Fx.call(() -> List.copyOf(window.client.getRecentPublishTopics())));
        }
    }

    @Test
    void historiesGainedAfterTheEditorLoadedSurviveApply() throws Exception {
        try (MainWindow window = MainWindow.start(App.start(), 1883)) {
            // Opening and closing the editor once makes it load before the histories grow, which
            // is the case this test is about.
            click(open(window), "closeButton");
            Fx.run(() -> {
                // These topics are added through the client after the editor has loaded its
                // profile.
                window.client.addRecentPublishTopic("gained/publish");
                window.client.addRecentSubscriptionTopic(new Topic("gained/subscribe"));
            });
            Parent editor = open(window);
            // The keep-alive change gives Apply something to write.
            type(editor, "keepAliveIntervalField", "30");
            click(editor, "applyButton");
            ConnectionProfile current = Fx.call(window.client::getConnectionProfile);
            // Apply must keep the topics gained meanwhile rather than write back the lists the
            // editor loaded earlier.
            assertTrue(current.getRecentPublishTopics().contains("gained/publish"));
            assertTrue(topics(current).contains("gained/subscribe"));
        }
    }

    @Test
    void aSelectedCertificateGroupShowsItsFieldsAndNeedsThemFilled() throws Exception {
        try (MainWindow window = MainWindow.start(App.start(), 1883)) {
            Parent editor = open(window);
            // the loaded profile shows as unchanged
            assertTrue(Fx.call(() -> node(editor, "applyButton").isDisabled()));
            select(editor, "enableSSLTLSCheckBox");
            // Turning SSL/TLS on counts as a change and enables Apply.
            assertFalse(Fx.call(() -> node(editor, "applyButton").isDisabled()));

            // Choosing certificates while the CA field is empty must disable Apply and mark the
            // field with the error class.
            select(editor, "certificatesRadioButton");
            // reveal selects the tabs that hold the field; shown then checks that no node above it
            // is hidden and no titled pane is collapsed.
            Fx.run(() -> reveal(node(editor, "caFileTextField")));
            assertTrue(Fx.call(() -> shown(node(editor, "caFileTextField"))));
            assertTrue(Fx.call(() -> node(editor, "applyButton").isDisabled()));
            assertTrue(Fx.call(() -> node(editor, "caFileTextField").getStyleClass().contains("error")));
            // All three certificate files must be filled before Apply is enabled again.
            type(editor, "caFileTextField", "/ca.pem");
            type(editor, "clientCertificateFileTextField", "/client.pem");
            type(editor, "clientKeyFileTextField", "/client.key");
            assertFalse(Fx.call(() -> node(editor, "applyButton").isDisabled()));

            // Keystores need their own three fields filled, even though the certificate fields are
            // still filled.
            select(editor, "keystoresRadioButton");
            assertTrue(Fx.call(() -> node(editor, "applyButton").isDisabled()));
            type(editor, "trustedKeystoreFileField", "/trust.jks");
            type(editor, "clientKeystoreFileField", "/client.jks");
            type(editor, "clientKeystorePasswordField", "secret");
            assertFalse(Fx.call(() -> node(editor, "applyButton").isDisabled()));
            click(editor, "applyButton");
            ConnectionOptions options = Fx.call(() -> window.client.getConnectionProfile().getConnectionOptions());
            // Apply must store the keystore choice and its files in the client's profile.
            assertTrue(options.isUseKeystoreFiles());
            assertEquals("/trust.jks", options.getTrustedKeystoreFile());

            // a blank file name passes the form's check but not the profile's, and is not applied
            select(editor, "certificatesRadioButton");
            // A single space is not empty, so the form accepts it; the profile refuses it and
            // keeps its earlier settings.
            type(editor, "caFileTextField", " ");
            click(editor, "applyButton");
            click(editor, "revertButton");
            // options is the object read after the earlier Apply; it must still report keystores
            // and /ca.pem.
            assertTrue(options.isUseKeystoreFiles());
            assertEquals("/ca.pem", options.getCaFile());
            click(editor, "closeButton");
        }
    }

    /** Opens the editor as the gear button does; returns its root. */
    static Parent open(MainWindow window) throws Exception {
        return Fx.call(() -> {
            Stages stages = window.app.get(Stages.class);
            stages.showConnectionProfilesEditor();
            Stage stage = stages.getConnectionProfilesEditorStage();
            return stage.getScene().getRoot();
        });
    }

    /** Chooses a profile in the list with a click. */
    static void pick(Parent editor, String name) throws Exception {
        // forEach selects every profile with that name, so with duplicate names the last one stays
        // selected; the single-click MOUSE_CLICKED event is then fired at the list.
        Fx.run(() -> {
            ListView<ConnectionProfile> list = node(editor, "connectionProfilesListView");
            list.getItems().stream().filter(p -> name.equals(p.getProfileName())).forEach(list.getSelectionModel()::select);
            list.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, false, false, false, null));
        });
    }

    static void type(Parent view, String id, String text) throws Exception {
        // Sets the text on the FX thread, so listeners on the text property react as they do to
        // typing.
        Fx.run(() -> ((TextInputControl) node(view, id)).setText(text));
    }

    /**
     * fire toggles a check box or selects a radio button, as a click does, and runs its action.
     */
    static void select(Parent view, String id) throws Exception {
        Fx.run(() -> ((ButtonBase) node(view, id)).fire());
    }

    /**
     * Has no Fx wrapper of its own, so it must be called inside Fx.call.
     */
    private static String text(Parent view, String id) {
        return ((TextInputControl) node(view, id)).getText();
    }

    private static List<String> names(Parent editor) {
        ListView<ConnectionProfile> list = node(editor, "connectionProfilesListView");
        return list.getItems().stream().map(ConnectionProfile::getProfileName).collect(Collectors.toList());
    }

    /**
     * The combo box's item type cannot be checked at run time, hence the suppressed warning.
     */
    @SuppressWarnings("unchecked")
    private static ComboBox<ConnectionProfile> headerCombo(Parent bar) {
        return (ComboBox<ConnectionProfile>) node(bar, "connectionProfileComboBox");
    }

    /**
     * Reads the topic names on the FX thread, where the profile's lists are also changed.
     */
    private static List<String> topics(ConnectionProfile profile) throws Exception {
        return Fx.call(() -> profile.getRecentSubscriptionTopics().stream().map(Topic::getName).collect(Collectors.toList()));
    }
}
