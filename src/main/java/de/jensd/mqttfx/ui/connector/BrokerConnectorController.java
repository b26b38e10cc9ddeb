/*
 * Connects the broker connection bar's controls to the app model, the client model and the connect
 * and disconnect services. initialize registers every listener and binding once. The services'
 * state changes drive the feedback label and a status indicator. The connected and running flags
 * lock or unlock the controls. A chosen profile flows from the combo box into both models, and the
 * ad hoc toggle decides whether the client model gets the ad hoc profile or the last saved one.
 * The button handlers restart a service or open the profile editor, and onConnect sets the JVM
 * proxy settings first.
 */
package de.jensd.mqttfx.ui.connector;

import de.jensd.fx.glyphs.GlyphsFactory;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.utils.FontAwesomeIconFactory;
import de.jensd.mqttfx.configuration.AppInfo;
import de.jensd.mqttfx.configuration.ConnectionProfile;
import de.jensd.mqttfx.configuration.ProfileType;
import de.jensd.mqttfx.entities.ConnectionProfileNameComparator;
import de.jensd.mqttfx.model.MqttFXAppModel;
import de.jensd.mqttfx.model.MqttFXClientModel;
import de.jensd.mqttfx.services.BrokerConnectService;
import de.jensd.mqttfx.services.BrokerDisconnectService;
import de.jensd.mqttfx.ui.Stages;
import de.jensd.mqttfx.ui.cells.ConnectionProfileComboBoxCell;
import de.jensd.shichimifx.control.Indicator;
import de.jensd.shichimifx.utils.SimpleInputConstraints;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.ResourceBundle;
import java.util.UUID;

