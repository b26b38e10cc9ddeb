/*
 * Holds the connection profiles of a profile exchange in an observable list that is created on
 * first access. Each non-null list passed to the setter is replaced by cleaned profiles. Recent
 * topics, predefined messages and last-used topics are cleared, and each profile gets a newly
 * generated MQTT client id. As a result, exported profiles carry no session history and do not
 * reuse the source's client id.
 */
package de.jensd.mqttfx.exchange;

import de.jensd.mqttfx.configuration.ConnectionProfile;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.eclipse.paho.client.mqttv3.MqttClient;

public class ConnectionProfilesExchange {

    private ObservableList<ConnectionProfile> connectionProfiles;

    public ConnectionProfilesExchange() {
    }

    public ObservableList<ConnectionProfile> getConnectionProfiles() {
        if (connectionProfiles == null) {
            connectionProfiles = FXCollections.observableArrayList();
        }
        return connectionProfiles;
    }

    /**
     * Null clears the list. setAll refills the same list instance, so listeners attached to it
     * stay in place.
     */
    public void setConnectionProfiles(List<ConnectionProfile> connectionProfiles) {
        if (connectionProfiles == null) {
            getConnectionProfiles().clear();
        } else {
            getConnectionProfiles().setAll(cleanUpConnectionProfiles(connectionProfiles));
        }
    }

    public boolean hasConnectionProfiles() {
        return !getConnectionProfiles().isEmpty();
    }

    public int connectionProfilesCount() {
        return getConnectionProfiles().size();
    }

    /**
     * Copies the given connection profiles for export, clearing recent topics and pre defined
     * messages and assigning freshly generated client-ids.
     */
    private List<ConnectionProfile> cleanUpConnectionProfiles(List<ConnectionProfile> connectionProfiles) {

        List<ConnectionProfile> cleanProfiles = new ArrayList<>(connectionProfilesCount());
        connectionProfiles.forEach((ConnectionProfile cp) -> {
            // All changes go to the object returned by dublicate, and the profile name is then
            // copied over from the source profile.
            ConnectionProfile c = cp.dublicate();
            c.getRecentPublishTopics().clear();
            c.getRecentSubscriptionTopics().clear();
            c.getPreDefinedMessages().clear();
            c.setLastPublishTopic(null);
            c.setLastSubscriptionTopic(null);
            c.setProfileName(cp.getProfileName());
            c.getConnectionOptions().setClientId(MqttClient.generateClientId());
            cleanProfiles.add(c);
        });
        return cleanProfiles;
    }

}
