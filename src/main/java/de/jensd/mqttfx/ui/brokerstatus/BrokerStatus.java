/*
 * Declares the broker status view as an FXMLView subclass with no members of its own.
 */
package de.jensd.mqttfx.ui.brokerstatus;

import de.jensd.mqttfx.cdi.FXMLView;

public class BrokerStatus extends FXMLView
{
}
