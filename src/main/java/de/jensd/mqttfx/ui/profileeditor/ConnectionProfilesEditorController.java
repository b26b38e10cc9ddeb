/*
 * Backs a dialog for creating, editing, deleting and saving MQTT connection profiles, with a
 * name-sorted list of profiles beside a form of broker, Google Cloud IoT, credential, last-will,
 * proxy and SSL/TLS settings. Loading a profile stores the list's instance as the original, keeps
 * a duplicate as the edited copy that holds topic history, and fills the form from the original.
 * Every form change rebuilds a profile from the form and compares it with the original to set the
 * dirty flag, which with ControlsFX validation enables OK, Apply and Revert. Apply writes the form
 * back into the original, checks the connection options with Bean Validation, saves the
 * configuration and reloads the form. The FXML controls, the injected models and initialize must
 * all be in place before any other method runs.
 */
package de.jensd.mqttfx.ui.profileeditor;

import de.jensd.fx.glyphs.GlyphsFactory;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.utils.FontAwesomeIconFactory;
import de.jensd.mqttfx.configuration.ConnectionOptions;
import de.jensd.mqttfx.configuration.ConnectionProfile;
import de.jensd.mqttfx.configuration.GoogleCloudIotOptions;
import de.jensd.mqttfx.configuration.ProfileType;
import de.jensd.mqttfx.entities.ConnectionProfileNameComparator;
import de.jensd.mqttfx.entities.Topic;
import de.jensd.mqttfx.model.MqttFXAppModel;
import de.jensd.mqttfx.model.MqttFXClientModel;
import de.jensd.mqttfx.util.GoogleCloudIotUtils;
import de.jensd.mqttfx.util.JavaFXUtil;
import de.jensd.mqttfx.validators.NotEmptyIfTrueValidatorFX;
import de.jensd.shichimifx.utils.SimpleInputConstraints;

import java.io.File;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;

import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import javax.inject.Inject;
import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.decoration.StyleClassValidationDecoration;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

/**
 * The FXML fields and the two injected models are read in initialize, so injection has to finish
 * before JavaFX calls it; the constructor only loads the two logo images.
 */
public class ConnectionProfilesEditorController {

    @FXML
    private VBox rootPane;
    @FXML
    private ResourceBundle resources;

    @FXML
    private ListView<ConnectionProfile> connectionProfilesListView;
    @FXML
    private TextField clientIdField;
    @FXML
    private TextField connectionTimeoutField;
    @FXML
    private TextField keepAliveIntervalField;
    @FXML
    private CheckBox cleanSessionCheckBox;
    @FXML
    private TextField userNameField;
    @FXML
    private PasswordField passwordField;
    /**
     * Holds the last-will QoS as text; onApply and getConnectionProfile parse it with
     * Integer.parseInt, and setConnectionProfile writes it back with String.valueOf.
     */
    @FXML
    private ChoiceBox<String> lwtQosChoiceBox;
    @FXML
    private CheckBox lwtRetainedCheckBox;
    @FXML
    private TextField lastWillField;
    @FXML
    private CheckBox useProxyCheckBox;
    @FXML
    private TextField httpProxyHostField;
    @FXML
    private TextField httpProxyPortField;
    @FXML
    private TextField httpsProxyHostField;
    @FXML
    private TextField httpsProxyPortField;
    @FXML
    private TextField proxyUserField;
    @FXML
    private TextField proxyPasswordField;
    @FXML
    private TextField httpProxyHeaderUserAgentField;
    @FXML
    private TextArea testamentArea;
    @FXML
    private GridPane certificatesPane;
    @FXML
    private VBox proxySettingsPane;
    @FXML
    private RadioButton serverSignedRadioButton;
    @FXML
    private RadioButton selfCreatedCARadioButton;
    @FXML
    private RadioButton trustedKeystoreRadioButton;
    @FXML
    private RadioButton certificatesRadioButton;
    @FXML
    private RadioButton keystoresRadioButton;
    @FXML
    private RadioButton httpProxyRadioButton;
    @FXML
    private RadioButton httpsProxyRadioButton;
    @FXML
    private TextField caFileTextField;
    @FXML
    private TextField selfCreatedCAFileField;
    @FXML
    private TextField clientKeyFileTextField;
    @FXML
    private TextField clientCertificateFileTextField;
    @FXML
    private PasswordField clientKeyPasswordField;
    @FXML
    private CheckBox certificateFilesPemFormatCheckbox;
    @FXML
    private TextField trustedKeystoreOnlyFileField;
    @FXML
    private PasswordField trustedKeystoreOnlyPasswordField;
    @FXML
    private TextField trustedKeystoreFileField;
    @FXML
    private TextField trustedKeystoreAliasField;
    @FXML
    private PasswordField trustedKeystorePasswordField;
    @FXML
    private TextField clientKeystoreFileField;
    @FXML
    private PasswordField clientKeystorePasswordField;
    @FXML
    private TextField clientKeyPairAliasField;
    @FXML
    private PasswordField clientKeyPairPasswordField;
    @FXML
    private CheckBox clientKeystoreFilesPemFormatCheckbox;
    @FXML
    private TextField profileNameField;
    @FXML
    private TextField brokerPortField;
    @FXML
    private TextField brokerAddressField;
    @FXML
    private Pane connectionProfilePane;
    @FXML
    private CheckBox enableSSLTLSCheckBox;
    @FXML
    private TitledPane serverSignedTitledPane;
    @FXML
    private TitledPane selfSignedCertificateTitledPane;
    @FXML
    private TitledPane trustedKeystoreTitledPane;
    @FXML
    private TitledPane certificatesTitledPane;
    @FXML
    private TitledPane keystoresTitledPane;
    @FXML
    private TitledPane httpProxyTitledPane;
    @FXML
    private TitledPane httpsProxyTitledPane;
    @FXML
    private Button newProfileButton;
    @FXML
    private Button deleteProfileButton;
    @FXML
    private Button applyButton;
    @FXML
    private Button okButton;
    @FXML
    private Button closeButton;
    @FXML
    private Button revertButton;
    @FXML
    private Button clearSubscriptionTopicsHistoryButton;
    @FXML
    private Button clearPublishTopicsHistoryButton;
    @FXML
    private ComboBox<String> mqttVersionComboBox;
    @FXML
    private CheckBox mqttVersionUseDefaultCheckBox;
    @FXML
    private ComboBox<String> ssltlsProtocolComboBox;
    @FXML
    private ToggleGroup sslTypeGroup;
    @FXML
    private CheckBox autoReconnectCheckBox;
    @FXML
    private TextField maxInflightTextField;
    @FXML
    private TextField gcpProjectIdField;
    @FXML
    private TextField gciotRegistryIdField;
    @FXML
    private TextField gciotDeviceIdField;
    @FXML
    private TextField gciotPrivateKeyFileField;
    @FXML
    private Button gciotPrivateKeyFileChooserButton;
    @FXML
    private ComboBox<String> gciotAlgorithmComboBox;
    @FXML
    private ComboBox<String> gcpCloudRegionComboBox;
    @FXML
    private TextField gciotMqttBridgeHostnameField;
    /**
     * Offers the bridge ports as Integer values, so a selection is matched by Integer equality and
     * not by text.
     */
    @FXML
    private ComboBox<Integer> gciotMqttBridgePortComboBox;
    @FXML
    private ComboBox<ProfileType> profileTypeComboBox;
    @FXML
    private VBox gcpSettingsPane;
    @FXML
    private TabPane profileSettingsTabPane;
    @FXML
    private Tab googleCloudIoTSettingsTab;
    @FXML
    private Tab mqttBrokerSettingTab;
    @FXML
    private ImageView profileTypeLogoImageView;
    /**
     * Shown in the header by the profile type listener when Google Cloud IoT is chosen.
     */
    private final Image gcpLogo;
    /**
     * Shown in the header by the profile type listener when an MQTT broker profile is chosen.
     */
    private final Image mqttLogo;
    /**
     * The edited copy made by setConnectionProfile. Its topic history is what the clear-history
     * buttons change and what onApply copies into the original. While it is null the form, OK,
     * Apply and Revert are disabled.
     */
    private ObjectProperty<ConnectionProfile> connectionProfileProperty;
    /**
     * The profile instance held in the app model's list; onApply writes into it and onRevert
     * reloads from it.
     */
    private ObjectProperty<ConnectionProfile> originalConnectionProfileProperty;
    /**
     * True while the form differs from the original profile; set only through checkDirty, or by
     * onApply when validation fails.
     */
    private BooleanProperty dirtyProperty;

