/*
 * Converts the Configuration object graph to and from XML files using one JAXBContext created when
 * the handler is built. load returns an empty Optional when the file is absent or cannot be
 * parsed, leaving the caller to fall back to a default, while save reports any marshalling failure
 * as an unchecked exception.
 */
package de.jensd.mqttfx.configuration;

import java.io.File;
import java.util.Optional;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JAXBConfigurationHandler {

    private final static Logger LOGGER = LoggerFactory.getLogger("JAXBConfigurationHandler");
    private JAXBContext jaxbContext;

    public JAXBConfigurationHandler() {
        init();
    }

    private void init() {
        try {
            // Built once per handler; load and save create a fresh Unmarshaller or Marshaller from
            // it on each call.
            jaxbContext = JAXBContext.newInstance(Configuration.class);
            if (jaxbContext == null) {
                throw new JAXBException("jaxbContext == null");
            }
        } catch (JAXBException ex) {
            LOGGER.error("Could not initialize configuration parser!", ex);
            // The process exits with status 1 on failure, so any handler that exists holds a
            // non-null context.
            System.exit(1);
        }
    }


    public Optional<Configuration> load(File file) {
        Configuration config = null;
        try {
            if (file.exists()) {
                LOGGER.info("loading config: " + file);
                Unmarshaller um = jaxbContext.createUnmarshaller();
                config = (Configuration) um.unmarshal(file);
            }
        } catch (JAXBException ex) {
            // Only the file name is logged, not the exception; config stays null and the method
            // returns an empty Optional.
            LOGGER.error("Could not load: " + file + " - creating default configuration for you.");
        }
        return Optional.ofNullable(config);
    }


    public void save(Configuration object, File file) {
        try {
            Marshaller m = jaxbContext.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            m.marshal(object, file);
        } catch (JAXBException ex) {
            throw new RuntimeException("Error saving the configuration.", ex);
        }
    }


}
