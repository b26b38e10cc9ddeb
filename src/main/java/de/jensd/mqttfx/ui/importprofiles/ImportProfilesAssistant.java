/*
 * Declares the profiles import assistant view as an FXMLView type with no added members.
 */
package de.jensd.mqttfx.ui.importprofiles;

import de.jensd.mqttfx.cdi.FXMLView;

public class ImportProfilesAssistant extends FXMLView
{
}