    /**
     * Owns the profile list, the protocol and version choices, the last chosen directory and
     * saving of the configuration.
     */
    @Inject
    private MqttFXAppModel appModel;
    /**
     * Holds the active profile and its recent topics; initialize listens to both so the form
     * follows them.
     */
    @Inject
    private MqttFXClientModel clientModel;

    /**
     * Bean Validation validator for ConnectionOptions. Being static, each editor's initialize
     * replaces it for every instance, and onApply uses whichever was built last.
     */
    private static Validator validator;
    /**
     * Marks invalid form controls by style class, and its invalid property keeps OK and Apply
     * disabled.
     */
    private ValidationSupport validationSupport;

    public ConnectionProfilesEditorController() {
        // Both logos are loaded once from classpath resources and reused on every profile type
        // change.
        gcpLogo = new Image("/images/gcp_logo.png");
        mqttLogo = new Image("/images/mqttorg_logo.png");
    }

    @FXML
    public void initialize() {
        profileTypeComboBox.getItems().setAll(ProfileType.values());
        // Each type change empties the tab pane and adds back only the one settings tab for that
        // type, so the two settings tabs are never shown together.
        profileTypeComboBox.valueProperty().addListener((ObservableValue<? extends ProfileType> observable, ProfileType oldValue, ProfileType newValue) -> {
            profileSettingsTabPane.getTabs().clear();
            switch (newValue) {
                case GOOGLE_CLOUD_IOT:
                    profileSettingsTabPane.getTabs().add(googleCloudIoTSettingsTab);
                    profileTypeLogoImageView.setImage(gcpLogo);
                    break;
                case MQTT_BROKER:
                    profileSettingsTabPane.getTabs().add(mqttBrokerSettingTab);
                    profileTypeLogoImageView.setImage(mqttLogo);
                    break;
            }
        });
        // Built here rather than in a static initializer, so it is refreshed each time an editor
        // is initialized.
        validator = Validation.buildDefaultValidatorFactory().getValidator();
        validationSupport = new ValidationSupport();
        // The label text is cleared so the buttons show only the FontAwesome plus and minus icons
        // set below at 1.5em.
        newProfileButton.setText("");
        deleteProfileButton.setText("");
        GlyphsFactory gf = FontAwesomeIconFactory.get();
        gf.setIcon(newProfileButton, FontAwesomeIcon.PLUS, "1.5em");
        gf.setIcon(deleteProfileButton, FontAwesomeIcon.MINUS, "1.5em");
        // The combo boxes display the app model's own observable lists, so changes to those lists
        // show up here without copying.
        ssltlsProtocolComboBox.setItems(appModel.getSslTlsProtocols());
        mqttVersionComboBox.setItems(appModel.getMQTTVersions());
        // While the default MQTT version is used, the explicit version cannot be picked, although
        // its selection is still stored by onApply.
        mqttVersionComboBox.disableProperty().bind(mqttVersionUseDefaultCheckBox.selectedProperty());
        // With no edited copy loaded, for example after onClear, the whole profile form is
        // disabled through this binding.
        connectionProfilePane.disableProperty().bind(connectionProfileProperty().isNull());
        // A sorted view over the app model's list; profiles added or removed in the model appear
        // here in name order without further code.
        SortedList<ConnectionProfile> sortedConnectionProfiles = new SortedList<>(appModel.getConnectionProfiles(), new ConnectionProfileNameComparator());
        connectionProfilesListView.setItems(sortedConnectionProfiles);
        connectionProfilesListView.setCellFactory(listView -> new ConnectionProfileCell());
        // A click loads whatever is selected. After a click on an empty cell, that cell's event
        // filter has already cleared the selection, so null is passed and setConnectionProfile
        // only clears the form.
        connectionProfilesListView.setOnMouseClicked(event -> {
            setConnectionProfile(connectionProfilesListView.getSelectionModel().getSelectedItem());
        });
        // Fires only when the whole items list is replaced, not when profiles are added to or
        // removed from it.
        connectionProfilesListView.itemsProperty().addListener((Observable observable) -> {
            connectionProfilesListView.getSelectionModel().selectFirst();
        });

        // Whenever the client model switches profile, the form loads it; onNewProfile relies on
        // this listener rather than loading the form itself.
        clientModel.connectionProfileProperty().addListener((ObservableValue<? extends ConnectionProfile> observable, ConnectionProfile oldValue, ConnectionProfile newValue) -> {
            setConnectionProfile(newValue);
        });
        // Keeps the clear button usable only while the client model has recent publish topics; an
        // empty list disables it.
        clientModel.getRecentPublishTopics().addListener((ListChangeListener.Change<? extends String> c) -> {
            clearPublishTopicsHistoryButton.setDisable(c.getList().isEmpty());
        });
        // Same rule for subscriptions: the clear button is disabled once the recent subscribed
        // topics list is empty.
        clientModel.getRecentSubscribedTopics().addListener((ListChangeListener.Change<? extends Topic> c) -> {
            clearSubscriptionTopicsHistoryButton.setDisable(c.getList().isEmpty());
        });
        JavaFXUtil.get().expandWhileSelected(httpProxyTitledPane, httpProxyRadioButton);
        JavaFXUtil.get().expandWhileSelected(httpsProxyTitledPane, httpsProxyRadioButton);
        // Proxy settings are hidden, not cleared, when the proxy is switched off, so their values
        // are still saved by onApply.
        proxySettingsPane.visibleProperty().bind(useProxyCheckBox.selectedProperty());
        // The five certificate panes are only visible while SSL/TLS is enabled; their values stay
        // in the form and are saved either way.
        serverSignedTitledPane.visibleProperty().bind(enableSSLTLSCheckBox.selectedProperty());
        selfSignedCertificateTitledPane.visibleProperty().bind(enableSSLTLSCheckBox.selectedProperty());
        trustedKeystoreTitledPane.visibleProperty().bind(enableSSLTLSCheckBox.selectedProperty());
        certificatesTitledPane.visibleProperty().bind(enableSSLTLSCheckBox.selectedProperty());
        keystoresTitledPane.visibleProperty().bind(enableSSLTLSCheckBox.selectedProperty());
        JavaFXUtil.get().expandWhileSelected(selfSignedCertificateTitledPane, selfCreatedCARadioButton);
        JavaFXUtil.get().expandWhileSelected(trustedKeystoreTitledPane, trustedKeystoreRadioButton);
        JavaFXUtil.get().expandWhileSelected(certificatesTitledPane, certificatesRadioButton);
        JavaFXUtil.get().expandWhileSelected(keystoresTitledPane, keystoresRadioButton);
        // Delete needs a selected list entry, so the button is disabled whenever the selection is
        // cleared, as onClear does.
        deleteProfileButton.disableProperty().bind(connectionProfilesListView.getSelectionModel().selectedItemProperty().isNull());

        // Google Cloud IoT
        gciotAlgorithmComboBox.setItems(GoogleCloudIotUtils.algorithms());

        // Region choices come from GoogleCloudIotUtils, and the default region is selected from
        // them a few lines below.
        gcpCloudRegionComboBox.setItems(GoogleCloudIotUtils.cloudRegions());

        // These defaults fill the Google Cloud IoT form before any profile is loaded.
        // setConnectionProfile runs onClear first, which blanks the project, registry, device and
        // key fields again.
        gcpProjectIdField.setText(GoogleCloudIotUtils.DEFAULT_PROJECT_ID);
        gciotRegistryIdField.setText(GoogleCloudIotUtils.DEFAULT_REGISTRY_ID);
        gciotDeviceIdField.setText(GoogleCloudIotUtils.DEFAULT_DEVICE_ID);
        gciotPrivateKeyFileField.setText(GoogleCloudIotUtils.DEFAULT_PRIVATE_KEY_FILE);
        gciotAlgorithmComboBox.getSelectionModel().select(GoogleCloudIotUtils.DEFAULT_ALGORITHM);
        gcpCloudRegionComboBox.getSelectionModel().select(GoogleCloudIotUtils.DEFAULT_CLOUD_REGION);
        gciotMqttBridgeHostnameField.setText(GoogleCloudIotUtils.DEFAULT_MQTT_BRIDGE_HOSTNAME);
        // Ports are appended once here, and the first one becomes the initial selection.
        gciotMqttBridgePortComboBox.getItems().addAll(GoogleCloudIotUtils.mqttBridgePorts());
        gciotMqttBridgePortComboBox.getSelectionModel().selectFirst();
        // Google Cloud IoT end
        okButton.disableProperty().bind(
                dirtyProperty().not()
                        .or(connectionProfileProperty().isNull())
                        .or(validationSupport.invalidProperty()));
        // Apply follows the same three conditions as OK, so the two buttons are always enabled
        // together.
        applyButton.disableProperty().bind(
                dirtyProperty().not()
                        .or(connectionProfileProperty().isNull()).or(validationSupport.invalidProperty()));
        // Revert does not depend on validation, so invalid edits can still be thrown away.
        revertButton.disableProperty().bind(dirtyProperty().not()
                .or(connectionProfileProperty().isNull()));
        // Restricts typing to digits; an empty field is marked by the validation below.
        SimpleInputConstraints.numbersOnly(brokerPortField);
        SimpleInputConstraints.numbersOnly(httpProxyPortField);
        SimpleInputConstraints.numbersOnly(httpsProxyPortField);
        SimpleInputConstraints.numbersOnly(connectionTimeoutField);
        SimpleInputConstraints.numbersOnly(keepAliveIntervalField);
        SimpleInputConstraints.numbersOnly(maxInflightTextField);
        // The dirty listeners are added after the defaults above are set, so filling those
        // defaults runs no dirty check.
        installDirtyListener();
        // Validators are registered last, once every control they read has its initial value.
        installValidationSupport();
    }

