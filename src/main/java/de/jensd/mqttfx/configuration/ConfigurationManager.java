/*
 * Loads, holds and saves the application settings as one Configuration stored as XML in a per-user
 * folder, and falls back to built-in defaults when nothing can be loaded. init runs after
 * injection, creates the JAXB handler and loads. Every accessor reads or writes the held
 * configuration, so init must run first. Loading and saving both switch off automatic reconnect
 * for GOOGLE_CLOUD_IOT profiles. Loading also copies the buffer and console limits into static
 * fields of MqttFXAppModel.
 */
package de.jensd.mqttfx.configuration;

import de.jensd.mqttfx.entities.Message;
import de.jensd.mqttfx.entities.Topic;
import de.jensd.mqttfx.model.MqttFXAppModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.PostConstruct;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public final class ConfigurationManager  {

    private final static Logger LOGGER = LoggerFactory.getLogger("ConfigurationManager");
    /**
     * Built from the platform's local app-data path plus the working folder name;
     * saveConfiguration creates the folder if it is absent.
     */
    public final File configDir = new File(OS.getSystemLocalAppDataPath() + "/" + AppInfo.APPLICATION_WORKING_DIR_NAME);
    /**
     * Example: with app-data path P, this is P/MQTT-FX/mqttfx-config.xml.
     */
    public final File configFile = new File(configDir + "/" + AppInfo.APPLICATION_CLI_NAME + "-config.xml");
    private Configuration config;
    private JAXBConfigurationHandler jaxbConfigurationLoader;
    // Set when the file exists but cannot be read; the defaults then stand in for it.
    private boolean loadFailed;

    /**
     * The handler has to exist before loadConfiguration uses it, which is why it is created first.
     */
    @PostConstruct
    public void init() {
        jaxbConfigurationLoader = new JAXBConfigurationHandler();
        loadConfiguration();
    }

    private void loadConfiguration() {
        Optional<Configuration> loaded = jaxbConfigurationLoader.load(configFile);
        // A missing file is a normal first start and does not set the flag; only a file that
        // exists but yields nothing does.
        loadFailed = configFile.exists() && loaded.isEmpty();
        // orElse evaluates its argument first, so createDefaultConfiguration runs on every load,
        // including loads where the file was read.
        config = loaded.orElse(createDefaultConfiguration());
        // Logs each profile and forces automatic reconnect off for GOOGLE_CLOUD_IOT profiles,
        // whatever the file stored.
        config.getConnectionProfiles().forEach(profile -> {
            LOGGER.info(String.format("loadConfiguration(): ConnectionProfile found: %s -- %s", profile.getProfileName(), profile.getLastSelectedPayloadDecoderId()));
            switch (profile.getProfileType()) {
              case GOOGLE_CLOUD_IOT:
                profile.getConnectionOptions().setAutomaticReconnect(false);
                break;
              default:
                break;
            }
        });
        // Copies the UI limits into static fields of MqttFXAppModel; this class sets them only
        // here, at load time.
        MqttFXAppModel.RECEIVED_MESSAGES_BUFFER_SIZE = config.getUiConfiguration().getReceivedMessagesBufferSize();
        MqttFXAppModel.TOPIC_MESSAGES_BUFFER_SIZE = config.getUiConfiguration().getTopicMessagesBufferSize();
        MqttFXAppModel.LOGGING_CONSOLE_MAX_CHARS = config.getUiConfiguration().getLoggingConsoleMaxChars();
        MqttFXAppModel.SCRIPTING_CONSOLE_MAX_CHARS = config.getUiConfiguration().getScriptingConsoleMaxChars();
        LOGGER.info("Configuration loaded from " + configFile);
    }

    /**
     * Creates the folder if needed. mkdir makes only the last level, so the app-data parent must
     * already exist. The method then reapplies the reconnect rule, so later edits to
     * GOOGLE_CLOUD_IOT profiles are not written, and hands the whole configuration to the JAXB
     * handler.
     */
    public void saveConfiguration() {
        if (!configDir.exists()) {
            configDir.mkdir();
        }
        config.getConnectionProfiles().forEach(profile -> {
            switch (profile.getProfileType()) {
              case GOOGLE_CLOUD_IOT:
                profile.getConnectionOptions().setAutomaticReconnect(false);
                break;
              default:
                break;
            }
        });
        jaxbConfigurationLoader.save(config, configFile);
    }

    /**
     * Builds the first-start configuration: the working folder set to the config folder, the LIGHT
     * style, an ad-hoc profile for localhost:1883 and two sample profiles, with the first one
     * recorded as last used. Each call also installs the new UI settings in
     * ConfigurationTransferManager.
     */
    public Configuration createDefaultConfiguration() {
        Configuration newConfig = new Configuration();
        newConfig.setWorkingDir(configDir.getAbsolutePath());

        UIConfiguration uiConfiguration = new UIConfiguration();
        uiConfiguration.setStyleName("LIGHT");
        newConfig.setUiConfiguration(uiConfiguration);
        ConfigurationTransferManager.get().setUiConfiguration(uiConfiguration);

        ConnectionProfile adHocConnectionProfile = new ConnectionProfile();
        adHocConnectionProfile.setProfileName(AppInfo.AD_HOC_PROFILE_NAME);
        adHocConnectionProfile.setBrokerAddress("localhost");
        adHocConnectionProfile.setBrokerPort("1883");
        newConfig.setAdHocConnectionProfile(adHocConnectionProfile);

        ConnectionProfile connectionProfile1 = new ConnectionProfile();
        ConnectionProfile connectionProfile2 = new ConnectionProfile();

        Topic topic = new Topic("home/garden/fountain");
        connectionProfile1.setProfileName("local mosquitto");
        connectionProfile1.setBrokerAddress("127.0.0.1");
        connectionProfile1.setBrokerPort("1883");
        connectionProfile1.setLastPublishTopic("home/garden/fountain");
        connectionProfile1.getRecentPublishTopics().add("home/garden/fountain");
        connectionProfile1.setLastSubscriptionTopic(topic);
        connectionProfile1.getRecentSubscriptionTopics().add(topic);
        // Must equal connectionProfile1's name exactly; renaming one without the other breaks the
        // match.
        uiConfiguration.setLastConnectionProfileName("local mosquitto");
        Message message = new Message();
        message.setName("Switch Fountain ON");
        message.setPayload("ON".getBytes());
        message.setTopic(topic);
        connectionProfile1.getPreDefinedMessages().add(message);
        // From here topic refers to a new Topic object. The OFF message and the second profile's
        // last and recent subscription topic all share this one object.
        topic = new Topic("home/garden/fountain");
        message = new Message();
        message.setName("Switch Fountain OFF");
        message.setPayload("OFF".getBytes());
        message.setTopic(topic);
        connectionProfile1.getPreDefinedMessages().add(message);

        connectionProfile2.setProfileName("M2M Eclipse");
        connectionProfile2.setBrokerAddress("m2m.eclipse.org");
        connectionProfile2.setBrokerPort("1883");
        connectionProfile2.setLastPublishTopic("home/garden/fountain");
        connectionProfile2.getRecentPublishTopics().add("home/garden/fountain");
        connectionProfile2.setLastSubscriptionTopic(topic);
        connectionProfile2.getRecentSubscriptionTopics().add(topic);
        List<ConnectionProfile> profiles = new ArrayList<>();
        profiles.add(connectionProfile1);
        profiles.add(connectionProfile2);
        newConfig.setConnectionProfiles(profiles);
        return newConfig;
    }

    /**
     * These delegates throw NullPointerException if init has not run, since config is still null.
     */
    public ConnectionProfile getAdHocConnectionProfile() {
        return config.getAdHocConnectionProfile();
    }

    public void setAdHocConnectionProfile(ConnectionProfile adHocConnectionProfile) {
        config.setAdHocConnectionProfile(adHocConnectionProfile);
    }

    public String getWorkingDir() {
        return config.getWorkingDir();
    }

    public void setWorkingDir(String workingDir) {
        config.setWorkingDir(workingDir);
    }

    public UIConfiguration getUiConfiguration() {
        return config.getUiConfiguration();
    }

    /**
     * Keeps ConfigurationTransferManager pointing at the same UI settings object as the held
     * configuration.
     */
    public void setUiConfiguration(UIConfiguration uiConfiguration) {
        config.setUiConfiguration(uiConfiguration);
        ConfigurationTransferManager.get().setUiConfiguration(uiConfiguration);
    }

    public List<ConnectionProfile> getConnectionProfiles() {
        return config.getConnectionProfiles();
    }

    public void setConnectionProfiles(List<ConnectionProfile> connectionProfiles) {
        config.setConnectionProfiles(connectionProfiles);
    }

    public File getConfigFile() {
        return configFile;
    }

    public File getConfigDir() {
        return configDir;
    }

    /**
     * True only when the file existed but loading returned nothing. The defaults are then in use,
     * and a save would overwrite that file.
     */
    public boolean isLoadFailed() {
        return loadFailed;
    }

}
