/*
 * Keeps the application's user settings as JavaFX properties for the UI to bind to, and moves them
 * to and from the persisted configuration. loadConfiguration copies values from the
 * UIConfiguration and the ConfigurationManager into the properties, and saveConfiguration copies
 * them back, adds the main window geometry and asks the manager to persist everything. Each
 * property is created on first access with a default, so every getter and setter goes through its
 * accessor. Two listeners attached at construction push font-size changes straight into
 * ConfigurationTransferManager's UI configuration. The injected manager must be present before
 * loading or saving, and the primary stage must be set before saving.
 */
package de.jensd.mqttfx.model;

import de.jensd.mqttfx.configuration.ConfigurationManager;
import de.jensd.mqttfx.configuration.ConfigurationTransferManager;
import de.jensd.mqttfx.configuration.ConnectionProfile;
import de.jensd.mqttfx.configuration.ProfileType;
import de.jensd.mqttfx.configuration.UIConfiguration;
import de.jensd.mqttfx.ui.theme.Style;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.stage.Stage;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declared a singleton for the injector, so the UI shares one model and one set of properties.
 * configurationManager is injected into a field, which means it is still null while the
 * constructor runs; init therefore only attaches listeners and never touches the manager.
 */
@Singleton
public class MqttFXAppModel {

    public static int TOPIC_MESSAGES_BUFFER_SIZE;
    public static int RECEIVED_MESSAGES_BUFFER_SIZE;
    public static int LOGGING_CONSOLE_MAX_CHARS;
    public static int SCRIPTING_CONSOLE_MAX_CHARS;
    private static final Logger LOGGER = LoggerFactory.getLogger("MqttFXAppModel");
    /**
     * Supplies the UIConfiguration, the connection profiles and the ad hoc profile when loading,
     * and receives them back when saving; getUIConfiguration asks it on every call rather than
     * caching the result.
     */
    @Inject
    private ConfigurationManager configurationManager;
    private ObservableList<String> sslTlsProtocols;
    private ObservableList<String> mqttVersions;
    private ObjectProperty<ProfileType> profileTypeProperty;
    private ObjectProperty<ConnectionProfile> adHocConnectionProfileProperty;
    private ObjectProperty<ConnectionProfile> lastConnectionProfileProperty;
    /**
     * Created with ConnectionProfile.extractor(), so besides additions and removals the list also
     * reports changes to the observables that the extractor returns for each profile.
     */
    private ObservableList<ConnectionProfile> connectionProfiles;
    private BooleanProperty dynamicMessageBodyFontSizeProperty;
    private DoubleProperty messageBodyFontSizeProperty;
    private BooleanProperty messagesPayloadExpandedProperty;
    private StringProperty lastChoosenDirectoryProperty;
    private BooleanProperty detachedTabsAlwaysOnTopProperty;
    private StringProperty customScriptEditorCommandProperty;
    private BooleanProperty useCustomScriptEditorProperty;
    private BooleanProperty checkForUpdatesOnAppStartProperty;
    /**
     * Defaults to true, so until a configuration sets it the model treats the connection as ad
     * hoc.
     */
    private BooleanProperty adHocConnectionProperty;
    private BooleanProperty sysTopicsSubscritionsEnabledProperty;
    private BooleanProperty clearMessageBufferOnDisconnectProperty;
    private BooleanProperty clearMessageBufferOnUnsubscribeProperty;
    private IntegerProperty topicMessagesBufferSizeProperty;
    private IntegerProperty receivedMessagesBufferSizeProperty;
    private IntegerProperty loggingConsoleMaxCharsProperty;
    private IntegerProperty scriptingConsoleMaxCharsProperty;
    private ObjectProperty<Style> styleProperty;
    private StringProperty customStyleCssFileProperty;
    /**
     * Set from outside; saveUIState reads its size and position, so it must be set before
     * saveConfiguration runs.
     */
    private Stage primaryStage;

    /**
     * Calling init here creates both font-size properties through their accessors, so the
     * listeners exist before any configuration is loaded.
     */
    public MqttFXAppModel() {
        init();
    }