    /**
     * Field validators are decorated by style class with error decoration on; fields inside a
     * group only have to be filled while that group's radio button is selected.
     */
    private void installValidationSupport() {
        validationSupport.setValidationDecorator(new StyleClassValidationDecoration());
        validationSupport.setErrorDecorationEnabled(true);
        // general settings
        registerNotEmptyValidator(profileNameField, brokerAddressField, brokerPortField, clientIdField,
                connectionTimeoutField, keepAliveIntervalField, maxInflightTextField);
        // ceritifcates file fields validator if group activated
        registerNotEmptyIfTrueValidator(trustedKeystoreRadioButton, trustedKeystoreOnlyFileField);
        registerNotEmptyIfTrueValidator(certificatesRadioButton, caFileTextField, clientCertificateFileTextField, clientKeyFileTextField);
        registerNotEmptyIfTrueValidator(keystoresRadioButton, trustedKeystoreFileField, clientKeystoreFileField, clientKeystorePasswordField);
        // ceritifcates file fields validator if group activated end
    }

    /**
     * Gives each control its own empty-value validator with the same message. The ControlsFX
     * Validator is fully qualified because the javax.validation Validator is imported under the
     * same simple name.
     */
    private void registerNotEmptyValidator(Control... controls) {
        for (Control control : controls) {
            validationSupport.registerValidator(control, org.controlsfx.validation.Validator.createEmptyValidator("Must not be empty"));
        }
    }

    /**
     * Registers one conditional validator per field, each tied to the same trigger, and one forced
     * re-check listener per field so the fields are validated again when the trigger changes.
     */
    private void registerNotEmptyIfTrueValidator(ToggleButton triggerButton, TextInputControl... textFields) {
        for (TextInputControl textField : textFields) {
            validationSupport.registerValidator(textField, new NotEmptyIfTrueValidatorFX(triggerButton));
            installForceValidationHack(triggerButton, textField);
        }
    }

    /**
     * The validator only re-runs when the text changes, so the text is briefly set to "-" and back
     * whenever the trigger is selected or deselected. A field that already holds "-" sees no
     * change and is not re-validated. The two writes also fire the dirty listener twice, and the
     * final dirty state is unchanged.
     */
    private void installForceValidationHack(ToggleButton triggerButton, TextInputControl... textFields) {
        // force revalidation of nonempty validation if trigger button is selected or deselected
        triggerButton.selectedProperty().addListener(( ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            // Writing the placeholder and then the saved text gives the field two text changes,
            // and the second one makes the validator see the new trigger state.
            for (TextInputControl textField : textFields) {
                String text = textField.getText();
                textField.setText("-");
                textField.setText(text);
            }
        });
    }

    /**
     * Created lazily because initialize binds the buttons to it and it must exist before the first
     * access; it starts as false.
     */
    public BooleanProperty dirtyProperty() {
        if (dirtyProperty == null) {
            dirtyProperty = new SimpleBooleanProperty(Boolean.FALSE);
        }
        return dirtyProperty;
    }

    /**
     * Reads through the accessor, so it returns false before anything has set the flag.
     */
    public boolean isDirty() {
        return dirtyProperty().get();
    }

    /**
     * A null argument is turned into false by BooleanProperty.setValue.
     */
    public void setDirty(Boolean dirty) {
        dirtyProperty().setValue(dirty);
    }

    /**
     * onCancel runs even when onApply has rejected the options, so the form is reloaded from the
     * unchanged original before the window hides. A NumberFormatException in onApply stops it
     * before onCancel.
     */
    @FXML
    public void onOk() {
        onApply();
        onCancel();
    }

    /**
     * Example: a UUID of 36 characters loses its four hyphens and leaves 32 hex digits as the
     * client id; the dirty listener on clientIdField then updates the dirty state.
     */
    @FXML
    public void onGenerateClientId() {
        String clientId = UUID.randomUUID().toString().replaceAll("-", "");
        clientIdField.setText(clientId);
    }

    /**
     * Loads the original back, which makes a fresh copy and drops both form edits and history
     * cleared on the old copy. When the original is null, as after a delete, this only clears the
     * form.
     */
    @FXML
    public void onRevert() {
        setConnectionProfile(originalConnectionProfileProperty().get());
    }

    /**
     * Needs the root pane to be in a showing window, because the window is looked up through its
     * scene.
     */
    @FXML
    public void onCancel() {
        onRevert();
        rootPane.getScene().getWindow().hide();
    }

    /**
     * The new profile enters the model list and so appears, sorted, in the list view.
     */
    @FXML
    public void onNewProfile() {
        ConnectionProfile connectionProfile = new ConnectionProfile();
        connectionProfile.setProfileName("New Profile");
        appModel.getConnectionProfiles().add(connectionProfile);
        // No direct setConnectionProfile call is made here; the form follows the client model
        // through the listener registered in initialize.
        clientModel.setConnectionProfile(connectionProfile);
    }

    /**
     * Removes the list's instance, not the edited copy, and clears the form. The original is let
     * go too, so a revert or cancel does not load the deleted profile back.
     */
    @FXML
    public void onDeleteProfile() {
        // Removing by the original instance works because the list holds that object; the edited
        // copy is not in the list.
        appModel.getConnectionProfiles().remove(originalConnectionProfileProperty().get());
        originalConnectionProfileProperty().set(null);
        // onClear also nulls the edited copy, so the form is disabled until another profile is
        // loaded.
        onClear();
    }

