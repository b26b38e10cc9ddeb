/*
 * Turns stored connection settings into Paho MqttConnectOptions through a lazily created
 * singleton. For the Google Cloud IoT bridge it fixes MQTT 3.1.1 and puts a freshly signed JWT in
 * the password, picking the signer by algorithm name. For a connection profile it copies timing,
 * session and version settings. It then adds credentials, a last-will message, an SSL socket
 * factory chosen by the profile's certificate mode, and finally a proxy socket factory. Because
 * the proxy factory is set last, it replaces any SSL factory chosen before it.
 */
package de.jensd.mqttfx.util;

import de.jensd.mqttfx.configuration.ConnectionOptions;
import de.jensd.mqttfx.configuration.ConnectionProfile;
import de.jensd.mqttfx.configuration.GoogleCloudIotOptions;
import de.jensd.mqttfx.proxy.ProxyUtil;
import de.jensd.mqttfx.ssl.SSLFellow;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

public class MqttConnectOptionsFactory {

    private static MqttConnectOptionsFactory me;

    private MqttConnectOptionsFactory() {
    }

    public static final MqttConnectOptionsFactory get() {
        if (me == null) {
            me = new MqttConnectOptionsFactory();
        }
        return me;
    }

    public MqttConnectOptions createGoogleIotMqttConnectOptions(GoogleCloudIotOptions options) {
        // The username is never used but must be filled in; the password
        // field carries a JWT for authentication with the service.
        MqttConnectOptions connectOptions = new MqttConnectOptions();
        connectOptions.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
        connectOptions.setUserName("unused");

        try {
            // A switch on a String compares with equals, so the name must match case exactly; a
            // null algorithm throws NullPointerException, which is wrapped like the other
            // failures.
            switch (options.getAlgorithm()) {
                case "RS256":
                    // The token is signed now and expires DEFAULT_TOKEN_EXP_MINS, 24 hours, after
                    // these options are built.
                    connectOptions.setPassword(GoogleCloudIotUtils.createJwtRsa(options.getProjectId(), options.getPrivateKeyFile(), GoogleCloudIotUtils.DEFAULT_TOKEN_EXP_MINS).toCharArray());
                    break;
                case "ES256":
                    connectOptions.setPassword(GoogleCloudIotUtils.createJwtEs(options.getProjectId(), options.getPrivateKeyFile(), GoogleCloudIotUtils.DEFAULT_TOKEN_EXP_MINS).toCharArray());
                    break;
                default:
                    throw new IllegalArgumentException("Invalid algorithm " + options.getAlgorithm() + ". Should be one of 'RS256' or 'ES256'.");
            }
        } catch (Exception ex) {
            // This also catches the IllegalArgumentException above, so every failure here reaches
            // the caller as a RuntimeException.
            throw new RuntimeException(ex);
        }

        return connectOptions;
    }

