/*
 * Describes one saved broker connection: where to connect, a JavaFX-observable name, a type, two
 * option objects, recent topics and predefined messages, written to XML in the propOrder sequence.
 * The constructor fills every default through init. List getters create their lists on demand, and
 * list setters copy into the existing list rather than replacing it. Copies come from dublicate.
 * Equality covers a subset of the fields, sorting goes by name, and extractor lets observable
 * lists react to renames.
 */
package de.jensd.mqttfx.configuration;

import de.jensd.mqttfx.entities.Message;
import de.jensd.mqttfx.entities.Topic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.beans.Observable;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.util.Callback;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB expects every mapped property to appear here. A property that is renamed, added or missing
 * from this list makes JAXB reject the class when its context is built.
 */
@XmlType(
        propOrder = {
            "profileName",
            "profileType",
            "brokerAddress",
            "brokerPort",
            "scriptsPath",
            "notificatonsEnabled",
            "showLastestMessagesOnly",
            "preDefinedMessages",
            "recentPublishTopics",
            "lastPublishTopic",
            "recentSubscriptionTopics",
            "lastSubscriptionTopic",
            "connectionOptions",
            "googleCloudIotOptions",
            "lastSelectedPayloadDecoderId"
        }
)
public class ConnectionProfile implements Serializable, Comparable<ConnectionProfile> {

    private List<Topic> recentSubscriptionTopics;
    private List<String> recentPublishTopics;
    private List<Message> preDefinedMessages;
    private String brokerAddress;
    private String brokerPort;
    private String lastPublishTopic;
    private Topic lastSubscriptionTopic;
    // Held as a JavaFX property so extractor can expose it; profileNameProperty creates it lazily.
    private StringProperty profileName;
    private ProfileType profileType;
    private String scriptsPath;
    private ConnectionOptions connectionOptions;
    private boolean notificatonsEnabled;
    private boolean showLastestMessagesOnly;
    private String lastSelectedPayloadDecoderId;
    private GoogleCloudIotOptions googleCloudIotOptions;

    // Fallback returned whenever the stored decoder id is null or empty.
    public final static String DEFAULT_PAYLOAD_DECODER_ID = "plain_text_decoder";

    public ConnectionProfile() {
        init();
    }

    // Sets the defaults through setters, so the name property is created here by setProfileName
    // and starts as "default profile". Both option objects come from their own create factories.
    private void init() {
        this.setProfileType(ProfileType.MQTT_BROKER);
        this.setBrokerAddress("127.0.0.1");
        this.setBrokerPort("1883");
        this.setLastPublishTopic("");
        this.setScriptsPath("");
        this.setNotificatonsEnabled(false);
        this.setShowLastestMessagesOnly(false);
        this.setLastSelectedPayloadDecoderId(DEFAULT_PAYLOAD_DECODER_ID);
        this.setProfileName("default profile");
        connectionOptions = ConnectionOptions.create();
        googleCloudIotOptions = GoogleCloudIotOptions.create();

    }

    public GoogleCloudIotOptions getGoogleCloudIotOptions() {
        return googleCloudIotOptions;
    }

    public void setGoogleCloudIotOptions(GoogleCloudIotOptions googleCloudIotOptions) {
        this.googleCloudIotOptions = googleCloudIotOptions;
    }

    public ProfileType getProfileType() {
        return profileType;
    }

    public void setProfileType(ProfileType profileType) {
        this.profileType = profileType;
    }

    public String getLastSelectedPayloadDecoderId() {
        // Example: a stored null or "" returns "plain_text_decoder", while a stored "x" returns
        // "x".
        return lastSelectedPayloadDecoderId != null && !lastSelectedPayloadDecoderId.isEmpty()
                ? lastSelectedPayloadDecoderId : ConnectionProfile.DEFAULT_PAYLOAD_DECODER_ID;
    }

    public void setLastSelectedPayloadDecoderId(String lastSelectedPayloadDecoderId) {
        this.lastSelectedPayloadDecoderId = lastSelectedPayloadDecoderId;
    }