    /**
     * Lazy like dirtyProperty, because initialize binds to it before any profile is set.
     */
    public ObjectProperty<ConnectionProfile> connectionProfileProperty() {
        if (connectionProfileProperty == null) {
            connectionProfileProperty = new SimpleObjectProperty<>();
        }
        return connectionProfileProperty;
    }

    /**
     * Lazy for the same reason; it stays null until the first profile is loaded.
     */
    public ObjectProperty<ConnectionProfile> originalConnectionProfileProperty() {
        if (originalConnectionProfileProperty == null) {
            originalConnectionProfileProperty = new SimpleObjectProperty<>();
        }
        return originalConnectionProfileProperty;
    }

    /**
     * Form values are written into the original instance in place, so the model list and the
     * client model keep the same object. Topic history has no form field and is taken from the
     * edited copy. The connection options are filled in a copy, which replaces the original's only
     * when it passes validation.
     */
    @FXML
    public void onApply() {
        // With no edited copy there is nothing to apply. A non-null copy also means an original is
        // set, because setConnectionProfile sets both and the delete path that clears the original
        // then clears the copy.
        if (connectionProfileProperty().get() != null) {
            // The profile-level values below are written before validation, so they stay in the
            // original even when the connection options are rejected.
            originalConnectionProfileProperty().get().setProfileName(profileNameField.getText().trim());
            originalConnectionProfileProperty().get().setProfileType(profileTypeComboBox.getSelectionModel().getSelectedItem());
            originalConnectionProfileProperty().get().setBrokerAddress(brokerAddressField.getText().trim());
            originalConnectionProfileProperty().get().setBrokerPort(brokerPortField.getText().trim());
            // Topic history has no form field, so it is taken from the edited copy, including any
            // history cleared with the clear buttons.
            originalConnectionProfileProperty().get().setLastPublishTopic(connectionProfileProperty().get().getLastPublishTopic());
            originalConnectionProfileProperty().get().setLastSubscriptionTopic(connectionProfileProperty().get().getLastSubscriptionTopic());
            originalConnectionProfileProperty().get().setRecentPublishTopics(connectionProfileProperty().get().getRecentPublishTopics());
            originalConnectionProfileProperty().get().setRecentSubscriptionTopics(connectionProfileProperty().get().getRecentSubscriptionTopics());

            // Google Cloud IoT options
            GoogleCloudIotOptions googleCloudIotOptions = originalConnectionProfileProperty().get().getGoogleCloudIotOptions();
            googleCloudIotOptions.setProjectId(gcpProjectIdField.getText().trim());
            googleCloudIotOptions.setRegistryId(gciotRegistryIdField.getText().trim());
            googleCloudIotOptions.setDeviceId(gciotDeviceIdField.getText().trim());
            googleCloudIotOptions.setPrivateKeyFile(gciotPrivateKeyFileField.getText().trim());
            googleCloudIotOptions.setAlgorithm(gciotAlgorithmComboBox.getSelectionModel().getSelectedItem());
            googleCloudIotOptions.setCloudRegion(gcpCloudRegionComboBox.getSelectionModel().getSelectedItem());
            googleCloudIotOptions.setMqttBridgeHostname(gciotMqttBridgeHostnameField.getText().trim());
            googleCloudIotOptions.setMqttBridgePort(gciotMqttBridgePortComboBox.getSelectionModel().getSelectedItem());

            // Connection options
            ConnectionOptions connectionOptions = originalConnectionProfileProperty().get().getConnectionOptions().dublicate();

            connectionOptions.setClientId(clientIdField.getText().trim());
            // These fields must hold digits within int range; the form does not allow them empty.
            // More digits than an int holds make parseInt throw NumberFormatException.
            connectionOptions.setConnectionTimeout(Integer.parseInt(connectionTimeoutField.getText().trim()));
            connectionOptions.setKeepAliveInterval(Integer.parseInt(keepAliveIntervalField.getText().trim()));
            connectionOptions.setCleanSession(cleanSessionCheckBox.isSelected());
            connectionOptions.setAutomaticReconnect(autoReconnectCheckBox.isSelected());
            connectionOptions.setMaxInflight(Integer.parseInt(maxInflightTextField.getText().trim()));
            connectionOptions.setMqttVersionUseDefault(mqttVersionUseDefaultCheckBox.isSelected());
            connectionOptions.setMqttVersion(mqttVersionComboBox.getSelectionModel().getSelectedItem());
            connectionOptions.setUserName(userNameField.getText().trim());
            connectionOptions.setPassword(passwordField.getText().trim());
            connectionOptions.setLwtQos(Integer.parseInt(lwtQosChoiceBox.getValue()));
            connectionOptions.setLwtRetained(lwtRetainedCheckBox.isSelected());
            connectionOptions.setLastWillDestination(lastWillField.getText().trim());
            connectionOptions.setTestament(testamentArea.getText().trim());
            connectionOptions.setUseProxy(useProxyCheckBox.isSelected());
            // Only the HTTPS choice is stored; HTTP is implied whenever the HTTPS radio button is
            // not selected.
            connectionOptions.setUseHttpsProxy(httpsProxyRadioButton.isSelected());
            connectionOptions.setHttpProxyHost(httpProxyHostField.getText().trim());
            connectionOptions.setHttpProxyPort(httpProxyPortField.getText().trim());
            connectionOptions.setHttpsProxyHost(httpsProxyHostField.getText().trim());
            connectionOptions.setHttpsProxyPort(httpsProxyPortField.getText().trim());
            connectionOptions.setHttpProxyUser(proxyUserField.getText().trim());
            connectionOptions.setHttpProxyPassword(proxyPasswordField.getText().trim());
            connectionOptions.setHttpProxyHeaderUserAgent(httpProxyHeaderUserAgentField.getText().trim());
            connectionOptions.setEnableSSLTLS(enableSSLTLSCheckBox.isSelected());
            connectionOptions.setSslTlsProtocol(ssltlsProtocolComboBox.getSelectionModel().getSelectedItem());
            connectionOptions.setUseSelfCreatedCA(selfCreatedCARadioButton.isSelected());
            // The self-created CA path is stored as typed, without trimming, as are the client key
            // password and the two trusted keystore only values below.
            connectionOptions.setSelfCreatedCaFile(selfCreatedCAFileField.getText());
            connectionOptions.setUseServerSignedCertificate(serverSignedRadioButton.isSelected());
            connectionOptions.setUseTrustedKeystoreFile(trustedKeystoreRadioButton.isSelected());
            connectionOptions.setUseCertificateFiles(certificatesRadioButton.isSelected());
            connectionOptions.setUseKeystoreFiles(keystoresRadioButton.isSelected());
            connectionOptions.setCaFile(caFileTextField.getText().trim());
            connectionOptions.setClientCertificateFile(clientCertificateFileTextField.getText().trim());
            connectionOptions.setClientKeyFile(clientKeyFileTextField.getText().trim());
            connectionOptions.setClientKeyPassword(clientKeyPasswordField.getText());
            connectionOptions.setCertificateFilesPemFormat(certificateFilesPemFormatCheckbox.isSelected());
            connectionOptions.setClientKeystoreFilesPemFormat(clientKeystoreFilesPemFormatCheckbox.isSelected());
            connectionOptions.setTrustedKeystoreFile(trustedKeystoreFileField.getText().trim());
            connectionOptions.setTrustedKeystoreAlias(trustedKeystoreAliasField.getText().trim());
            connectionOptions.setTrustedKeystorePassword(trustedKeystorePasswordField.getText().trim());
            connectionOptions.setClientKeystoreFile(clientKeystoreFileField.getText().trim());
            connectionOptions.setClientKeystorePassword(clientKeystorePasswordField.getText().trim());
            connectionOptions.setClientKeyPairAlias(clientKeyPairAliasField.getText().trim());
            connectionOptions.setClientKeyPairPassword(clientKeyPairPasswordField.getText().trim());
            connectionOptions.setTrustedKeystoreOnlyFile(trustedKeystoreOnlyFileField.getText());
            connectionOptions.setTrustedKeystoreOnlyPassword(trustedKeystoreOnlyPasswordField.getText());
            // Checks the Bean Validation constraints declared on ConnectionOptions, a second layer
            // on top of the ControlsFX field validators.
            Set<ConstraintViolation<ConnectionOptions>> constraintViolations
                    = validator.validate(connectionOptions);

            if (constraintViolations.isEmpty()) {
                originalConnectionProfileProperty().get().setConnectionOptions(connectionOptions);
                // The configuration is saved only on this path, after the original has taken the
                // new options.
                appModel.saveConfiguration();
                // A new cell factory makes the list build its cells again, so a profile renamed in
                // place shows its new name; changing the name fires no list event.
                connectionProfilesListView.setCellFactory(listView -> new ConnectionProfileCell());
                // Reloading from the saved original makes a new copy and runs the dirty check
                // again, now against the values just saved.
                setConnectionProfile(originalConnectionProfileProperty().get());
                // Setting the same instance again reloads the client model from it, and the last
                // profile carries the profile type to the publish and subscribe views.
                appModel.setLastConnectionProfile(originalConnectionProfileProperty().get());
                clientModel.setConnectionProfile(originalConnectionProfileProperty().get());
            } else {
                // On failure the original keeps its connection options, the configuration is not
                // saved and the form stays dirty.
                setDirty(true);
            }
        }
    }

