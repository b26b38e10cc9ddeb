/*
 * Shows a ScriptAction in a list by its name; a cell reused for an empty row gets null text, so no
 * earlier name remains.
 */
package de.jensd.mqttfx.ui.cells;

import de.jensd.mqttfx.scripts.ScriptAction;

import javafx.scene.control.ListCell;

public class ScriptCell extends ListCell<ScriptAction> {

    @Override
    protected void updateItem(ScriptAction scriptAction, boolean empty) {
        super.updateItem(scriptAction, empty);
        if (!empty) {
            setText(scriptAction.getName());
        } else {
            setText(null);
        }
    }

}
