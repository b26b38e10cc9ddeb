/*
 * Declares the topics import assistant view as an FXMLView type with no added members.
 */
package de.jensd.mqttfx.ui.importtopics;

import de.jensd.mqttfx.cdi.FXMLView;

public class ImportAssistant extends FXMLView
{
}
