/*
 * Declares the topics export assistant view as an FXMLView type with no added members.
 */
package de.jensd.mqttfx.ui.exporttopics;

import de.jensd.mqttfx.cdi.FXMLView;

public class ExportAssistant extends FXMLView
{
}