import javafx.beans.binding.BooleanBinding;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrokerConnectorController {

    private final static Logger LOGGER = LoggerFactory.getLogger("BrokerConnectorController");
    @FXML
    private ResourceBundle resources;
    @FXML
    private VBox connectionStatusIndicatorBox;
    @FXML
    private ComboBox<ConnectionProfile> connectionProfileComboBox;
    @FXML
    private Button brokerConnectButton;
    @FXML
    private Button brokerDisconnectButton;
    @FXML
    private Button brokerConnectCancelButton;
    @FXML
    private Button editConnectionProfilesButton;
    @FXML
    private Label feedbackLabel;
    @FXML
    private ProgressIndicator connectionProgress;
    @FXML
    private Label secureStatusLabel;
    @FXML
    private ToggleButton adHocConnectionToggle;
    @FXML
    private HBox profileConnectionBox;
    @FXML
    private HBox adHocConnectionBox;
    @FXML
    private Button adHocConnectButton;
    @FXML
    
    private TextField adHocBrokerAddressField;
    @FXML
    private TextField adHocBrokerPortField;
    
    /**
     * Built in initialize rather than in FXML and placed into connectionStatusIndicatorBox;
     * several listeners below set its result.
     */
    private Indicator connectionStatusIndicator;
    
    @Inject
    private MqttFXAppModel appModel;
    @Inject
    private MqttFXClientModel clientModel;
    @Inject
    private Stages stages;
    /**
     * Both services come from the client model in initialize, so their state is shared with
     * anything else using the same client model.
     */
    private BrokerConnectService connectService;
    private BrokerDisconnectService disconnectService;

    @FXML
    public void initialize() {
        // The same factory is captured by the listeners below to swap icons later.
        GlyphsFactory gf = FontAwesomeIconFactory.get();
        gf.setIcon(adHocConnectionToggle, FontAwesomeIcon.FILE, "1.8em", ContentDisplay.TOP);
        adHocConnectionToggle.setText("");
        // Because the toggle is bound both ways to the model's ad hoc flag below, a change made
        // from either side runs this listener and switches which profile the client model uses.
        adHocConnectionToggle.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                gf.setIcon(adHocConnectionToggle, FontAwesomeIcon.BOLT, "1.8em", ContentDisplay.TOP);
                showAdHocConnectionProfile();
            }
            else {
                gf.setIcon(adHocConnectionToggle, FontAwesomeIcon.FILE, "1.8em", ContentDisplay.TOP);
                showLastConnectionProfile();
            }
        });
        gf.setIcon(editConnectionProfilesButton, FontAwesomeIcon.GEAR, "1.8em", ContentDisplay.TOP);
        editConnectionProfilesButton.setText("");
        
        connectService = clientModel.getBrokerConnectService();
        // Only the three finished states are handled; READY, SCHEDULED and RUNNING match no case,
        // so the label keeps the "Connecting" text set by the handlers.
        connectService.stateProperty().addListener((observable, oldValue, newValue) -> {
            switch (newValue) {
                case SUCCEEDED:
                    feedbackLabel.setText("");
                    connectionStatusIndicator.setResult(Indicator.Result.PASS);
                    break;
                case CANCELLED:
                    feedbackLabel.setText("");
                    connectionStatusIndicator.setResult(Indicator.Result.INDETERMINDED);
                    break;
                case FAILED:
                    feedbackLabel.setText(connectService.getFeedback());
                    connectionStatusIndicator.setResult(Indicator.Result.FAIL);
                    break;
            }
        });

        disconnectService = clientModel.getBrokerDisconnectService();
        // Only a successful disconnect saves the configuration; a cancelled or failed one instead
        // resets the client model.
        disconnectService.stateProperty().addListener((observable, oldValue, newValue) -> {
            switch (newValue) {
                case SUCCEEDED:
                    feedbackLabel.setText("");
                    appModel.saveConfiguration();
                    connectionStatusIndicator.setResult(Indicator.Result.INDETERMINDED);
                    break;
                case CANCELLED:
                    feedbackLabel.setText("");
                    connectionStatusIndicator.setResult(Indicator.Result.INDETERMINDED);
                    clientModel.reset();
                    break;
                case FAILED:
                    clientModel.reset();
                    feedbackLabel.setText(disconnectService.getFeedback());
                    connectionStatusIndicator.setResult(Indicator.Result.FAIL);
                    break;
            }
        });

        // Only a change to true writes a message, picked by the automatic reconnect option;
        // nothing clears it here when the flag goes back to false.
        clientModel.brokerConnectionLostProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                if (clientModel.getConnectionOptions().isAutomaticReconnect()) {
                    feedbackLabel.setText(resources.getString("connection.message.ConnectionLost.Resting"));
                }
                else {
                    feedbackLabel.setText(resources.getString("connection.message.ConnectionLost"));
                }
            }
        });

        // True while either service runs; it shows the progress and cancel button and also feeds
        // the disable bindings further down.
        BooleanBinding serviceRunning = connectService.runningProperty().or(disconnectService.runningProperty());
        connectionProgress.visibleProperty().bind(serviceRunning);
        brokerConnectCancelButton.visibleProperty().bind(serviceRunning);
        
        // Shown only while connected, and starts with the unlocked icon until the first connected
        // change below replaces it.
        secureStatusLabel.visibleProperty().bind(clientModel.brokerConnectedProperty());
        gf.setIcon(secureStatusLabel, FontAwesomeIcon.UNLOCK, "1.5em", ContentDisplay.TOP);
        // The icon and style are recomputed from the current profile's SSL/TLS flag on every
        // connect and disconnect transition. Google Cloud IoT profiles always connect with TLS.
        clientModel.brokerConnectedProperty().addListener((observable, oldValue, newValue) -> {
            boolean secure = clientModel.getConnectionProfile().getConnectionOptions().isEnableSSLTLS()
                    || clientModel.getConnectionProfile().getProfileType() == ProfileType.GOOGLE_CLOUD_IOT;
            FontAwesomeIcon icon = secure ? FontAwesomeIcon.LOCK : FontAwesomeIcon.UNLOCK;
            String styleClass = secure ? "secure" : "unsecure";
            gf.setIcon(secureStatusLabel, icon, "1.5em", ContentDisplay.TOP);
            // setAll replaces the whole style class list, so switching from a TLS profile to a
            // plain one leaves only "unsecure", never both.
            secureStatusLabel.getStyleClass().setAll(styleClass);
        });

        // Created after the service listeners that use it; they only run on a later state change,
        // so it already exists by then.
        connectionStatusIndicator = new Indicator();
        connectionStatusIndicator.setResult(Indicator.Result.INDETERMINDED);
        connectionStatusIndicator.setPrefSize(20, 20);
        // Connected gives PASS, a drop flagged as connection lost gives FAIL, and an ordinary
        // disconnect gives INDETERMINDED; the service listeners may set it again afterwards.
        clientModel.brokerConnectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                connectionStatusIndicator.setResult(Indicator.Result.PASS);
            }
            else if (clientModel.isBrokerConnectionLost()) {
                connectionStatusIndicator.setResult(Indicator.Result.FAIL);
            }
            else {
                connectionStatusIndicator.setResult(Indicator.Result.INDETERMINDED);
            }
        });
        connectionStatusIndicatorBox.getChildren().add(connectionStatusIndicator);
        
        // Selecting here fires the combo box listener below, which sets the same last profile
        // again; a change listener is not told of an equal value, so this does not loop.
        appModel.lastConnectionProfileProperty().addListener((observable, oldValue, newValue) -> {
            connectionProfileComboBox.getSelectionModel().select(newValue);
        });
        // Skipped in ad hoc mode and for the ad hoc profile by name, so that profile never becomes
        // the combo box selection.
        clientModel.connectionProfileProperty().addListener((observable) -> {
            if (!appModel.isAdHocConnection()) {
                if (clientModel.getConnectionProfile() != null
                        && !clientModel.getConnectionProfile().getProfileName().equals(AppInfo.AD_HOC_PROFILE_NAME)) {
                    connectionProfileComboBox.getSelectionModel().select(clientModel.getConnectionProfile());
                }
            }
        });

        // A sorted view over the model's list, so profiles added or removed there show up in the
        // combo box in name order.
        SortedList<ConnectionProfile> sortedConnectionProfiles = new SortedList<ConnectionProfile>(appModel.getConnectionProfiles(), new ConnectionProfileNameComparator());
        connectionProfileComboBox.setItems(sortedConnectionProfiles);
        connectionProfileComboBox.setButtonCell(new ConnectionProfileComboBoxCell());
        connectionProfileComboBox.setCellFactory(listView -> new ConnectionProfileComboBoxCell());
        // A null selection, such as when the selected profile leaves the list, is ignored, so both
        // models keep the previous profile.
        connectionProfileComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                appModel.setLastConnectionProfile(newValue);
                clientModel.setConnectionProfile(newValue);
            }
        });

        // While connected or while a service runs, the profile choice, both connect buttons and
        // the editor are locked, and Disconnect is usable only when connected and idle.
        connectionProfileComboBox.disableProperty().bind(clientModel.brokerConnectedProperty().or(serviceRunning));
        brokerConnectButton.disableProperty().bind(clientModel.brokerConnectedProperty()
                .or(connectionProfileComboBox.getSelectionModel().selectedItemProperty().isNull()).or(serviceRunning));
        // Ad hoc connect also needs both fields to be non-empty.
        adHocConnectButton.disableProperty().bind(clientModel.brokerConnectedProperty()
                .or(adHocBrokerAddressField.textProperty().isEmpty())
                .or(adHocBrokerPortField.textProperty().isEmpty()).or(serviceRunning));
        editConnectionProfilesButton.disableProperty().bind(clientModel.brokerConnectedProperty().or(serviceRunning));
        brokerDisconnectButton.disableProperty().bind(clientModel.brokerConnectedProperty().not().or(serviceRunning));
        appModel.adHocConnectionPropertyProperty().bindBidirectional(adHocConnectionToggle.selectedProperty());
        // Exactly one of the two boxes is visible, depending on the toggle.
        profileConnectionBox.visibleProperty().bind(adHocConnectionToggle.selectedProperty().not());
        adHocConnectionBox.visibleProperty().bind(adHocConnectionToggle.selectedProperty());
        // Only digits can be typed into the port field. It may still be empty, which the disable
        // binding handles.
        SimpleInputConstraints.numbersOnly(adHocBrokerPortField);
        // Pressing ENTER connects only when the Connect button could, so it follows the button's
        // disable binding.
        adHocBrokerAddressField.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER) && !adHocConnectButton.isDisabled()) {
                onAdHocConnect();
            }
        });
        adHocBrokerPortField.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER) && !adHocConnectButton.isDisabled()) {
                onAdHocConnect();
            }
        });
        // Runs whether or not the toggle is on, so replacing the ad hoc profile also hands it to
        // the client model and refills both fields.
        appModel.adHocConnectionProfileProperty().addListener((observable, oldValue, newValue) -> {
            showAdHocConnectionProfile();
        });
    }
    
    /**
     * With no ad hoc profile yet, the fields and the client model's profile stay as they are.
     */
    private void showAdHocConnectionProfile() {
        ConnectionProfile profile = appModel.getAdHocConnectionProfile();
        if (profile != null) {
            clientModel.setConnectionProfile(profile);
            adHocBrokerAddressField.setText(profile.getBrokerAddress());
            adHocBrokerPortField.setText(profile.getBrokerPort());
        }
    }
    
    /**
     * With no last profile, the client model keeps whatever profile it had.
     */
    private void showLastConnectionProfile() {
        ConnectionProfile profile = appModel.getLastConnectionProfile();
        if (profile != null) {
            clientModel.setConnectionProfile(profile);
        }
    }

    @FXML
    public void onShowConnectionProfilesEditor() {
        stages.showConnectionProfilesEditor();
    }

    @FXML
    public void onConnectCancel() {
        LOGGER.info("onConnectCancel");
        // The button shows while either service runs, so it cancels the one that does.
        if (disconnectService.isRunning()) {
            disconnectService.cancel();
        } else {
            connectService.cancel();
        }
    }

    @FXML
    public void onAdHocConnect() {
        LOGGER.info("onAdHocConnect");
        // The state listeners replace this text when the connect finishes.
        feedbackLabel.setText(resources.getString("connection.message.Connecting"));
        ConnectionProfile adHocProfile = appModel.getAdHocConnectionProfile();
        // The first ad hoc connect creates the profile; storing it fires the listener in
        // initialize, which copies it into the client model and the fields.
        if (adHocProfile == null) {
            adHocProfile = new ConnectionProfile();
            adHocProfile.setBrokerAddress(adHocBrokerAddressField.getText());
            adHocProfile.setBrokerPort(adHocBrokerPortField.getText());
            adHocProfile.setProfileName(AppInfo.AD_HOC_PROFILE_NAME);
            appModel.setAdHocConnectionProfile(adHocProfile);
        }
        
        // Set again on every connect, so an address or port edited after the first connect reaches
        // the reused profile.
        adHocProfile.setBrokerAddress(adHocBrokerAddressField.getText());
        adHocProfile.setBrokerPort(adHocBrokerPortField.getText());
        adHocProfile.setProfileName(AppInfo.AD_HOC_PROFILE_NAME);
        
        // A random UUID of 36 characters loses its four hyphens and becomes 32 hex digits, so each
        // ad hoc connect uses a fresh client id.
        String clientId = UUID.randomUUID().toString().replaceAll("-", "");
        adHocProfile.getConnectionOptions().setClientId(clientId);
        clientModel.setConnectionProfile(adHocProfile);
        LOGGER.info("connecting to " + adHocProfile.getBrokerAddress() + " port "+ adHocProfile.getBrokerPort());
        // restart cancels any run in progress, then runs the service again; the button is disabled
        // while a service runs, so normally none is.
        connectService.restart();
    }

    @FXML
    public void onConnect() {
        LOGGER.info("onConnect");
        feedbackLabel.setText(resources.getString("connection.message.Connecting"));
        // Only this path updates the proxy settings, and it does so before the connect service
        // starts; onAdHocConnect reuses whatever settings are already in place.
        updateHttpProxyProperties();
        connectService.restart();
    }

    @FXML
    public void onDisconnect() {
        LOGGER.info("onDisconnect");
        feedbackLabel.setText(resources.getString("connection.message.Disconnecting"));
        // The disconnect state listener saves the configuration on success or resets the client
        // model otherwise.
        disconnectService.restart();
    }

    /**
     * These are JVM-wide properties, so they affect every later HTTP and HTTPS connection in the
     * process, not just this broker connection. A profile with the proxy switched off clears them.
     */
    private void updateHttpProxyProperties() {
        // Clearing all six properties and returning leaves any Authenticator installed earlier in
        // place; that one answers null because it checks the proxy flag again.
        if (!clientModel.getConnectionOptions().isUseProxy()) {
            for (String property : new String[]{"https.proxyHost", "https.proxyPort", "http.proxyHost", "http.proxyPort", "http.proxyUser", "http.proxyPassword"}) {
                System.clearProperty(property);
            }
            return;
        }
        String httpProxyUser = clientModel.getConnectionOptions().getHttpProxyUser();
        String httpProxyPassword = clientModel.getConnectionOptions().getHttpProxyPassword();
        String httpProxyHost = clientModel.getConnectionOptions().getHttpProxyHost();
        String httpProxyPort = clientModel.getConnectionOptions().getHttpProxyPort();
        String httpsProxyHost = clientModel.getConnectionOptions().getHttpsProxyHost();
        String httpsProxyPort = clientModel.getConnectionOptions().getHttpsProxyPort();
        // System.setProperty throws NullPointerException for a null value, so all six options must
        // be non-null; one that is null stops the method after the properties set before it.
        System.setProperty("https.proxyHost", httpsProxyHost);
        System.setProperty("https.proxyPort", httpsProxyPort);
        System.setProperty("http.proxyHost", httpProxyHost);
        System.setProperty("http.proxyPort", httpProxyPort);
        System.setProperty("http.proxyUser", httpProxyUser);
        System.setProperty("http.proxyPassword", httpProxyPassword);
        // Replaces the JVM-wide default Authenticator on each connect that uses a proxy.
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                // Answers only proxy challenges, and only while the current options still use a
                // proxy; credentials are read from the system properties at challenge time, with
                // empty strings if they were cleared.
                if (getRequestorType() == RequestorType.PROXY && clientModel.getConnectionOptions().isUseProxy()) {
                    String user = System.getProperty("http.proxyUser", "");
                    String password = System.getProperty("http.proxyPassword", "");
                    return new PasswordAuthentication(user, password.toCharArray());
                }
                else {
                    return null;
                }
            }
        });
    }
}