    /**
     * Change listeners fire only when the value actually differs, so setting the current value
     * again writes nothing to the transfer manager.
     */
    private void init() {
        dynamicMessageBodyFontSizeProperty().addListener((observable, oldValue, newValue) -> {
            // Writes to whatever UI configuration the transfer manager holds at that moment.
            // During loadConfiguration that is the one held before the loaded configuration
            // replaces it.
            ConfigurationTransferManager.get().getUiConfiguration().setDynamicMessageBodyFontSize(newValue);
        });
        // A DoubleProperty listener receives a Number, hence the doubleValue() conversion before
        // storing it.
        messageBodyFontSizeProperty().addListener((observable, oldValue, newValue) -> {
            ConfigurationTransferManager.get().getUiConfiguration().setMessageBodyFontSize(newValue.doubleValue());
        });
    }

    /**
     * Every accessor in this class follows the same pattern: the field stays null until the first
     * call, which creates the property with its default. Because getters and setters call the
     * accessor rather than the field, none of them sees null.
     */
    public ObjectProperty<ProfileType> profileTypeProperty() {
        if (profileTypeProperty == null) {
            profileTypeProperty = new SimpleObjectProperty<>();
        }
        return profileTypeProperty;
    }

    /**
     * Also called by setLastConnectionProfile, which keeps this property in step with the last
     * profile's type.
     */
    public void setProfileType(ProfileType profileType) {
        profileTypeProperty().setValue(profileType);
    }

    public ProfileType getProfileType() {
        return profileTypeProperty().getValue();
    }

    public Stage getPrimaryStage() {
        return primaryStage;
    }

    public void setPrimaryStage(Stage primaryStage) {
        this.primaryStage = primaryStage;
    }

    /**
     * Returns whatever configuration the manager holds at the time of the call; it throws
     * NullPointerException if injection has not happened yet.
     */
    public UIConfiguration getUIConfiguration() {
        return configurationManager.getUiConfiguration();
    }

    /**
     * Starts as an empty string, not null, until loadConfiguration supplies the stored file.
     */
    public StringProperty customStyleCssFileProperty() {
        if (customStyleCssFileProperty == null) {
            customStyleCssFileProperty = new SimpleStringProperty("");
        }
        return customStyleCssFileProperty;
    }

    public String getCustomStyleCssFile() {
        return customStyleCssFileProperty().getValue();
    }

    public void setCustomStyleCssFile(String customStyleCssFile) {
        customStyleCssFileProperty().setValue(customStyleCssFile);
    }

    /**
     * Defaults to LIGHT, the same value loadConfiguration uses when the stored style name is
     * unknown.
     */
    public ObjectProperty<Style> styleProperty() {
        if (styleProperty == null) {
            styleProperty = new SimpleObjectProperty<>(Style.LIGHT);
        }
        return styleProperty;
    }

    public Style getStyle() {
        return styleProperty().getValue();
    }

    public void setStyle(Style style) {
        styleProperty().setValue(style);
    }

    /**
     * Starts at 0 until loadConfiguration sets the stored limit. get() returns an int, which is
     * boxed into the Integer result.
     */
    public IntegerProperty loggingConsoleMaxCharsProperty() {
        if (loggingConsoleMaxCharsProperty == null) {
            loggingConsoleMaxCharsProperty = new SimpleIntegerProperty(0);
        }
        return loggingConsoleMaxCharsProperty;
    }

    public Integer getLoggingConsoleMaxChars() {
        return loggingConsoleMaxCharsProperty().get();
    }

    /**
     * set(int) unboxes the argument, so passing null throws NullPointerException. The setters of
     * the other three size and limit properties behave the same way.
     */
    public void setLoggingConsoleMaxChars(Integer loggingConsoleMaxChars) {
        loggingConsoleMaxCharsProperty().set(loggingConsoleMaxChars);
    }

    public IntegerProperty scriptingConsoleMaxCharsProperty() {
        if (scriptingConsoleMaxCharsProperty == null) {
            scriptingConsoleMaxCharsProperty = new SimpleIntegerProperty(0);
        }
        return scriptingConsoleMaxCharsProperty;
    }

