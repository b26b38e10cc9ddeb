package de.jensd.mqttfx.ui.scripts;

import de.jensd.mqttfx.cdi.FXMLView;

/**
 * This component offers a GUI to execute predefined scripts
 *
 */
public class Scripts extends FXMLView {
}