    /**
     * onClear runs first, so a null profile only clears the form and disables it; the original
     * reference keeps its earlier value. A non-null profile becomes the original, a duplicate
     * becomes the copy, and every field is filled from the original.
     */
    public void setConnectionProfile(final ConnectionProfile connectionProfile) {
        onClear();
        if (connectionProfile == null) {
            return;
        }
        originalConnectionProfileProperty().set(connectionProfile);
        // The copy is made before the fields are filled, so history buttons and dirty checks below
        // read the new profile's history.
        ConnectionProfile copy = connectionProfile.dublicate();
        connectionProfileProperty().set(copy);
        profileNameField.setText(connectionProfile.getProfileName());
        // Selecting the type fires the type listener, which switches the visible settings tab and
        // the header logo.
        profileTypeComboBox.getSelectionModel().select(connectionProfile.getProfileType());
        brokerAddressField.setText(connectionProfile.getBrokerAddress());
        brokerPortField.setText(connectionProfile.getBrokerPort());
        // Google Cloud IoT options
        GoogleCloudIotOptions googleCloudIotOptions = connectionProfile.getGoogleCloudIotOptions();
        gcpProjectIdField.setText(googleCloudIotOptions.getProjectId());
        gciotRegistryIdField.setText(googleCloudIotOptions.getRegistryId());
        gciotDeviceIdField.setText(googleCloudIotOptions.getDeviceId());
        gciotPrivateKeyFileField.setText(googleCloudIotOptions.getPrivateKeyFile());
        gciotAlgorithmComboBox.getSelectionModel().select(googleCloudIotOptions.getAlgorithm());
        gcpCloudRegionComboBox.getSelectionModel().select(googleCloudIotOptions.getCloudRegion());
        gciotMqttBridgeHostnameField.setText(googleCloudIotOptions.getMqttBridgeHostname());
        gciotMqttBridgePortComboBox.getSelectionModel().select(Integer.valueOf(googleCloudIotOptions.getMqttBridgePort()));
        // Connection options
        final ConnectionOptions connectionOptions = connectionProfile.getConnectionOptions();
        clientIdField.setText(connectionOptions.getClientId());
        mqttVersionUseDefaultCheckBox.setSelected(connectionOptions.isMqttVersionUseDefault());
        mqttVersionComboBox.getSelectionModel().select(connectionOptions.getMqttVersion());
        connectionTimeoutField.setText(Integer.toString(connectionOptions.getConnectionTimeout()));
        keepAliveIntervalField.setText(Integer.toString(connectionOptions.getKeepAliveInterval()));
        cleanSessionCheckBox.setSelected(connectionOptions.isCleanSession());
        autoReconnectCheckBox.setSelected(connectionOptions.isAutomaticReconnect());
        maxInflightTextField.setText(Integer.toString(connectionOptions.getMaxInflight()));
        userNameField.setText(connectionOptions.getUserName());
        passwordField.setText(connectionOptions.getPassword());
        lwtQosChoiceBox.setValue(String.valueOf(connectionOptions.getLwtQos()));
        lwtRetainedCheckBox.setSelected(connectionOptions.isLwtRetained());
        lastWillField.setText(connectionOptions.getLastWillDestination());
        testamentArea.setText(connectionOptions.getTestament());
        useProxyCheckBox.setSelected(connectionOptions.isUseProxy());
        // Both radio buttons are set so that exactly one of HTTP and HTTPS ends up selected for
        // any stored value.
        httpsProxyRadioButton.setSelected(connectionOptions.isUseHttpsProxy());
        httpProxyRadioButton.setSelected(!connectionOptions.isUseHttpsProxy());
        httpProxyHostField.setText(connectionOptions.getHttpProxyHost());
        httpProxyPortField.setText(connectionOptions.getHttpProxyPort());
        httpsProxyHostField.setText(connectionOptions.getHttpsProxyHost());
        httpsProxyPortField.setText(connectionOptions.getHttpsProxyPort());
        proxyUserField.setText(connectionOptions.getHttpProxyUser());
        proxyPasswordField.setText(connectionOptions.getHttpProxyPassword());
        // An empty stored user agent is shown as defaultClient, the same value onClear puts in the
        // field.
        httpProxyHeaderUserAgentField.setText((connectionOptions.getHttpProxyHeaderUserAgent().isEmpty()) ? "defaultClient" : connectionOptions.getHttpProxyHeaderUserAgent());
        ssltlsProtocolComboBox.getSelectionModel().select(connectionOptions.getSslTlsProtocol());
        enableSSLTLSCheckBox.setSelected(connectionOptions.isEnableSSLTLS());
        serverSignedRadioButton.setSelected(connectionOptions.isUseServerSignedCertificate());
        trustedKeystoreRadioButton.setSelected(connectionOptions.isUseTrustedKeystoreFile());
        certificatesRadioButton.setSelected(connectionOptions.isUseCertificateFiles());
        certificateFilesPemFormatCheckbox.setSelected(connectionOptions.isUseKeystoreFiles());
        selfCreatedCARadioButton.setSelected(connectionOptions.isUseSelfCreatedCA());
        selfCreatedCAFileField.setText(connectionOptions.getSelfCreatedCaFile());
        caFileTextField.setText(connectionOptions.getCaFile());
        clientCertificateFileTextField.setText(connectionOptions.getClientCertificateFile());
        clientKeyFileTextField.setText(connectionOptions.getClientKeyFile());
        clientKeyPasswordField.setText(connectionOptions.getClientKeyPassword());
        certificateFilesPemFormatCheckbox.setSelected(connectionOptions.isCertificateFilesPemFormat());
        keystoresRadioButton.setSelected(connectionOptions.isUseKeystoreFiles());
        trustedKeystoreFileField.setText(connectionOptions.getTrustedKeystoreFile());
        trustedKeystoreAliasField.setText(connectionOptions.getTrustedKeystoreAlias());
        trustedKeystorePasswordField.setText(connectionOptions.getTrustedKeystorePassword());
        clientKeystoreFileField.setText(connectionOptions.getClientKeystoreFile());
        clientKeystorePasswordField.setText(connectionOptions.getClientKeystorePassword());
        clientKeyPairAliasField.setText(connectionOptions.getClientKeyPairAlias());
        clientKeyPairPasswordField.setText(connectionOptions.getClientKeyPairPassword());
        clientKeystoreFilesPemFormatCheckbox.setSelected(connectionOptions.isClientKeystoreFilesPemFormat());
        // Selects the loaded profile in the list by its instance, which also enables the delete
        // button.
        connectionProfilesListView.getSelectionModel().select(connectionProfile);
        // History buttons follow the copy's lists, which are the ones the clear actions change.
        clearPublishTopicsHistoryButton.setDisable(copy.getRecentPublishTopics().isEmpty());
        clearSubscriptionTopicsHistoryButton.setDisable(copy.getRecentSubscriptionTopics().isEmpty());
        trustedKeystoreOnlyFileField.setText(connectionOptions.getTrustedKeystoreOnlyFile());
        trustedKeystoreOnlyPasswordField.setText(connectionOptions.getTrustedKeystoreOnlyPassword());
        // Each setText above already ran a dirty check against a half-filled form; this final
        // check sets the flag from the complete form.
        checkDirty();
    }