    public Integer getScriptingConsoleMaxChars() {
        return scriptingConsoleMaxCharsProperty().get();
    }

    public void setScriptingConsoleMaxChars(Integer scriptingConsoleMaxChars) {
        scriptingConsoleMaxCharsProperty().set(scriptingConsoleMaxChars);
    }

    /**
     * Like the other size and limit properties, it holds 0 until a configuration is loaded.
     */
    public IntegerProperty topicMessagesBufferSizeProperty() {
        if (topicMessagesBufferSizeProperty == null) {
            topicMessagesBufferSizeProperty = new SimpleIntegerProperty(0);
        }
        return topicMessagesBufferSizeProperty;
    }

    public Integer getTopicMessagesBufferSize() {
        return topicMessagesBufferSizeProperty().get();
    }

    public void setTopicMessagesBufferSize(Integer topicMessagesBufferSize) {
        topicMessagesBufferSizeProperty().set(topicMessagesBufferSize);
    }

    public IntegerProperty receivedMessagesBufferSizeProperty() {
        if (receivedMessagesBufferSizeProperty == null) {
            receivedMessagesBufferSizeProperty = new SimpleIntegerProperty(0);
        }
        return receivedMessagesBufferSizeProperty;
    }

    public Integer getReceivedMessagesBufferSize() {
        return receivedMessagesBufferSizeProperty().get();
    }

    public void setReceivedMessagesBufferSize(Integer receivedMessagesBufferSize) {
        receivedMessagesBufferSizeProperty().set(receivedMessagesBufferSize);
    }

    /**
     * Defaults to false, and the setter uses set(boolean), so a null argument throws when it is
     * unboxed.
     */
    public BooleanProperty clearMessageBufferOnUnsubscribeProperty() {
        if (clearMessageBufferOnUnsubscribeProperty == null) {
            clearMessageBufferOnUnsubscribeProperty = new SimpleBooleanProperty(Boolean.FALSE);
        }
        return clearMessageBufferOnUnsubscribeProperty;
    }

    public Boolean isClearMessageBufferOnUnsubscribeEnabled() {
        return clearMessageBufferOnUnsubscribeProperty().get();
    }

    public void setClearMessageBufferOnUnsubscribeEnabled(Boolean clearMessageBufferOnUnsubscribe) {
        clearMessageBufferOnUnsubscribeProperty().set(clearMessageBufferOnUnsubscribe);
    }

    public BooleanProperty clearMessageBufferOnDisconnectProperty() {
        if (clearMessageBufferOnDisconnectProperty == null) {
            clearMessageBufferOnDisconnectProperty = new SimpleBooleanProperty(Boolean.FALSE);
        }
        return clearMessageBufferOnDisconnectProperty;
    }

    public Boolean isClearMessageBufferOnDisconnectEnabled() {
        return clearMessageBufferOnDisconnectProperty().get();
    }

    public void setClearMessageBufferOnDisconnectEnabled(Boolean clearMessageBufferOnDisconnect) {
        clearMessageBufferOnDisconnectProperty().set(clearMessageBufferOnDisconnect);
    }

    /**
     * Defaults to false. Unlike the clear-buffer setters, the setter uses setValue, and JavaFX's
     * BooleanProperty.setValue stores false for a null argument instead of throwing.
     */
    public BooleanProperty sysTopicsSubscritionsEnabledProperty() {
        if (sysTopicsSubscritionsEnabledProperty == null) {
            sysTopicsSubscritionsEnabledProperty = new SimpleBooleanProperty(Boolean.FALSE);
        }
        return sysTopicsSubscritionsEnabledProperty;
    }

    public Boolean isSysTopicsSubscritionsEnabled() {
        return sysTopicsSubscritionsEnabledProperty().get();
    }

    /**
     * setValue here, and in the ad hoc, update-check and custom-editor setters, turns null into
     * false.
     */
    public void setSysTopicsSubscritionsEnabled(Boolean sysTopicsSubscritionsEnabled) {
        sysTopicsSubscritionsEnabledProperty().setValue(sysTopicsSubscritionsEnabled);
    }

