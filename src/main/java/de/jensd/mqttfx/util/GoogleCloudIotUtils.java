/*
 * Supplies default settings and choice lists for connecting a device through the Google Cloud IoT
 * MQTT bridge, and builds the signed JWTs used as connection passwords. The four choice lists are
 * JavaFX observable lists created on first request and then shared, so a change one caller makes
 * is seen by every later caller. The two token builders differ only in key algorithm. Each reads a
 * PKCS#8 private key from disk, sets issued-at to now and expiry a given number of minutes later,
 * uses the project ID as audience, and signs.
 */
package de.jensd.mqttfx.util;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.LocalDateTime;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.inject.Singleton;

@Singleton
public class GoogleCloudIotUtils {

    public static final String DEFAULT_PROJECT_ID = "ENTER-YOUR-IOT-PROJECT-ID";
    public static final String DEFAULT_REGISTRY_ID = "ENTER-YOUR-REGISTRY-ID";
    public static final String DEFAULT_DEVICE_ID = "ENTER-YOUR-DEVICE-ID";
    public static final String DEFAULT_PRIVATE_KEY_FILE = "rsa_private_pkcs8";
    public static final String DEFAULT_CLOUD_REGION = "us-central1";
    public static final String DEFAULT_ALGORITHM = "RS256";
    /**
     * 1440 minutes is 24 hours.
     */
    public static final int DEFAULT_TOKEN_EXP_MINS = 1440;
    public static final String DEFAULT_MQTT_BRIDGE_HOSTNAME = "mqtt.googleapis.com";
    /**
     * 8883 is the standard MQTT-over-TLS port; mqttBridgePorts also offers 443.
     */
    public static final int DEFAULT_MQTT_BRIDGE_PORT = 8883;
    public static final String DEFAULT_MESSAGE_TYPE = "event";

    /**
     * Each list stays null until its accessor below first fills it.
     */
    private static ObservableList<String> algorithms;
    private static ObservableList<String> messageTypes;
    private static ObservableList<String> cloudRegions;
    private static ObservableList<Integer> mqttBridgePorts;

    public static ObservableList<Integer> mqttBridgePorts() {
        if (mqttBridgePorts == null) {
            mqttBridgePorts = FXCollections.observableArrayList();
            mqttBridgePorts.addAll(443, 8883);
        }
        return mqttBridgePorts;
    }

    public static ObservableList<String> algorithms() {
        if (algorithms == null) {
            algorithms = FXCollections.observableArrayList();
            algorithms.addAll("RS256", "ES256");
        }
        return algorithms;
    }

    public static ObservableList<String> messageTypes() {
        if (messageTypes == null) {
            messageTypes = FXCollections.observableArrayList();
            messageTypes.addAll("event", "state");
        }
        return messageTypes;
    }

    public static ObservableList<String> cloudRegions() {
        if (cloudRegions == null) {
            cloudRegions = FXCollections.observableArrayList();
            cloudRegions.addAll("us-central1", "europe-west1", "asia-east1");
        }
        return cloudRegions;
    }

    /**
     * Any file, key or signing failure propagates through the declared Exception.
     */
    public static String createJwtRsa(String projectId, String privateKeyFile, int expirationMinutes) throws Exception {
        // One LocalDateTime is used for both claims, so the token is valid for exactly the given
        // span; for example, issued at 10:00 with 1440 minutes, it expires at 10:00 the next day.
        LocalDateTime now = LocalDateTime.now();
        JwtBuilder jwtBuilder = Jwts.builder().
                setIssuedAt(DateUtils.asDate(now)).
                setExpiration(DateUtils.asDate(now.plusMinutes(expirationMinutes))).
                setAudience(projectId);
        // The file must hold binary DER PKCS#8 bytes; PKCS8EncodedKeySpec expects that encoding,
        // so PEM text makes generatePrivate throw InvalidKeySpecException.
        byte[] keyBytes = Files.readAllBytes(Paths.get(privateKeyFile));
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        return jwtBuilder.signWith(SignatureAlgorithm.RS256, kf.generatePrivate(spec)).compact();
    }


    public static String createJwtEs(String projectId, String privateKeyFile, int expirationMinutes) throws Exception {
        LocalDateTime now = LocalDateTime.now();
        JwtBuilder jwtBuilder = Jwts.builder()
                .setIssuedAt(DateUtils.asDate(now))
                .setExpiration(DateUtils.asDate(now.plusMinutes(expirationMinutes)))
                .setAudience(projectId);

        byte[] keyBytes = Files.readAllBytes(Paths.get(privateKeyFile));

        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
        // The key file must hold an EC private key here; an RSA key fails in generatePrivate.
        KeyFactory kf = KeyFactory.getInstance("EC");
        return jwtBuilder.signWith(SignatureAlgorithm.ES256, kf.generatePrivate(spec)).compact();
    }
}
