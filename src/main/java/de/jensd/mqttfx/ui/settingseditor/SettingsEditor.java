package de.jensd.mqttfx.ui.settingseditor;

import de.jensd.mqttfx.cdi.FXMLView;

/**
 * Empty view type; everything it does is inherited from FXMLView.
 */
public class SettingsEditor extends FXMLView {
}