    /**
     * Checked failures from the socket factory helpers pass out through the declared throws
     * Exception.
     */
    public final MqttConnectOptions createMqttConnectOptions(ConnectionProfile connectionProfile) throws Exception {
        MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
        ConnectionOptions connectionOptions = connectionProfile.getConnectionOptions();

        mqttConnectOptions.setConnectionTimeout(connectionOptions.getConnectionTimeout());
        mqttConnectOptions.setKeepAliveInterval(connectionOptions.getKeepAliveInterval());
        mqttConnectOptions.setCleanSession(connectionOptions.isCleanSession());
        mqttConnectOptions.setAutomaticReconnect(connectionOptions.isAutomaticReconnect());
        mqttConnectOptions.setMaxInflight(connectionOptions.getMaxInflight());
        mqttConnectOptions.setMqttVersion(connectionOptions.mqttVersionCode());

        // Credentials are set only when a non-empty user name exists, so a password given without
        // a user name is dropped.
        if (connectionOptions.getUserName() != null && !connectionOptions.getUserName().isEmpty()) {
            mqttConnectOptions.setUserName(connectionOptions.getUserName());
            if (connectionOptions.getPassword() != null) { // password can be null
                char[] password = connectionOptions.getPassword().toCharArray();
                mqttConnectOptions.setPassword(password);
            }
        }

        // An absent testament leaves the will payload as zero bytes.
        byte[] payload = new byte[0];
        if (connectionOptions.getTestament() != null) {
            // getBytes without a charset encodes with the platform default.
            payload = connectionOptions.getTestament().getBytes();
        }

        String lastWill = "";
        if (connectionOptions.getLastWillDestination() != null) {
            lastWill = connectionOptions.getLastWillDestination();
        }

        // The will is registered only when a destination topic is set, so a testament without a
        // topic is ignored.
        if (!lastWill.isEmpty()) {
            mqttConnectOptions.setWill(lastWill, payload, connectionOptions.getLwtQos(), connectionOptions.isLwtRetained());
        }

        if (connectionOptions.isEnableSSLTLS()) {
            // The certificate modes are tried in this fixed order and only the first enabled one
            // applies; if none is enabled, no socket factory is set here.
            String protocolVersion = connectionOptions.getSslTlsProtocol();
            if (connectionOptions.isUseServerSignedCertificate()) {
                SocketFactory socketFactory = SSLFellow.createSSLSocketFactory(protocolVersion);
                mqttConnectOptions.setSocketFactory(socketFactory);
            } else if (connectionOptions.isUseSelfCreatedCA()) {
                String caCrtFile = connectionOptions.getSelfCreatedCaFile();
                SocketFactory socketFactory = SSLFellow.createSSLSocketFactory(caCrtFile, protocolVersion);
                mqttConnectOptions.setSocketFactory(socketFactory);
            } else if (connectionOptions.isUseTrustedKeystoreFile()) {
                String trustedKeystoreFile = connectionOptions.getTrustedKeystoreOnlyFile();
                String trustedKeystorePassword = connectionOptions.getTrustedKeystoreOnlyPassword();
                SocketFactory socketFactory = SSLFellow.createSSLSocketFactory(trustedKeystoreFile, trustedKeystorePassword, protocolVersion);
                mqttConnectOptions.setSocketFactory(socketFactory);
            } else if (connectionOptions.isUseCertificateFiles()) {
                String caCertFile = connectionOptions.getCaFile();
                String clientCertFile = connectionOptions.getClientCertificateFile();
                String privateKeyFile = connectionOptions.getClientKeyFile();
                String password = connectionOptions.getClientKeyPassword();
                boolean pemFormat = connectionOptions.isCertificateFilesPemFormat();
                SSLSocketFactory sslSocketFactory = SSLFellow.createSSLSocketFactory(caCertFile, clientCertFile, privateKeyFile, password, protocolVersion, pemFormat);
                mqttConnectOptions.setSocketFactory(sslSocketFactory);
            } else if (connectionOptions.isUseKeystoreFiles()) {
                String trustedKeystoreFile = connectionOptions.getTrustedKeystoreFile();
                String trustedKeystorePassword = connectionOptions.getTrustedKeystorePassword();
                String trustedCertificateAlias = connectionOptions.getTrustedKeystoreAlias();
                String clientKeystoreFile = connectionOptions.getClientKeystoreFile();
                String clientKeystorePassword = connectionOptions.getClientKeystorePassword();
                String clientKeyPairAlias = connectionOptions.getClientKeyPairAlias();
                String clientKeyPairPassword = connectionOptions.getClientKeyPairPassword();
                boolean pemFormat = connectionOptions.isClientKeystoreFilesPemFormat();
                SSLSocketFactory sslSocketFactory = SSLFellow.createSSLSocketFactory(trustedKeystoreFile, trustedCertificateAlias, trustedKeystorePassword, clientKeystoreFile, clientKeystorePassword, clientKeyPairAlias, clientKeyPairPassword, protocolVersion, pemFormat);
                mqttConnectOptions.setSocketFactory(sslSocketFactory);
            }
        }

        if (connectionProfile.getConnectionOptions().isUseProxy()) {
            boolean useHttpsProxy = connectionProfile.getConnectionOptions().isUseHttpsProxy();
            String proxyHost = useHttpsProxy ? connectionProfile.getConnectionOptions().getHttpsProxyHost() : connectionProfile.getConnectionOptions().getHttpProxyHost();
            // Ports are stored as text, so a non-numeric value throws NumberFormatException out of
            // this method.
            int proxyPort = Integer.parseInt(useHttpsProxy ? connectionProfile.getConnectionOptions().getHttpsProxyPort() : connectionProfile.getConnectionOptions().getHttpProxyPort());
            // User, password and user agent come from the HTTP proxy settings even when the HTTPS
            // proxy host and port are chosen.
            String proxyUser = connectionProfile.getConnectionOptions().getHttpProxyUser();
            String proxyPassword = connectionProfile.getConnectionOptions().getHttpProxyPassword();
            String proxyHeaderUserAgent = connectionProfile.getConnectionOptions().getHttpProxyHeaderUserAgent();
            // With TLS on, this proxy factory overwrites the certificate-based factory set above.
            if (connectionProfile.getConnectionOptions().isEnableSSLTLS()) {
                mqttConnectOptions.setSocketFactory(ProxyUtil.createProxySSLSocketFactory(proxyHost, proxyPort, proxyUser, proxyPassword, proxyHeaderUserAgent));
            } else {
                mqttConnectOptions.setSocketFactory(ProxyUtil.createProxySocketFactory(proxyHost, proxyPort, proxyUser, proxyPassword, proxyHeaderUserAgent));
            }
        }
        return mqttConnectOptions;
    }

}
