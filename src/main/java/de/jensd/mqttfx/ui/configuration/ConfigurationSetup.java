/*
 * Empty FXMLView subclass; all of its behaviour is inherited from FXMLView.
 */
package de.jensd.mqttfx.ui.configuration;

import de.jensd.mqttfx.cdi.FXMLView;

public class ConfigurationSetup extends FXMLView {

}
