/*
 * Declares the about view as an FXMLView subclass with no members of its own.
 */
package de.jensd.mqttfx.ui.about;

import de.jensd.mqttfx.cdi.FXMLView;

public class About extends FXMLView
{
}