    public boolean isNotificatonsEnabled() {
        return notificatonsEnabled;
    }

    public void setNotificatonsEnabled(boolean notificatonsEnabled) {
        this.notificatonsEnabled = notificatonsEnabled;
    }

    public boolean isShowLastestMessagesOnly() {
        return showLastestMessagesOnly;
    }

    public void setShowLastestMessagesOnly(boolean showLastestMessagesOnly) {
        this.showLastestMessagesOnly = showLastestMessagesOnly;
    }

    public String getScriptsPath() {
        return scriptsPath;
    }

    public void setScriptsPath(String scriptsPath) {
        this.scriptsPath = scriptsPath;
    }

    @XmlElementWrapper
    @XmlElement(name = "topic")
    public List<String> getRecentPublishTopics() {
        // Created on first access, so this getter never returns null and callers can add to the
        // list directly.
        if (recentPublishTopics == null) {
            recentPublishTopics = new ArrayList<>();
        }
        return recentPublishTopics;
    }

    // Copies into the existing list instead of replacing it, so references obtained earlier from
    // the getter stay valid. A null argument throws NullPointerException from addAll.
    public void setRecentPublishTopics(List<String> publishTopics) {
        getRecentPublishTopics().clear();
        getRecentPublishTopics().addAll(publishTopics);
    }

    @XmlElementWrapper
    @XmlElement(name = "topic")
    public List<Topic> getRecentSubscriptionTopics() {
        if (recentSubscriptionTopics == null) {
            recentSubscriptionTopics = new ArrayList<>();
        }
        return recentSubscriptionTopics;
    }

    // Same copy-into-existing-list rule as setRecentPublishTopics.
    public void setRecentSubscriptionTopics(List<Topic> subscriptionTopics) {
        getRecentSubscriptionTopics().clear();
        getRecentSubscriptionTopics().addAll(subscriptionTopics);
    }

    @XmlElementWrapper
    @XmlElement(name = "message")
    public List<Message> getPreDefinedMessages() {
        if (preDefinedMessages == null) {
            preDefinedMessages = new ArrayList<>();
        }
        return preDefinedMessages;
    }

    // Same copy-into-existing-list rule as setRecentPublishTopics.
    public void setPreDefinedMessages(List<Message> messages) {
        getPreDefinedMessages().clear();
        getPreDefinedMessages().addAll(messages);
    }

    public String getBrokerAddress() {
        return brokerAddress;
    }

    public void setBrokerAddress(String brokerAddress) {
        this.brokerAddress = brokerAddress;
    }

    public String getBrokerPort() {
        return brokerPort;
    }

    @XmlElement
    public ConnectionOptions getConnectionOptions() {
        return connectionOptions;
    }

    public void setConnectionOptions(ConnectionOptions connectionOptions) {
        this.connectionOptions = connectionOptions;
    }

    public void setBrokerPort(String brokerPort) {
        this.brokerPort = brokerPort;
    }

    public String getLastPublishTopic() {
        return lastPublishTopic;
    }

    public void setLastPublishTopic(String lastPublishTopic) {
        this.lastPublishTopic = lastPublishTopic;
    }

    public Topic getLastSubscriptionTopic() {
        return lastSubscriptionTopic;
    }

    public void setLastSubscriptionTopic(Topic lastSubscriptionTopic) {
        this.lastSubscriptionTopic = lastSubscriptionTopic;
    }

    public StringProperty profileNameProperty() {
        if (profileName == null) {
            // When the first call comes from setProfileName, as it does in init, this placeholder
            // is overwritten at once.
            profileName = new SimpleStringProperty("no profile name given");
        }
        return profileName;
    }

    public String getProfileName() {
        return profileNameProperty().get();
    }

    public void setProfileName(String profileName) {
        profileNameProperty().set(profileName);
    }

