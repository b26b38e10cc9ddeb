/*
 * An FXMLView subclass with no members; all behaviour is inherited.
 */
package de.jensd.mqttfx.ui.receive;

import de.jensd.mqttfx.cdi.FXMLView;

public class ReceivedMessages extends FXMLView {
}
