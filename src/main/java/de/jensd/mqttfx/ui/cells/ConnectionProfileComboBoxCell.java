/*
 * Renders each ConnectionProfile in a list or combo box by its profile name; empty cells get null
 * text, so a reused cell shows no stale name.
 */
package de.jensd.mqttfx.ui.cells;

import de.jensd.mqttfx.configuration.ConnectionProfile;

import javafx.scene.control.ListCell;

public class ConnectionProfileComboBoxCell extends ListCell<ConnectionProfile> {

    @Override
    protected void updateItem(ConnectionProfile connectionProfile, boolean empty) {
        super.updateItem(connectionProfile, empty);
        if (!empty) {
            setText(connectionProfile.getProfileName());
        } else {
            setText(null);
        }
    }

}
