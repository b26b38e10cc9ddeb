/*
 * Tests ConnectionOptions in three ways. Every instance field must survive a save and a load of a
 * configuration file through the configuration handler. Bean Validation must report missing
 * certificate files only while certificate files are in use. The MQTT version text must map to its
 * numeric code.
 */
package de.jensd.mqttfx.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.Validation;
import javax.validation.Validator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConnectionOptionsTest {

    @Test
    void everyOptionSurvivesSaveAndLoadInAProfile(@TempDir Path dir) throws Exception {
        ConnectionOptions options = ConnectionOptions.create();
        // give every field a non-default value
        for (Field field : ConnectionOptions.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            // Each String gets its own field name, so it differs from both its default and the
            // other fields; booleans are flipped; every other type goes through getInt and setInt,
            // which throw for a field type they cannot convert, so a field of such a type needs
            // its own branch here.
            if (field.getType() == String.class) {
                field.set(options, field.getName());
            } else if (field.getType() == boolean.class) {
                field.setBoolean(options, !field.getBoolean(options));
            } else {
                field.setInt(options, field.getInt(options) + 1);
            }
        }
        ConnectionProfile profile = new ConnectionProfile();
        profile.setConnectionOptions(options);
        Configuration configuration = new Configuration();
        configuration.setConnectionProfiles(new ArrayList<>(List.of(profile)));
        File file = dir.resolve("config.xml").toFile();
        JAXBConfigurationHandler handler = new JAXBConfigurationHandler();
        handler.save(configuration, file);
        Configuration loaded = handler.load(file).orElseThrow();
        // The check is only as strong as ConnectionOptions.equals, since that decides which fields
        // are compared.
        assertEquals(options, loaded.getConnectionProfiles().get(0).getConnectionOptions());
    }

    @Test
    void anEnabledSslGroupNeedsItsFiles() {
        Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
        ConnectionOptions options = ConnectionOptions.create();
        assertTrue(validator.validate(options).isEmpty());
        options.setUseCertificateFiles(true);
        options.setCaFile("ca.pem");
        options.setClientCertificateFile("client.pem");
        // With certificate files on and the CA and client certificate given, the missing client
        // key is the only violation reported.
        Set<String> invalid = validator.validate(options).stream()
                .map(violation -> violation.getPropertyPath().toString()).collect(Collectors.toSet());
        assertEquals(Set.of("clientKeyFile"), invalid);
        // A null file counts as missing as well: the count is still one.
        options.setClientKeyFile(null);
        assertEquals(1, validator.validate(options).size());
        options.setClientKeyFile("client.key");
        assertTrue(validator.validate(options).isEmpty());
        // Once certificate files are off, even an empty CA file passes.
        options.setUseCertificateFiles(false);
        options.setCaFile("");
        assertTrue(validator.validate(options).isEmpty());
    }

    @Test
    void mqttVersionCode() {
        ConnectionOptions options = ConnectionOptions.create();
        // 0 means the default version is used; 3.1 maps to 3 and 3.1.1 to 4, the protocol levels
        // MQTT gives those versions.
        assertEquals(0, options.mqttVersionCode());
        options.setMqttVersionUseDefault(false);
        options.setMqttVersion("3.1");
        assertEquals(3, options.mqttVersionCode());
        options.setMqttVersion("3.1.1");
        assertEquals(4, options.mqttVersionCode());
    }
}
