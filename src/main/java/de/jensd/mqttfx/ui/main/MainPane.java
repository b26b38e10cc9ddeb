/*
 * Empty subclass of FXMLView, so all behaviour comes from that base class.
 */
package de.jensd.mqttfx.ui.main;

import de.jensd.mqttfx.cdi.FXMLView;

public class MainPane extends FXMLView {
  
}