    public ObjectProperty<ConnectionProfile> adHocConnectionProfileProperty() {
        if (adHocConnectionProfileProperty == null) {
            adHocConnectionProfileProperty = new SimpleObjectProperty<>();
        }
        return adHocConnectionProfileProperty;
    }

    public ConnectionProfile getAdHocConnectionProfile() {
        return adHocConnectionProfileProperty().getValue();
    }

    public void setAdHocConnectionProfile(ConnectionProfile adHocProfile) {
        adHocConnectionProfileProperty().setValue(adHocProfile);
    }

    /**
     * Defaults to true and backs isAdHocConnection and setAdHocConnection.
     */
    public BooleanProperty adHocConnectionPropertyProperty() {
        if (adHocConnectionProperty == null) {
            adHocConnectionProperty = new SimpleBooleanProperty(Boolean.TRUE);
        }
        return adHocConnectionProperty;
    }

    public Boolean isAdHocConnection() {
        return adHocConnectionPropertyProperty().getValue();
    }

    public void setAdHocConnection(Boolean adHocConnection) {
        adHocConnectionPropertyProperty().setValue(adHocConnection);
    }

    /**
     * Defaults to true, so the check is on until a loaded configuration turns it off.
     */
    public BooleanProperty checkForUpdatesOnAppStartProperty() {
        if (checkForUpdatesOnAppStartProperty == null) {
            checkForUpdatesOnAppStartProperty = new SimpleBooleanProperty(Boolean.TRUE);
        }
        return checkForUpdatesOnAppStartProperty;
    }

    public Boolean isCheckForUpdatesOnAppStart() {
        return checkForUpdatesOnAppStartProperty().getValue();
    }

    public void setCheckForUpdatesOnAppStart(Boolean checkForUpdatesOnAppStart) {
        checkForUpdatesOnAppStartProperty().setValue(checkForUpdatesOnAppStart);
    }

    /**
     * Starts as an empty string and is written back unchanged by saveConfiguration.
     */
    public StringProperty customScriptEditorCommandProperty() {
        if (customScriptEditorCommandProperty == null) {
            customScriptEditorCommandProperty = new SimpleStringProperty("");
        }
        return customScriptEditorCommandProperty;
    }

    public void setCustomScriptEditorCommand(String customScriptEditorCommand) {
        customScriptEditorCommandProperty().setValue(customScriptEditorCommand);
    }

    public String getCustomScriptEditorCommand() {
        return customScriptEditorCommandProperty().getValue();
    }

    public BooleanProperty useCustomScriptEditorProperty() {
        if (useCustomScriptEditorProperty == null) {
            useCustomScriptEditorProperty = new SimpleBooleanProperty(Boolean.FALSE);
        }
        return useCustomScriptEditorProperty;
    }

    public Boolean isUseCustomScriptEditor() {
        return useCustomScriptEditorProperty().getValue();
    }

    public void setUseCustomScriptEditorProperty(Boolean useCustomScriptEditor) {
        useCustomScriptEditorProperty().setValue(useCustomScriptEditor);
    }

    /**
     * Created without an initial value, so it starts false. Its setter uses set(boolean), so null
     * throws.
     */
    public BooleanProperty detachedTabsAlwaysOnTopProperty() {
        if (detachedTabsAlwaysOnTopProperty == null) {
            detachedTabsAlwaysOnTopProperty = new SimpleBooleanProperty();
        }
        return detachedTabsAlwaysOnTopProperty;
    }

    public void setDetachedTabsAlwaysOnTop(Boolean detachedTabsAlwaysOnTop) {
        detachedTabsAlwaysOnTopProperty().set(detachedTabsAlwaysOnTop);
    }

    public Boolean isDetachedTabsAlwaysOnTop() {
        return detachedTabsAlwaysOnTopProperty().get();
    }