    /**
     * Builds a new profile from the form for the dirty comparison. Unlike onApply it does not trim
     * text, and it skips empty numeric fields, keeping the defaults of ConnectionOptions.create.
     * Topic history comes from the edited copy, so clearing history counts as a change.
     */
    public ConnectionProfile getConnectionProfile() {
        ConnectionProfile profile = new ConnectionProfile();
        profile.setProfileName(profileNameField.getText());
        profile.setProfileType(profileTypeComboBox.getSelectionModel().getSelectedItem());
        profile.setBrokerAddress(brokerAddressField.getText());
        profile.setBrokerPort(brokerPortField.getText());
        // Reads the copy through the field, not the accessor, so it needs a loaded copy.
        profile.setLastPublishTopic(connectionProfileProperty.get().getLastPublishTopic());
        profile.setLastSubscriptionTopic(connectionProfileProperty.get().getLastSubscriptionTopic());
        profile.setRecentPublishTopics(connectionProfileProperty.get().getRecentPublishTopics());
        profile.setRecentSubscriptionTopics(connectionProfileProperty.get().getRecentSubscriptionTopics());
        // Google Cloud IoT options
        GoogleCloudIotOptions googleCloudIotOptions = GoogleCloudIotOptions.create();
        googleCloudIotOptions.setProjectId(gcpProjectIdField.getText());
        googleCloudIotOptions.setRegistryId(gciotRegistryIdField.getText());
        googleCloudIotOptions.setDeviceId(gciotDeviceIdField.getText());
        googleCloudIotOptions.setPrivateKeyFile(gciotPrivateKeyFileField.getText());
        googleCloudIotOptions.setAlgorithm(gciotAlgorithmComboBox.getSelectionModel().getSelectedItem());
        googleCloudIotOptions.setCloudRegion(gcpCloudRegionComboBox.getSelectionModel().getSelectedItem());
        googleCloudIotOptions.setMqttBridgeHostname(gciotMqttBridgeHostnameField.getText());
        googleCloudIotOptions.setMqttBridgePort(gciotMqttBridgePortComboBox.getSelectionModel().getSelectedItem());
        profile.setGoogleCloudIotOptions(googleCloudIotOptions);
        // Connection options
        ConnectionOptions connectionOptions = ConnectionOptions.create();
        // The options object is attached before it is filled; the setters below change the same
        // instance the profile holds.
        profile.setConnectionOptions(connectionOptions);
        connectionOptions.setClientId(clientIdField.getText());
        // An empty field is skipped, since Integer.parseInt("") would throw NumberFormatException.
        if (!connectionTimeoutField.getText().isEmpty()) {
            connectionOptions.setConnectionTimeout(Integer.parseInt(connectionTimeoutField.getText().trim()));
        }
        if (!keepAliveIntervalField.getText().isEmpty()) {
            connectionOptions.setKeepAliveInterval(Integer.parseInt(keepAliveIntervalField.getText().trim()));
        }
        connectionOptions.setCleanSession(cleanSessionCheckBox.isSelected());
        connectionOptions.setAutomaticReconnect(autoReconnectCheckBox.isSelected());
        if (!maxInflightTextField.getText().isEmpty()) {
            connectionOptions.setMaxInflight(Integer.parseInt(maxInflightTextField.getText().trim()));
        } else {
            // An empty max inflight field falls back to the Paho client default instead of being
            // left unset.
            connectionOptions.setMaxInflight(MqttConnectOptions.MAX_INFLIGHT_DEFAULT);
        }
        connectionOptions.setUserName(userNameField.getText());
        connectionOptions.setPassword(passwordField.getText());
        // After onClear the QoS choice has no value, so both null and empty text are skipped
        // rather than parsed.
        if (lwtQosChoiceBox.getValue() != null && !lwtQosChoiceBox.getValue().isEmpty()) {
            connectionOptions.setLwtQos(Integer.parseInt(lwtQosChoiceBox.getValue()));
        }
        connectionOptions.setMqttVersionUseDefault(mqttVersionUseDefaultCheckBox.isSelected());
        connectionOptions.setMqttVersion(mqttVersionComboBox.getSelectionModel().getSelectedItem());
        connectionOptions.setLwtRetained(lwtRetainedCheckBox.isSelected());
        connectionOptions.setLastWillDestination(lastWillField.getText());
        connectionOptions.setTestament(testamentArea.getText());
        connectionOptions.setUseProxy(useProxyCheckBox.isSelected());
        connectionOptions.setUseHttpsProxy(httpsProxyRadioButton.isSelected());
        connectionOptions.setHttpProxyHost(httpProxyHostField.getText());
        connectionOptions.setHttpProxyPort(httpProxyPortField.getText());
        connectionOptions.setHttpsProxyHost(httpsProxyHostField.getText());
        connectionOptions.setHttpsProxyPort(httpsProxyPortField.getText());
        connectionOptions.setHttpProxyUser(proxyUserField.getText());
        connectionOptions.setHttpProxyPassword(proxyPasswordField.getText());
        // Maps an empty user agent to defaultClient, the same mapping setConnectionProfile applies
        // when loading.
        connectionOptions.setHttpProxyHeaderUserAgent((httpProxyHeaderUserAgentField.getText().isEmpty()) ? "defaultClient" : httpProxyHeaderUserAgentField.getText());
        connectionOptions.setEnableSSLTLS(enableSSLTLSCheckBox.isSelected());
        connectionOptions.setSslTlsProtocol(ssltlsProtocolComboBox.getSelectionModel().getSelectedItem());
        connectionOptions.setUseSelfCreatedCA(selfCreatedCARadioButton.isSelected());
        connectionOptions.setUseServerSignedCertificate(serverSignedRadioButton.isSelected());
        connectionOptions.setUseTrustedKeystoreFile(trustedKeystoreRadioButton.isSelected());
        connectionOptions.setUseCertificateFiles(certificatesRadioButton.isSelected());
        connectionOptions.setUseKeystoreFiles(keystoresRadioButton.isSelected());
        connectionOptions.setSelfCreatedCaFile(selfCreatedCAFileField.getText());
        connectionOptions.setCaFile(caFileTextField.getText());
        connectionOptions.setClientCertificateFile(clientCertificateFileTextField.getText());
        connectionOptions.setClientKeyFile(clientKeyFileTextField.getText());
        connectionOptions.setClientKeyPassword(clientKeyPasswordField.getText());
        connectionOptions.setCertificateFilesPemFormat(certificateFilesPemFormatCheckbox.isSelected());
        connectionOptions.setClientKeystoreFilesPemFormat(clientKeystoreFilesPemFormatCheckbox.isSelected());
        connectionOptions.setTrustedKeystoreFile(trustedKeystoreFileField.getText());
        connectionOptions.setTrustedKeystoreAlias(trustedKeystoreAliasField.getText());
        connectionOptions.setTrustedKeystorePassword(trustedKeystorePasswordField.getText());
        connectionOptions.setClientKeystoreFile(clientKeystoreFileField.getText());
        connectionOptions.setClientKeystorePassword(clientKeystorePasswordField.getText());
        connectionOptions.setClientKeyPairAlias(clientKeyPairAliasField.getText());
        connectionOptions.setClientKeyPairPassword(clientKeyPairPasswordField.getText());
        connectionOptions.setTrustedKeystoreOnlyFile(trustedKeystoreOnlyFileField.getText());
        connectionOptions.setTrustedKeystoreOnlyPassword(trustedKeystoreOnlyPasswordField.getText());
        return profile;
    }

