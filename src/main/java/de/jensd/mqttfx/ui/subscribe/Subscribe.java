/*
 * Adds no members of its own; all behavior is inherited from FXMLView.
 */
package de.jensd.mqttfx.ui.subscribe;

import de.jensd.mqttfx.cdi.FXMLView;

public class Subscribe extends FXMLView {

}
