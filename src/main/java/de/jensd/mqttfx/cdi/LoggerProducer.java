/*
 * An empty public class with no fields or methods of its own.
 */
package de.jensd.mqttfx.cdi;

public class LoggerProducer {

}