    /**
     * Resets every control, so a following load starts from known values; each change also runs
     * the dirty listener.
     */
    @FXML
    public void onClear() {
        profileNameField.setText("");
        // MQTT broker is the default type after a clear, so its tab and logo are the ones shown.
        profileTypeComboBox.getSelectionModel().select(ProfileType.MQTT_BROKER);
        brokerAddressField.setText("");
        brokerPortField.setText("");
        // Google Cloud IoT
        gcpProjectIdField.setText("");
        gciotRegistryIdField.setText("");
        gciotDeviceIdField.setText("");
        gciotPrivateKeyFileField.setText("");
        gciotAlgorithmComboBox.getSelectionModel().select(GoogleCloudIotUtils.DEFAULT_ALGORITHM);
        gcpCloudRegionComboBox.getSelectionModel().select(GoogleCloudIotUtils.DEFAULT_CLOUD_REGION);
        gciotMqttBridgeHostnameField.setText(GoogleCloudIotUtils.DEFAULT_MQTT_BRIDGE_HOSTNAME);
        gciotMqttBridgePortComboBox.getSelectionModel().select(Integer.valueOf(GoogleCloudIotUtils.DEFAULT_MQTT_BRIDGE_PORT));
        // Paho optioans
        clientIdField.setText("");
        connectionTimeoutField.setText("");
        keepAliveIntervalField.setText("");
        cleanSessionCheckBox.setSelected(false);
        autoReconnectCheckBox.setSelected(false);
        maxInflightTextField.setText("");
        mqttVersionUseDefaultCheckBox.setSelected(false);
        mqttVersionComboBox.getSelectionModel().clearSelection();
        userNameField.setText("");
        passwordField.setText("");
        lwtQosChoiceBox.getSelectionModel().clearSelection();
        lwtRetainedCheckBox.setSelected(false);
        lastWillField.setText("");
        testamentArea.setText("");
        useProxyCheckBox.setSelected(false);
        // Resets the proxy, certificate and PEM choices to their defaults: HTTP proxy, certificate
        // files and PEM format.
        httpProxyRadioButton.setSelected(true);
        httpProxyHostField.setText("");
        httpProxyPortField.setText("");
        httpsProxyHostField.setText("");
        httpsProxyPortField.setText("");
        httpProxyHeaderUserAgentField.setText("defaultClient");
        proxyUserField.setText("");
        proxyPasswordField.setText("");
        ssltlsProtocolComboBox.getSelectionModel().clearSelection();
        enableSSLTLSCheckBox.setSelected(false);
        serverSignedRadioButton.setSelected(false);
        trustedKeystoreRadioButton.setSelected(false);
        trustedKeystoreOnlyFileField.setText("");
        trustedKeystoreOnlyPasswordField.setText("");
        selfCreatedCARadioButton.setSelected(false);
        certificatesRadioButton.setSelected(true);
        keystoresRadioButton.setSelected(false);
        certificateFilesPemFormatCheckbox.setSelected(true);
        selfCreatedCAFileField.setText("");
        caFileTextField.setText("");
        clientCertificateFileTextField.setText("");
        clientKeyFileTextField.setText("");
        clientKeyPasswordField.setText("");
        trustedKeystoreFileField.setText("");
        trustedKeystoreAliasField.setText("");
        trustedKeystorePasswordField.setText("");
        clientKeystoreFileField.setText("");
        clientKeystorePasswordField.setText("");
        clientKeyPairAliasField.setText("");
        clientKeyPairPasswordField.setText("");
        clientKeystoreFilesPemFormatCheckbox.setSelected(true);
        // Clearing the selection disables the delete button through its binding.
        connectionProfilesListView.getSelectionModel().clearSelection();
        // The copy is set to null last, so the dirty checks fired by the resets above still read
        // the copy that was loaded; the original is left as it is.
        connectionProfileProperty().set(null);
    }

    @FXML
    public void onSelectCaCertificate() {
        // A cancelled chooser returns null and leaves the field unchanged. The chooser's owner is
        // the window of the certificates pane, and its title comes from the resource bundle.
        File file = selectFile(resources.getString("connectoptions.editor.filechoosertitle.SelectCACertificateFile"), certificatesPane.getScene().getWindow());
        if (file != null) {
            caFileTextField.setText(file.getAbsolutePath());
        }
    }

    @FXML
    public void onSelectSelfCreatedCA() {
        // Same pattern: a chosen file's absolute path goes into the self-created CA field, and a
        // cancel changes nothing.
        File file = selectFile(resources.getString("connectoptions.editor.filechoosertitle.SelectSelfCreatedCAFile"), certificatesPane.getScene().getWindow());
        if (file != null) {
            selfCreatedCAFileField.setText(file.getAbsolutePath());
        }
    }

    @FXML
    public void onSelectClientCertificate() {
        // Same pattern for the client certificate file, with the certificates pane's window as
        // owner.
        File file = selectFile(resources.getString("connectoptions.editor.filechoosertitle.SelectClientCertificateFile"), certificatesPane.getScene().getWindow());
        if (file != null) {
            clientCertificateFileTextField.setText(file.getAbsolutePath());
        }
    }

    @FXML
    public void onSelectClientKey() {
        // Same pattern for the client key file.
        File file = selectFile(resources.getString("connectoptions.editor.filechoosertitle.SelectClientKeyFile"), certificatesPane.getScene().getWindow());
        if (file != null) {
            clientKeyFileTextField.setText(file.getAbsolutePath());
        }
    }

    @FXML
    public void onSelectTrustedKeystore() {
        // The chosen file goes into the trusted keystore only field, the one validated under the
        // trusted keystore radio button.
        File file = selectFile(resources.getString("connectoptions.editor.filechoosertitle.SelectTrustedKeystoreFile"), certificatesPane.getScene().getWindow());
        if (file != null) {
            trustedKeystoreOnlyFileField.setText(file.getAbsolutePath());
        }
    }

    @FXML
    public void onSelectTrustManagerKeystore() {
        // This chooser fills the trusted keystore file field used by the keystores group, not the
        // trusted keystore only field.
        File file = selectFile(resources.getString("connectoptions.editor.filechoosertitle.SelectTrustManagerKeystoreFile"), certificatesPane.getScene().getWindow());
        if (file != null) {
            trustedKeystoreFileField.setText(file.getAbsolutePath());
        }
    }

    @FXML
    public void onSelectClientKeystore() {
        // Same pattern for the client keystore file, which is validated under the keystores radio
        // button.
        File file = selectFile(resources.getString("connectoptions.editor.filechoosertitle.SelectClientKeystoreFile"), certificatesPane.getScene().getWindow());
        if (file != null) {
            clientKeystoreFileField.setText(file.getAbsolutePath());
        }
    }

    @FXML
    public void onSelectGciotPrivateKeyFileField() {
        // The Google Cloud IoT private key chooser uses the window of the Google Cloud IoT
        // settings pane as owner.
        File file = selectFile(resources.getString("connectoptions.editor.filechoosertitle.SelectPrivateKeyFile"), gcpSettingsPane.getScene().getWindow());
        if (file != null) {
            gciotPrivateKeyFileField.setText(file.getAbsolutePath());
        }
    }