    // Starts from a fresh profile with constructor defaults. It copies the name with a "Copy of "
    // prefix ("Home" becomes "Copy of Home"), plus the type, address, port, recent topics, last
    // topics and decoder id, and duplicates both option objects. Predefined messages, scripts path
    // and the two flags keep the constructor defaults.
    public ConnectionProfile dublicate() {
        ConnectionProfile connectionProfileNew = new ConnectionProfile();
        connectionProfileNew.setProfileName("Copy of " + this.getProfileName());
        connectionProfileNew.setProfileType(this.getProfileType());
        connectionProfileNew.setBrokerAddress(this.getBrokerAddress());
        connectionProfileNew.setBrokerPort(this.getBrokerPort());
        // The new profile's lists are fresh, so addAll copies element references; the same Topic
        // objects are shared by both profiles.
        connectionProfileNew.setRecentSubscriptionTopics(this.getRecentSubscriptionTopics());
        connectionProfileNew.setRecentPublishTopics(this.getRecentPublishTopics());
        connectionProfileNew.setConnectionOptions(connectionOptions.dublicate());
        connectionProfileNew.setGoogleCloudIotOptions(googleCloudIotOptions.dublicate());
        connectionProfileNew.setLastPublishTopic(getLastPublishTopic());
        connectionProfileNew.setLastSubscriptionTopic(getLastSubscriptionTopic());
        connectionProfileNew.setLastSelectedPayloadDecoderId(getLastSelectedPayloadDecoderId());
        return connectionProfileNew;
    }

    @Override
    public boolean equals(Object otherObject) {
        // Compares address, port, name, type, both option objects, the two recent-topic lists and
        // the decoder id; predefined messages, last topics, scripts path and flags play no part.
        if (!(otherObject instanceof ConnectionProfile) && otherObject != this) {
            return false;
        }
        ConnectionProfile otherProfile = (ConnectionProfile) otherObject;
        return this.getBrokerAddress().equals(otherProfile.getBrokerAddress())
                && this.getBrokerPort().equals(otherProfile.getBrokerPort())
                && this.getProfileName().equals(otherProfile.getProfileName())
                && this.getProfileType().equals(otherProfile.getProfileType())
                && this.getConnectionOptions().equals(otherProfile.getConnectionOptions())
                && this.getGoogleCloudIotOptions().equals(otherProfile.getGoogleCloudIotOptions())
                && this.getRecentPublishTopics().equals(otherProfile.getRecentPublishTopics())
                && this.getRecentSubscriptionTopics().equals(otherProfile.getRecentSubscriptionTopics())
                && this.getLastSelectedPayloadDecoderId().equals(otherProfile.getLastSelectedPayloadDecoderId());
    }

    @Override
    public int hashCode() {
        // Hashes a subset of what equals compares (not the recent-topic lists), so equal profiles
        // still hash alike. Each step computes hash * 43 + field hash, starting from 5, and int
        // overflow wraps.
        int hashCode = 5;
        int prime = 43;
        hashCode = hashCode * prime + this.brokerAddress.hashCode();
        hashCode = hashCode * prime + this.brokerPort.hashCode();
        hashCode = hashCode * prime + Objects.hashCode(this.getProfileName());
        hashCode = hashCode * prime + this.profileType.hashCode();
        hashCode = hashCode * prime + this.connectionOptions.hashCode();
        hashCode = hashCode * prime + this.googleCloudIotOptions.hashCode();
        // Uses the getter, as equals does, so a null or empty id hashes as the default.
        hashCode = hashCode * prime + this.getLastSelectedPayloadDecoderId().hashCode();
        return hashCode;
    }

    // Passed to an observable list factory, it makes the list fire update events when a profile's
    // name property changes.
    public static Callback<ConnectionProfile, Observable[]> extractor() {
        return (ConnectionProfile profile) -> new Observable[]{profile.profileNameProperty()};
    }

    @Override
    public int compareTo(ConnectionProfile other) {
        if (other == null) {
            return 0;
        }
        return this.getProfileName().compareTo(other.getProfileName());
    }

}
