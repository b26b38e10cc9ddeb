/*
 * Empty subclass of FXMLView, so all behaviour comes from that base class.
 */
package de.jensd.mqttfx.ui.profileeditor;

import de.jensd.mqttfx.cdi.FXMLView;

public class ConnectionProfilesEditor extends FXMLView {
  
}
