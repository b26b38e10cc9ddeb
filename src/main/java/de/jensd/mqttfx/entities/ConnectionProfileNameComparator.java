/*
 * Sorts connection profiles alphabetically by profile name, using String's case-sensitive natural
 * order.
 */
package de.jensd.mqttfx.entities;

import de.jensd.mqttfx.configuration.ConnectionProfile;

import java.util.Comparator;

/**
 * Compares connection profiles by their name.
 */
public class ConnectionProfileNameComparator implements Comparator<ConnectionProfile> {

    @Override
    public int compare(ConnectionProfile o1, ConnectionProfile o2) {
        // A null profile or null name compares as equal to anything instead of throwing.
        if (o1 == null || o2 == null || o1.getProfileName() == null || o2.getProfileName() == null){
            return 0;
        }
        return o1.getProfileName().compareTo(o2.getProfileName());
    }
    
}