    /**
     * Starts false. The value is only held here and persisted; nothing in this class reacts to it.
     */
    public BooleanProperty messagesPayloadExpandedProperty() {
        if (messagesPayloadExpandedProperty == null) {
            messagesPayloadExpandedProperty = new SimpleBooleanProperty();
        }
        return messagesPayloadExpandedProperty;
    }

    public Boolean isMessagesPayloadExpanded() {
        return messagesPayloadExpandedProperty().get();
    }

    public void setMessagesPayloadExpanded(Boolean messagesPayloadExpanded) {
        messagesPayloadExpandedProperty().set(messagesPayloadExpanded);
    }

    /**
     * init attaches a listener that copies each change into the transfer manager's UI
     * configuration.
     */
    public BooleanProperty dynamicMessageBodyFontSizeProperty() {
        if (dynamicMessageBodyFontSizeProperty == null) {
            dynamicMessageBodyFontSizeProperty = new SimpleBooleanProperty(Boolean.FALSE);
        }
        return dynamicMessageBodyFontSizeProperty;
    }

    public Boolean isDynamicMessageBodyFontSize() {
        return dynamicMessageBodyFontSizeProperty().get();
    }

    public void setDynamicMessageBodyFontSize(Boolean dynamicMessageBodyFontSize) {
        dynamicMessageBodyFontSizeProperty().set(dynamicMessageBodyFontSize);
    }

    /**
     * Starts at 0.0. Changes also go to the transfer manager through the listener added in init.
     * The setter unboxes its Double, so null throws.
     */
    public DoubleProperty messageBodyFontSizeProperty() {
        if (messageBodyFontSizeProperty == null) {
            messageBodyFontSizeProperty = new SimpleDoubleProperty();
        }
        return messageBodyFontSizeProperty;
    }

    public Double getMessageBodyFontSize() {
        return messageBodyFontSizeProperty().get();
    }

    public void setMessageBodyFontSize(Double size) {
        messageBodyFontSizeProperty().set(size);
    }

    /**
     * Built once, on the first call, with eight entries in fixed order. Later calls return the
     * same list instance, so any change a caller makes is seen by every later caller.
     */
    public ObservableList<String> getSslTlsProtocols() {
        if (sslTlsProtocols == null) {
            sslTlsProtocols = FXCollections.observableArrayList();
            sslTlsProtocols.add("SSLv1");
            sslTlsProtocols.add("SSLv2");
            sslTlsProtocols.add("SSLv3");
            sslTlsProtocols.add("TLSv1");
            sslTlsProtocols.add("TLSv1.1");
            sslTlsProtocols.add("TLSv1.2");
            sslTlsProtocols.add("TLSv1.3");
            sslTlsProtocols.add("SSL_TLS");
        }
        return sslTlsProtocols;
    }

    /**
     * Filled on the first call with "3.1" and "3.1.1", and the same instance is shared afterwards.
     */
    public ObservableList<String> getMQTTVersions() {
        if (mqttVersions == null) {
            mqttVersions = FXCollections.observableArrayList();
            mqttVersions.addAll("3.1", "3.1.1");
        }
        return mqttVersions;
    }

    public ObjectProperty<ConnectionProfile> lastConnectionProfileProperty() {
        if (lastConnectionProfileProperty == null) {
            lastConnectionProfileProperty = new SimpleObjectProperty<>();
        }
        return lastConnectionProfileProperty;
    }

    public ConnectionProfile getLastConnectionProfile() {
        return lastConnectionProfileProperty().get();
    }

    /**
     * The argument must not be null: set(null) would store null and then the getProfileType call
     * would throw, leaving the property already cleared.
     */
    public void setLastConnectionProfile(ConnectionProfile connectionProfile) {
        lastConnectionProfileProperty().set(connectionProfile);
        setProfileType(connectionProfile.getProfileType());
    }

    /**
     * Reads the field directly, so it throws NullPointerException if getConnectionProfiles has
     * never been called. It returns null when no name matches, including when profileName is null.
     * If several profiles share a name, findAny may return any of them. A profile whose own name
     * is null throws.
     */
    public ConnectionProfile findConnectionProfileByName(String profileName) {
        //@formatter:off
        return connectionProfiles.stream()
                .filter(p -> p.getProfileName().equals(profileName))
                .findAny().orElse(null);
        //@formatter:on
    }

