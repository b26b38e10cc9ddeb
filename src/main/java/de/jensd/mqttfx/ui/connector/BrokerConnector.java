/*
 * Empty FXMLView subclass; all of its behaviour is inherited from FXMLView.
 */
package de.jensd.mqttfx.ui.connector;

import de.jensd.mqttfx.cdi.FXMLView;

public class BrokerConnector extends FXMLView {

}