    /**
     * Opens an open-file dialog starting in the app model's last chosen directory and, when a file
     * is chosen, stores that file's directory for the next chooser. Returns null when the dialog
     * is cancelled.
     */
    private File selectFile(String chooserTitle, Window ownerWindow) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(chooserTitle);
        fileChooser.setInitialDirectory(new File(appModel.getLastChoosenDirectory()));
        File choosenFile = fileChooser.showOpenDialog(ownerWindow);
        if (choosenFile != null) {
            String absolutePath = choosenFile.getAbsolutePath();
            // Keeps the path up to the last separator, the file's directory. Example:
            // /data/certs/ca.pem is stored as /data/certs.
            String filePath = absolutePath.substring(0, absolutePath.lastIndexOf(File.separator));
            appModel.setLastChoosenDirectory(filePath);
        }
        return choosenFile;
    }

    /**
     * Does nothing while no original is loaded, so the flag keeps its last value. Otherwise it
     * relies on ConnectionProfile.equals to compare the original with a profile built from the
     * form.
     */
    private void checkDirty() {
        if (originalConnectionProfileProperty().get() != null) {
            dirtyProperty().set(!originalConnectionProfileProperty().get().equals(getConnectionProfile()));
        }
    }

    /**
     * Changes only the edited copy; the original keeps its history until onApply copies it over.
     * The button is disabled right after, because the list has just been emptied.
     */
    @FXML
    public void onClearSubscribedTopicsHistory() {
        connectionProfileProperty().get().setLastSubscriptionTopic(new Topic());
        connectionProfileProperty().get().getRecentSubscriptionTopics().clear();
        clearSubscriptionTopicsHistoryButton.setDisable(connectionProfileProperty().get().getRecentSubscriptionTopics().isEmpty());
        checkDirty();
    }

    /**
     * Same as the subscription version, for the last and recent publish topics; the dirty check
     * picks up the change through getConnectionProfile.
     */
    @FXML
    public void onClearPublishTopicsHistory() {
        connectionProfileProperty().get().setLastPublishTopic("");
        connectionProfileProperty().get().getRecentPublishTopics().clear();
        clearPublishTopicsHistoryButton.setDisable(connectionProfileProperty().get().getRecentPublishTopics().isEmpty());
        checkDirty();
    }

    /**
     * One shared raw listener re-runs the full comparison on any change. Every control read by
     * getConnectionProfile has a line here; a control added to the form needs one too, or edits to
     * it will not enable OK or Apply.
     */
    private void installDirtyListener() {
        ChangeListener changeListener = (ObservableValue observable, Object oldValue, Object newValue) -> {
            checkDirty();
        };
        profileNameField.textProperty().addListener(changeListener);
        // Combo boxes are watched through their selected item, so changing a selection counts as
        // an edit just like typing.
        profileTypeComboBox.getSelectionModel().selectedItemProperty().addListener(changeListener);
        brokerAddressField.textProperty().addListener(changeListener);
        brokerPortField.textProperty().addListener(changeListener);

        // Google Cloud IoT
        gcpProjectIdField.textProperty().addListener(changeListener);
        gciotRegistryIdField.textProperty().addListener(changeListener);
        gciotDeviceIdField.textProperty().addListener(changeListener);
        gciotPrivateKeyFileField.textProperty().addListener(changeListener);
        gciotAlgorithmComboBox.getSelectionModel().selectedItemProperty().addListener(changeListener);
        gcpCloudRegionComboBox.getSelectionModel().selectedItemProperty().addListener(changeListener);
        gciotMqttBridgePortComboBox.getSelectionModel().selectedItemProperty().addListener(changeListener);
        gciotMqttBridgeHostnameField.textProperty().addListener(changeListener);
        // Google Cloud IoT end

        clientIdField.textProperty().addListener(changeListener);

        connectionTimeoutField.textProperty().addListener(changeListener);
        keepAliveIntervalField.textProperty().addListener(changeListener);
        cleanSessionCheckBox.selectedProperty().addListener(changeListener);
        autoReconnectCheckBox.selectedProperty().addListener(changeListener);
        maxInflightTextField.textProperty().addListener(changeListener);

        userNameField.textProperty().addListener(changeListener);
        passwordField.textProperty().addListener(changeListener);
        mqttVersionUseDefaultCheckBox.selectedProperty().addListener(changeListener);
        mqttVersionComboBox.getSelectionModel().selectedItemProperty().addListener(changeListener);
        lwtQosChoiceBox.getSelectionModel().selectedItemProperty().addListener(changeListener);
        lwtRetainedCheckBox.selectedProperty().addListener(changeListener);
        lastWillField.textProperty().addListener(changeListener);
        testamentArea.textProperty().addListener(changeListener);

        useProxyCheckBox.selectedProperty().addListener(changeListener);
        httpProxyRadioButton.selectedProperty().addListener(changeListener);
        httpsProxyRadioButton.selectedProperty().addListener(changeListener);
        httpProxyHostField.textProperty().addListener(changeListener);
        httpProxyPortField.textProperty().addListener(changeListener);
        httpsProxyHostField.textProperty().addListener(changeListener);
        httpsProxyPortField.textProperty().addListener(changeListener);
        httpProxyHeaderUserAgentField.textProperty().addListener(changeListener);
        proxyUserField.textProperty().addListener(changeListener);
        proxyPasswordField.textProperty().addListener(changeListener);

        enableSSLTLSCheckBox.selectedProperty().addListener(changeListener);
        ssltlsProtocolComboBox.getSelectionModel().selectedItemProperty().addListener(changeListener);
        serverSignedRadioButton.selectedProperty().addListener(changeListener);
        trustedKeystoreRadioButton.selectedProperty().addListener(changeListener);
        trustedKeystoreOnlyFileField.textProperty().addListener(changeListener);
        trustedKeystoreOnlyPasswordField.textProperty().addListener(changeListener);
        certificatesRadioButton.selectedProperty().addListener(changeListener);
        keystoresRadioButton.selectedProperty().addListener(changeListener);
        certificateFilesPemFormatCheckbox.selectedProperty().addListener(changeListener);
        selfCreatedCAFileField.textProperty().addListener(changeListener);
        caFileTextField.textProperty().addListener(changeListener);
        clientCertificateFileTextField.textProperty().addListener(changeListener);
        clientKeyFileTextField.textProperty().addListener(changeListener);
        clientKeyPasswordField.textProperty().addListener(changeListener);
        trustedKeystoreFileField.textProperty().addListener(changeListener);
        trustedKeystoreAliasField.textProperty().addListener(changeListener);
        trustedKeystorePasswordField.textProperty().addListener(changeListener);
        clientKeystoreFileField.textProperty().addListener(changeListener);
        clientKeystorePasswordField.textProperty().addListener(changeListener);
        clientKeyPairAliasField.textProperty().addListener(changeListener);
        clientKeyPairPasswordField.textProperty().addListener(changeListener);
        clientKeystoreFilesPemFormatCheckbox.selectedProperty().addListener(changeListener);
    }

    /**
     * Renders each profile by name and adds a style class for the list cells.
     */
    private class ConnectionProfileCell extends ListCell<ConnectionProfile> {

        public ConnectionProfileCell() {
            // clicking an empty cell clears the list selection
            addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
                // The filter's source is the cell it is registered on. A cell with no text counts
                // as empty, which also covers a profile whose name is null.
                if (((ConnectionProfileCell) event.getSource()).getText() == null) {
                    connectionProfilesListView.getSelectionModel().clearSelection();
                }
            });
            getStyleClass().add("profiles-list-cell");
        }

        @Override
        protected void updateItem(ConnectionProfile connectionProfile, boolean empty) {
            // The superclass call must come first so the cell's item and empty state are current
            // before the text is set.
            super.updateItem(connectionProfile, empty);
            if (!empty) {
                setText(connectionProfile.getProfileName());
            } else {
                // Empty cells get null text, the marker the click filter above checks for.
                setText(null);
            }
        }

    }
}