    /**
     * Appends rather than replaces: with three stored profiles, loading twice leaves six entries
     * in the list.
     */
    public void setConnectionProfiles(List<ConnectionProfile> connectionProfiles) {
        getConnectionProfiles().addAll(connectionProfiles);
    }

    /**
     * Both the load path and the save path go through here, so the list exists before either one
     * uses it.
     */
    public ObservableList<ConnectionProfile> getConnectionProfiles() {
        if (connectionProfiles == null) {
            connectionProfiles = FXCollections.observableArrayList(ConnectionProfile.extractor());
        }
        return connectionProfiles;
    }

    /**
     * Starts as null, unlike the other string properties, until a configuration supplies a
     * directory.
     */
    public StringProperty lastChoosenDirectoryProperty() {
        if (lastChoosenDirectoryProperty == null) {
            lastChoosenDirectoryProperty = new SimpleStringProperty();
        }
        return lastChoosenDirectoryProperty;
    }

    public String getLastChoosenDirectory() {
        return lastChoosenDirectoryProperty().get();
    }

    public void setLastChoosenDirectory(String lastChoosenDirectory) {
        lastChoosenDirectoryProperty().set(lastChoosenDirectory);
    }

    /**
     * Copies the main window's width, height, x and y into the UI configuration; getPrimaryStage()
     * must not be null here.
     */
    private void saveUIState() {
        getUIConfiguration().setMainWindowWidth(getPrimaryStage().getWidth());
        getUIConfiguration().setMainWindowHeight(getPrimaryStage().getHeight());
        getUIConfiguration().setMainWindowPosX(getPrimaryStage().getX());
        getUIConfiguration().setMainWindowPosY(getPrimaryStage().getY());
    }

    /**
     * Copies every property into the UI configuration, then the window geometry, then hands the
     * profiles and the ad hoc profile to the manager before asking it to save. The manager must
     * receive the profiles before its saveConfiguration call, otherwise it would write whatever it
     * held before.
     */
    public void saveConfiguration() {
        final UIConfiguration uiConfiguration = getUIConfiguration();
        // Stored as false on every save, so any save at all marks later starts as not the first.
        uiConfiguration.setFirstStart(false);
        uiConfiguration.setLastChoosenDirectory(getLastChoosenDirectory());
        uiConfiguration.setDynamicMessageBodyFontSize(isDynamicMessageBodyFontSize());
        uiConfiguration.setMessageBodyFontSize(getMessageBodyFontSize());
        uiConfiguration.setMessagesPayloadExpanded(isMessagesPayloadExpanded());
        uiConfiguration.setDetachedTabsAlwaysOnTop(isDetachedTabsAlwaysOnTop());
        uiConfiguration.setUseCustomScriptEditor(isUseCustomScriptEditor());
        uiConfiguration.setCustomScriptEditorCommand(getCustomScriptEditorCommand());
        uiConfiguration.setCheckForUpdatesOnAppStart(isCheckForUpdatesOnAppStart());
        uiConfiguration.setSysTopicsSubscriptionsEnabled(isSysTopicsSubscritionsEnabled());
        uiConfiguration.setClearMessageBufferOnDisconnect(isClearMessageBufferOnDisconnectEnabled());
        uiConfiguration.setClearMessageBufferOnUnsubscribe(isClearMessageBufferOnUnsubscribeEnabled());
        uiConfiguration.setReceivedMessagesBufferSize(getReceivedMessagesBufferSize());
        uiConfiguration.setTopicMessagesBufferSize(getTopicMessagesBufferSize());
        uiConfiguration.setLoggingConsoleMaxChars(getLoggingConsoleMaxChars());
        uiConfiguration.setScriptingConsoleMaxChars(getScriptingConsoleMaxChars());
        // Stores the enum constant's name; loadConfiguration maps it back through Style.get. A
        // null style would throw here.
        uiConfiguration.setStyleName(getStyle().name());
        uiConfiguration.setCustomStyleCssFile(getCustomStyleCssFile());
        // Without a last profile the name is left as it was, so a name saved earlier survives this
        // save.
        if (getLastConnectionProfile() != null) {
            uiConfiguration.setLastConnectionProfileName(getLastConnectionProfile().getProfileName());
        }
        saveUIState();

        // Passes the model's observable list itself, including any profiles added or edited
        // through the UI since loading.
        configurationManager.setConnectionProfiles(getConnectionProfiles());
        configurationManager.setAdHocConnectionProfile(getAdHocConnectionProfile());
        configurationManager.saveConfiguration();
    }

