/*
 * Declares the export profiles assistant view as an FXMLView type with no added members.
 */
package de.jensd.mqttfx.ui.exportprofiles;

import de.jensd.mqttfx.cdi.FXMLView;

public class ExportProfilesAssistant extends FXMLView
{
}
