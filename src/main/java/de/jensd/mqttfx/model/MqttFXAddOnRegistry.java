/*
 * Loads payload decoder add-ons once, when the singleton is built, by publishing the add-ons
 * folder as a system property and collecting every PayloadDecoder the loader returns into an
 * observable list. Lookups by id search that list and fall back to the plain text decoder.
 */
package de.jensd.mqttfx.model;

import de.jensd.addon.AddOnRegistryServiceLoader;
import de.jensd.addon.decoder.PayloadDecoder;
import de.jensd.mqttfx.configuration.AppInfo;
import de.jensd.mqttfx.configuration.OS;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class MqttFXAddOnRegistry {

    private static final Logger LOGGER = LoggerFactory.getLogger("AddOnRegistry");

    public final String lookupPath = OS.getSystemLocalAppDataPath() + "/" + AppInfo.APPLICATION_WORKING_DIR_NAME + "/" + AppInfo.APPLICATION_ADDONS_DIR_NAME;
    public static final String DEFAULT_PAYLOAD_DECODER_ID = "plain_text_decoder";

    private ObservableList<PayloadDecoder> payloadConverters;

    public MqttFXAddOnRegistry() {
        init();
    }

    private void init() {
        System.setProperty("de.jensd.addon.lookupPath", lookupPath);
        AddOnRegistryServiceLoader extensionRegistry = new AddOnRegistryServiceLoader();
        LOGGER.info("Searching for de.jensd.addon.decoder.PayloadDecoder implementations");
        List<PayloadDecoder> converters = extensionRegistry.getAddOns(PayloadDecoder.class);
        getPayloadConverters().addAll(converters);
        LOGGER.info("Added " + converters.size() + " payload decoders");
    }

    public ObservableList<PayloadDecoder> getPayloadConverters() {
        // Created lazily because init runs from the constructor and fills the list through this
        // getter.
        if (payloadConverters == null) {
            payloadConverters = FXCollections.observableArrayList();
        }
        return payloadConverters;
    }

    public PayloadDecoder getDefaultPayloadDecoder() {
        // Throws NoSuchElementException if no loaded decoder has the default id.
        return getPayloadConverters().stream().filter(c -> c.getId().equals(DEFAULT_PAYLOAD_DECODER_ID)).findFirst().get();
    }

    public PayloadDecoder getPayloadDevodeById(String id) {
        // orElse evaluates its argument eagerly, so the default is looked up on every call, and
        // this throws when the default is absent even if the id matched.
        return getPayloadConverters().stream().filter(c -> c.getId().equals(id)).findFirst().orElse(getDefaultPayloadDecoder());
    }
}