    /**
     * Returns false when the configuration file could not be read, and logs and returns false when
     * any step throws. Properties set before the failure keep their new values, and nothing is
     * rolled back.
     */
    public boolean loadConfiguration() {
        if (configurationManager.isLoadFailed()) {
            return false;
        }
        try {
            final UIConfiguration uiConfiguration = getUIConfiguration();
            // Each value from here on is written into its property as it is read, so a failure
            // midway leaves the earlier properties changed.
            setLastChoosenDirectory(uiConfiguration.getLastChoosenDirectory());
            // Has to run before findConnectionProfileByName below, which needs the profile list to
            // exist.
            setConnectionProfiles(configurationManager.getConnectionProfiles());
            setDynamicMessageBodyFontSize(uiConfiguration.isDynamicMessageBodyFontSize());
            setMessageBodyFontSize(uiConfiguration.getMessageBodyFontSize());
            setMessagesPayloadExpanded(uiConfiguration.isMessagesPayloadExpanded());
            setDetachedTabsAlwaysOnTop(uiConfiguration.isDetachedTabsAlwaysOnTop());
            setUseCustomScriptEditorProperty(uiConfiguration.isUseCustomScriptEditor());
            setCustomScriptEditorCommand(uiConfiguration.getCustomScriptEditorCommand());
            setCheckForUpdatesOnAppStart(uiConfiguration.isCheckForUpdatesOnAppStart());
            // The ad hoc profile comes from the manager, not from the UI configuration; null is
            // stored as is.
            setAdHocConnectionProfile(configurationManager.getAdHocConnectionProfile());
            setSysTopicsSubscritionsEnabled(uiConfiguration.isSysTopicsSubscriptionsEnabled());
            setClearMessageBufferOnDisconnectEnabled(uiConfiguration.isClearMessageBufferOnDisconnect());
            setClearMessageBufferOnUnsubscribeEnabled(uiConfiguration.isClearMessageBufferOnUnsubscribe());
            // These integer setters unbox, so a null value from the configuration throws. The
            // catch below then logs it and the method returns false.
            setReceivedMessagesBufferSize(uiConfiguration.getReceivedMessagesBufferSize());
            setTopicMessagesBufferSize(uiConfiguration.getTopicMessagesBufferSize());
            setLoggingConsoleMaxChars(uiConfiguration.getLoggingConsoleMaxChars());
            setScriptingConsoleMaxChars(uiConfiguration.getScriptingConsoleMaxChars());
            // Style.get yields an Optional, so a missing or unrecognised stored name resolves to
            // LIGHT instead of failing.
            setStyle(Style.get(uiConfiguration.getStyleName()).orElse(Style.LIGHT));
            setCustomStyleCssFile(uiConfiguration.getCustomStyleCssFile());

            // After this point the font-size listeners write into the configuration that was just
            // loaded, not into the one the transfer manager held before.
            ConfigurationTransferManager.get().setUiConfiguration(uiConfiguration);
            // When the stored name is missing or matches no profile, the last profile and the
            // profile type keep their current values.
            ConnectionProfile lastConnectionProfile = findConnectionProfileByName(uiConfiguration.getLastConnectionProfileName());
            if (lastConnectionProfile != null) {
                setLastConnectionProfile(lastConnectionProfile);
            }
            return true;
        } catch (Exception e) {
            // Logs both the message and the stack trace; the caller only sees false.
            LOGGER.error(e.getMessage(), e);
            return false;
        }
    }
}
