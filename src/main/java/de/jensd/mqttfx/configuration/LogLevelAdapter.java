/*
 * Converts java.util.logging levels to and from their names for JAXB XML binding. Text that
 * Level.parse rejects, such as "verbose", unmarshals to OFF instead of failing.
 */
package de.jensd.mqttfx.configuration;

import java.util.logging.Level;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class LogLevelAdapter extends XmlAdapter<String, Level> {

    @Override
    public Level unmarshal(String v) throws Exception {
        try {
            return Level.parse(v);
        } catch (IllegalArgumentException ex) {
            return Level.OFF;
        }
    }

    @Override
    public String marshal(Level v) throws Exception {
        return v.getName();
    }

}
