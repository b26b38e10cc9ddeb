/*
 * Holds every connect, last-will, proxy and SSL/TLS setting of one connection profile as primitive
 * or String fields, which start from the values set in init and are then changed only through the
 * setters or the XML binding. mqttVersionCode turns the version flag and text into the integer
 * code that the Paho connect options take. dublicate, equals and hashCode each go over the same
 * set of fields in the same order, so all three must be extended together when a field is added.
 * Instances share no state with each other; the only static member is the user-agent fallback
 * constant.
 */
package de.jensd.mqttfx.configuration;

import de.jensd.mqttfx.validators.NotEmptyIfTrue;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

/**
 * The MQTT connect, proxy and SSL/TLS options of a connection profile.
 *
 * Every field is bound to XML directly, so the propOrder list must name exactly the fields
 * declared here; adding or renaming a field without updating it breaks the JAXB binding. The
 * getters and setters make it a plain bean as well, which the JSON profile export relies on.
 *
 * The NotEmptyIfTrue constraints mirror the field checks of the profile editor: a file (or
 * password) field must be filled in while the SSL/TLS mode that needs it is selected. Flags are
 * primitive booleans read through isX, because the validator reads them as bean properties.
 */
@NotEmptyIfTrue(fieldName = "trustedKeystoreOnlyFile", dependFieldName = "useTrustedKeystoreFile")
@NotEmptyIfTrue(fieldName = "caFile", dependFieldName = "useCertificateFiles")
@NotEmptyIfTrue(fieldName = "clientCertificateFile", dependFieldName = "useCertificateFiles")
@NotEmptyIfTrue(fieldName = "clientKeyFile", dependFieldName = "useCertificateFiles")
@NotEmptyIfTrue(fieldName = "trustedKeystoreFile", dependFieldName = "useKeystoreFiles")
@NotEmptyIfTrue(fieldName = "clientKeystoreFile", dependFieldName = "useKeystoreFiles")
@NotEmptyIfTrue(fieldName = "clientKeystorePassword", dependFieldName = "useKeystoreFiles")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {
    "clientId",
    "connectionTimeout",
    "keepAliveInterval",
    "cleanSession",
    "automaticReconnect",
    "maxInflight",
    "mqttVersionUseDefault",
    "mqttVersion",
    "userName",
    "password",
    "lastWillDestination",
    "testament",
    "lwtQos",
    "lwtRetained",
    "useProxy",
    "useHttpsProxy",
    "httpProxyHost",
    "httpProxyPort",
    "httpsProxyHost",
    "httpsProxyPort",
    "httpProxyUser",
    "httpProxyPassword",
    "httpProxyHeaderUserAgent",
    "enableSSLTLS",
    "sslTlsProtocol",
    "useServerSignedCertificate",
    "useSelfCreatedCA",
    "selfCreatedCaFile",
    "useTrustedKeystoreFile",
    "trustedKeystoreOnlyFile",
    "trustedKeystoreOnlyPassword",
    "useCertificateFiles",
    "caFile",
    "clientCertificateFile",
    "clientKeyFile",
    "clientKeyPassword",
    "certificateFilesPemFormat",
    "useKeystoreFiles",
    "trustedKeystoreFile",
    "trustedKeystoreAlias",
    "trustedKeystorePassword",
    "clientKeystoreFile",
    "clientKeystorePassword",
    "clientKeyPairAlias",
    "clientKeyPairPassword",
    "clientKeystoreFilesPemFormat"})
public class ConnectionOptions implements Serializable {

    // Shown and sent when no user agent is given for the proxy.
    private static final String DEFAULT_HTTP_PROXY_USER_AGENT = "defaultClient";

    // General MQTT options
    private String clientId;
    // Starts at Paho's connect-options default, which Paho counts in seconds; nothing in this
    // class checks the range, so zero or a negative value is stored as given.
    private int connectionTimeout;
    // Starts at Paho's keep-alive default, also in seconds, and like the timeout it is stored
    // without a range check.
    private int keepAliveInterval;
    // True by default, which in MQTT asks the broker to start a fresh session on connect rather
    // than resume stored state.
    private boolean cleanSession;
    private boolean automaticReconnect;
    // Starts at Paho's default limit for outgoing messages that are not yet acknowledged; no bound
    // is enforced here.
    private int maxInflight;
    // While this is true, mqttVersionCode ignores the mqttVersion text entirely.
    private boolean mqttVersionUseDefault;
    // Read only after trimming, and only the exact texts 3.1 and 3.1.1 select a version; any other
    // text gives the default code.
    private String mqttVersion;

    // Credentials
    private String userName;
    private String password;

    // Last will and testament
    private String lastWillDestination;
    private String testament;
    // An int, so no type stops a value outside MQTT's QoS levels 0 to 2; it starts at 0.
    private int lwtQos;
    private boolean lwtRetained;

    // HTTP proxy
    private boolean useProxy;
    private boolean useHttpsProxy;
    private String httpProxyHost;
    // Ports are kept as text, so an empty string stands for a port that was never entered, and a
    // non-numeric entry is stored without being parsed or rejected.
    private String httpProxyPort;
    private String httpsProxyHost;
    private String httpsProxyPort;
    private String httpProxyUser;
    private String httpProxyPassword;
    // Starts at the static fallback constant; because that constant is static, it is bound neither
    // to XML nor to the propOrder list.
    private String httpProxyHeaderUserAgent;

    // SSL/TLS. The five use... flags choose how the server is trusted; only one is meant to be
    // set, and the connect options take the first set one in the order declared here
    private boolean enableSSLTLS;
    // A JSSE protocol name, TLSv1.2 unless a setter or the XML replaces it.
    private String sslTlsProtocol;
    // The only trust-mode flag that init sets to true, so a new profile starts with this mode
    // chosen even while enableSSLTLS is false.
    private boolean useServerSignedCertificate;
    private boolean useSelfCreatedCA;
    private String selfCreatedCaFile;
    private boolean useTrustedKeystoreFile;
    private String trustedKeystoreOnlyFile;
    private String trustedKeystoreOnlyPassword;
    private boolean useCertificateFiles;
    private String caFile;
    private String clientCertificateFile;
    private String clientKeyFile;
    private String clientKeyPassword;
    // True by default; the keystore variant at the end of the list likewise starts as true.
    private boolean certificateFilesPemFormat;
    private boolean useKeystoreFiles;
    private String trustedKeystoreFile;
    private String trustedKeystoreAlias;
    private String trustedKeystorePassword;
    private String clientKeystoreFile;
    private String clientKeystorePassword;
    private String clientKeyPairAlias;
    private String clientKeyPairPassword;
    private boolean clientKeystoreFilesPemFormat;

    // Does the same as the constructor. dublicate builds its copy through it, so the copy first
    // gets init's defaults, including its own generated client id, before every copied value
    // overwrites them.
    public static final ConnectionOptions create() {
        return new ConnectionOptions();
    }

    // Every instance starts from the defaults set in init, so a loaded or copied instance only
    // differs where a setter or the XML overrides them.
    public ConnectionOptions() {
        // init is private and is called only here, so no method resets an existing instance back
        // to its defaults.
        init();
    }

    // Text fields start as empty text rather than null: the editor and the validator read them
    // without null checks.
    private void init() {
        // The MQTT client refuses a connection without a client id, so every new instance gets a
        // generated one.
        clientId = MqttClient.generateClientId();
        // Both values come from MqttConnectOptions' own defaults, so an untouched profile matches
        // a freshly constructed Paho options object in these two settings.
        connectionTimeout = MqttConnectOptions.CONNECTION_TIMEOUT_DEFAULT;
        keepAliveInterval = MqttConnectOptions.KEEP_ALIVE_INTERVAL_DEFAULT;
        cleanSession = true;
        automaticReconnect = false;
        maxInflight = MqttConnectOptions.MAX_INFLIGHT_DEFAULT;
        // With the flag set, the 3.1.1 text has no effect; once the flag is cleared, this same
        // text makes mqttVersionCode return MQTT_VERSION_3_1_1.
        mqttVersionUseDefault = true;
        mqttVersion = "3.1.1";
        userName = "";
        password = "";
        lastWillDestination = "";
        testament = "";
        lwtQos = 0;
        lwtRetained = false;
        useProxy = false;
        useHttpsProxy = false;
        httpProxyHost = "";
        httpProxyPort = "";
        httpsProxyHost = "";
        httpsProxyPort = "";
        httpProxyUser = "";
        httpProxyPassword = "";
        // The same fallback the profile editor and the proxy handshake use for an empty value.
        httpProxyHeaderUserAgent = DEFAULT_HTTP_PROXY_USER_AGENT;
        enableSSLTLS = false;
        // Like the other defaults, a value set here stays in place whenever a setter or the XML
        // leaves this field untouched.
        sslTlsProtocol = "TLSv1.2";
        useServerSignedCertificate = true;
        useSelfCreatedCA = false;
        selfCreatedCaFile = "";
        useTrustedKeystoreFile = false;
        trustedKeystoreOnlyFile = "";
        trustedKeystoreOnlyPassword = "";
        useCertificateFiles = false;
        caFile = "";
        clientCertificateFile = "";
        clientKeyFile = "";
        clientKeyPassword = "";
        // Both format flags start as true, and the constraints on this class never check them.
        certificateFilesPemFormat = true;
        useKeystoreFiles = false;
        trustedKeystoreFile = "";
        trustedKeystoreAlias = "";
        trustedKeystorePassword = "";
        clientKeystoreFile = "";
        clientKeystorePassword = "";
        clientKeyPairAlias = "";
        clientKeyPairPassword = "";
        clientKeystoreFilesPemFormat = true;
    }

    /**
     * The protocol version code for the MQTT connect options: 0 lets the client library pick
     * (3.1.1 first, then 3.1), 3 is MQTT 3.1 and 4 is MQTT 3.1.1. A version outside the known
     * ones also gives 0.
     */
    public int mqttVersionCode() {
        // The flag is tested first, so any text is ignored while it is set. A null text also
        // returns the default, which keeps trim from failing. Example: flag false and text 3.1
        // skips this branch and returns MQTT_VERSION_3_1.
        if (mqttVersionUseDefault || mqttVersion == null) {
            return MqttConnectOptions.MQTT_VERSION_DEFAULT;
        }
        // Trimming lets a padded value such as " 3.1 " still match. The switch compares whole
        // strings, so 3.1.1 never lands in the 3.1 case, while texts like v3.1 or 5 reach the
        // default branch.
        switch (mqttVersion.trim()) {
            case "3.1":
                return MqttConnectOptions.MQTT_VERSION_3_1;
            case "3.1.1":
                return MqttConnectOptions.MQTT_VERSION_3_1_1;
            default:
                return MqttConnectOptions.MQTT_VERSION_DEFAULT;
        }
    }

    public String getClientId() {
        return clientId;
    }

    // Accepts any text, including null or empty. Nothing here generates a replacement id, so a
    // cleared id stays cleared until it is set again.
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    // Stored as given; no lower or upper bound is applied.
    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getKeepAliveInterval() {
        return keepAliveInterval;
    }

    public void setKeepAliveInterval(int keepAliveInterval) {
        this.keepAliveInterval = keepAliveInterval;
    }

    public boolean isCleanSession() {
        return cleanSession;
    }

    public void setCleanSession(boolean cleanSession) {
        this.cleanSession = cleanSession;
    }

    public boolean isAutomaticReconnect() {
        return automaticReconnect;
    }

    public void setAutomaticReconnect(boolean automaticReconnect) {
        this.automaticReconnect = automaticReconnect;
    }

    public int getMaxInflight() {
        return maxInflight;
    }

    public void setMaxInflight(int maxInflight) {
        this.maxInflight = maxInflight;
    }

    public boolean isMqttVersionUseDefault() {
        return mqttVersionUseDefault;
    }

    // Clearing this flag is what makes the mqttVersion text take effect in mqttVersionCode.
    public void setMqttVersionUseDefault(boolean mqttVersionUseDefault) {
        this.mqttVersionUseDefault = mqttVersionUseDefault;
    }

    public String getMqttVersion() {
        return mqttVersion;
    }

    // Has no visible effect on mqttVersionCode until the use-default flag is false.
    public void setMqttVersion(String mqttVersion) {
        this.mqttVersion = mqttVersion;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getLastWillDestination() {
        return lastWillDestination;
    }

    public void setLastWillDestination(String lastWillDestination) {
        this.lastWillDestination = lastWillDestination;
    }

    public String getTestament() {
        return testament;
    }

    public void setTestament(String testament) {
        this.testament = testament;
    }

    public int getLwtQos() {
        return lwtQos;
    }

    // Not checked against QoS 0 to 2; the value passes unchanged into the XML, the copy and
    // equals.
    public void setLwtQos(int lwtQos) {
        this.lwtQos = lwtQos;
    }

    public boolean isLwtRetained() {
        return lwtRetained;
    }

    public void setLwtRetained(boolean lwtRetained) {
        this.lwtRetained = lwtRetained;
    }

    public boolean isUseProxy() {
        return useProxy;
    }

    public void setUseProxy(boolean useProxy) {
        this.useProxy = useProxy;
    }

    public boolean isUseHttpsProxy() {
        return useHttpsProxy;
    }

    public void setUseHttpsProxy(boolean useHttpsProxy) {
        this.useHttpsProxy = useHttpsProxy;
    }

    public String getHttpProxyHost() {
        return httpProxyHost;
    }

    public void setHttpProxyHost(String httpProxyHost) {
        this.httpProxyHost = httpProxyHost;
    }

    public String getHttpProxyPort() {
        return httpProxyPort;
    }

    // Takes the port as text and does not parse it.
    public void setHttpProxyPort(String httpProxyPort) {
        this.httpProxyPort = httpProxyPort;
    }

    public String getHttpsProxyHost() {
        return httpsProxyHost;
    }

    public void setHttpsProxyHost(String httpsProxyHost) {
        this.httpsProxyHost = httpsProxyHost;
    }

    public String getHttpsProxyPort() {
        return httpsProxyPort;
    }

    public void setHttpsProxyPort(String httpsProxyPort) {
        this.httpsProxyPort = httpsProxyPort;
    }

    public String getHttpProxyUser() {
        return httpProxyUser;
    }

    public void setHttpProxyUser(String httpProxyUser) {
        this.httpProxyUser = httpProxyUser;
    }

    public String getHttpProxyPassword() {
        return httpProxyPassword;
    }

    public void setHttpProxyPassword(String httpProxyPassword) {
        this.httpProxyPassword = httpProxyPassword;
    }

    public String getHttpProxyHeaderUserAgent() {
        return httpProxyHeaderUserAgent;
    }

    // Replaces the fallback that init set. Null or empty text is accepted, and the fallback
    // constant is not applied again anywhere in this class.
    public void setHttpProxyHeaderUserAgent(String httpProxyHeaderUserAgent) {
        this.httpProxyHeaderUserAgent = httpProxyHeaderUserAgent;
    }

    public boolean isEnableSSLTLS() {
        return enableSSLTLS;
    }

    // Leaves the protocol and all trust-mode flags as they are, so switching SSL/TLS off and on
    // again restores the earlier trust settings.
    public void setEnableSSLTLS(boolean enableSSLTLS) {
        this.enableSSLTLS = enableSSLTLS;
    }

    public String getSslTlsProtocol() {
        return sslTlsProtocol;
    }

    public void setSslTlsProtocol(String sslTlsProtocol) {
        this.sslTlsProtocol = sslTlsProtocol;
    }

    public boolean isUseServerSignedCertificate() {
        return useServerSignedCertificate;
    }

    // Each trust-mode setter changes only its own flag. Setting one does not clear the others, so
    // keeping just one flag set is up to the caller.
    public void setUseServerSignedCertificate(boolean useServerSignedCertificate) {
        this.useServerSignedCertificate = useServerSignedCertificate;
    }

    public boolean isUseSelfCreatedCA() {
        return useSelfCreatedCA;
    }

    // No NotEmptyIfTrue constraint is tied to this flag, so selfCreatedCaFile may stay empty while
    // it is set.
    public void setUseSelfCreatedCA(boolean useSelfCreatedCA) {
        this.useSelfCreatedCA = useSelfCreatedCA;
    }

    public String getSelfCreatedCaFile() {
        return selfCreatedCaFile;
    }

    public void setSelfCreatedCaFile(String selfCreatedCaFile) {
        this.selfCreatedCaFile = selfCreatedCaFile;
    }

    public boolean isUseTrustedKeystoreFile() {
        return useTrustedKeystoreFile;
    }

    // Setting this makes only trustedKeystoreOnlyFile required; trustedKeystoreOnlyPassword has no
    // constraint and may stay empty.
    public void setUseTrustedKeystoreFile(boolean useTrustedKeystoreFile) {
        this.useTrustedKeystoreFile = useTrustedKeystoreFile;
    }

    public String getTrustedKeystoreOnlyFile() {
        return trustedKeystoreOnlyFile;
    }

    public void setTrustedKeystoreOnlyFile(String trustedKeystoreOnlyFile) {
        this.trustedKeystoreOnlyFile = trustedKeystoreOnlyFile;
    }

    public String getTrustedKeystoreOnlyPassword() {
        return trustedKeystoreOnlyPassword;
    }

    public void setTrustedKeystoreOnlyPassword(String trustedKeystoreOnlyPassword) {
        this.trustedKeystoreOnlyPassword = trustedKeystoreOnlyPassword;
    }

    public boolean isUseCertificateFiles() {
        return useCertificateFiles;
    }

    // Setting this makes caFile, clientCertificateFile and clientKeyFile required;
    // clientKeyPassword is not among the constraints and may stay empty.
    public void setUseCertificateFiles(boolean useCertificateFiles) {
        this.useCertificateFiles = useCertificateFiles;
    }

    public String getCaFile() {
        return caFile;
    }

    public void setCaFile(String caFile) {
        this.caFile = caFile;
    }

    public String getClientCertificateFile() {
        return clientCertificateFile;
    }

    public void setClientCertificateFile(String clientCertificateFile) {
        this.clientCertificateFile = clientCertificateFile;
    }

    public String getClientKeyFile() {
        return clientKeyFile;
    }

    public void setClientKeyFile(String clientKeyFile) {
        this.clientKeyFile = clientKeyFile;
    }

    public String getClientKeyPassword() {
        return clientKeyPassword;
    }

    public void setClientKeyPassword(String clientKeyPassword) {
        this.clientKeyPassword = clientKeyPassword;
    }

    public boolean isCertificateFilesPemFormat() {
        return certificateFilesPemFormat;
    }

    public void setCertificateFilesPemFormat(boolean certificateFilesPemFormat) {
        this.certificateFilesPemFormat = certificateFilesPemFormat;
    }

    public boolean isUseKeystoreFiles() {
        return useKeystoreFiles;
    }

    // Setting this makes trustedKeystoreFile, clientKeystoreFile and clientKeystorePassword
    // required; the trusted keystore password, both aliases and clientKeyPairPassword may stay
    // empty.
    public void setUseKeystoreFiles(boolean useKeystoreFiles) {
        this.useKeystoreFiles = useKeystoreFiles;
    }

    public String getTrustedKeystoreFile() {
        return trustedKeystoreFile;
    }

    public void setTrustedKeystoreFile(String trustedKeystoreFile) {
        this.trustedKeystoreFile = trustedKeystoreFile;
    }

    public String getTrustedKeystoreAlias() {
        return trustedKeystoreAlias;
    }

    public void setTrustedKeystoreAlias(String trustedKeystoreAlias) {
        this.trustedKeystoreAlias = trustedKeystoreAlias;
    }

    public String getTrustedKeystorePassword() {
        return trustedKeystorePassword;
    }

    public void setTrustedKeystorePassword(String trustedKeystorePassword) {
        this.trustedKeystorePassword = trustedKeystorePassword;
    }

    public String getClientKeystoreFile() {
        return clientKeystoreFile;
    }

    public void setClientKeystoreFile(String clientKeystoreFile) {
        this.clientKeystoreFile = clientKeystoreFile;
    }

    public String getClientKeystorePassword() {
        return clientKeystorePassword;
    }

    public void setClientKeystorePassword(String clientKeystorePassword) {
        this.clientKeystorePassword = clientKeystorePassword;
    }

    public String getClientKeyPairAlias() {
        return clientKeyPairAlias;
    }

    public void setClientKeyPairAlias(String clientKeyPairAlias) {
        this.clientKeyPairAlias = clientKeyPairAlias;
    }

    public String getClientKeyPairPassword() {
        return clientKeyPairPassword;
    }

    public void setClientKeyPairPassword(String clientKeyPairPassword) {
        this.clientKeyPairPassword = clientKeyPairPassword;
    }

    public boolean isClientKeystoreFilesPemFormat() {
        return clientKeystoreFilesPemFormat;
    }

    public void setClientKeystoreFilesPemFormat(boolean clientKeystoreFilesPemFormat) {
        this.clientKeystoreFilesPemFormat = clientKeystoreFilesPemFormat;
    }

    // Copies all fields through the setters, the client id included; a newly added field must be
    // copied here too, or the copy keeps the init default.
    public ConnectionOptions dublicate() {
        ConnectionOptions copy = ConnectionOptions.create();
        // Overwrites the id that create generated for the copy, so the original and the copy carry
        // the same client id.
        copy.setClientId(getClientId());
        copy.setConnectionTimeout(getConnectionTimeout());
        copy.setKeepAliveInterval(getKeepAliveInterval());
        copy.setCleanSession(isCleanSession());
        copy.setAutomaticReconnect(isAutomaticReconnect());
        copy.setMaxInflight(getMaxInflight());
        copy.setMqttVersionUseDefault(isMqttVersionUseDefault());
        copy.setMqttVersion(getMqttVersion());
        copy.setUserName(getUserName());
        copy.setPassword(getPassword());
        copy.setLastWillDestination(getLastWillDestination());
        copy.setTestament(getTestament());
        copy.setLwtQos(getLwtQos());
        copy.setLwtRetained(isLwtRetained());
        copy.setUseProxy(isUseProxy());
        copy.setUseHttpsProxy(isUseHttpsProxy());
        copy.setHttpProxyHost(getHttpProxyHost());
        copy.setHttpProxyPort(getHttpProxyPort());
        copy.setHttpsProxyHost(getHttpsProxyHost());
        copy.setHttpsProxyPort(getHttpsProxyPort());
        copy.setHttpProxyUser(getHttpProxyUser());
        copy.setHttpProxyPassword(getHttpProxyPassword());
        copy.setHttpProxyHeaderUserAgent(getHttpProxyHeaderUserAgent());
        copy.setEnableSSLTLS(isEnableSSLTLS());
        copy.setSslTlsProtocol(getSslTlsProtocol());
        copy.setUseServerSignedCertificate(isUseServerSignedCertificate());
        copy.setUseSelfCreatedCA(isUseSelfCreatedCA());
        copy.setSelfCreatedCaFile(getSelfCreatedCaFile());
        copy.setUseTrustedKeystoreFile(isUseTrustedKeystoreFile());
        copy.setTrustedKeystoreOnlyFile(getTrustedKeystoreOnlyFile());
        copy.setTrustedKeystoreOnlyPassword(getTrustedKeystoreOnlyPassword());
        copy.setUseCertificateFiles(isUseCertificateFiles());
        copy.setCaFile(getCaFile());
        copy.setClientCertificateFile(getClientCertificateFile());
        copy.setClientKeyFile(getClientKeyFile());
        copy.setClientKeyPassword(getClientKeyPassword());
        copy.setCertificateFilesPemFormat(isCertificateFilesPemFormat());
        copy.setUseKeystoreFiles(isUseKeystoreFiles());
        copy.setTrustedKeystoreFile(getTrustedKeystoreFile());
        copy.setTrustedKeystoreAlias(getTrustedKeystoreAlias());
        copy.setTrustedKeystorePassword(getTrustedKeystorePassword());
        copy.setClientKeystoreFile(getClientKeystoreFile());
        copy.setClientKeystorePassword(getClientKeystorePassword());
        copy.setClientKeyPairAlias(getClientKeyPairAlias());
        copy.setClientKeyPairPassword(getClientKeyPairPassword());
        copy.setClientKeystoreFilesPemFormat(isClientKeystoreFilesPemFormat());
        // Every field is a primitive or an immutable String, so later changes to either object
        // never reach the other. Because equals and hashCode read exactly the fields copied above,
        // the returned copy equals this instance and has the same hash.
        return copy;
    }

    // Compares with == for primitives and Objects.equals for text. So two profiles that differ
    // only in one password or the proxy user agent are unequal.
    @Override
    public boolean equals(Object otherObject) {
        // An instance is always equal to itself, so the field-by-field comparison is skipped in
        // that case.
        if (otherObject == this) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false at this point.
        if (!(otherObject instanceof ConnectionOptions)) {
            return false;
        }
        // The && chain stops at the first field that differs. clientId is compared first, so two
        // instances built by the constructor are unequal there unless their generated ids happen
        // to match.
        ConnectionOptions other = (ConnectionOptions) otherObject;
        // Text fields are compared null-safe, so an instance with a null text still compares.
        return Objects.equals(clientId, other.clientId)
                && connectionTimeout == other.connectionTimeout
                && keepAliveInterval == other.keepAliveInterval
                && cleanSession == other.cleanSession
                && automaticReconnect == other.automaticReconnect
                && maxInflight == other.maxInflight
                && mqttVersionUseDefault == other.mqttVersionUseDefault
                && Objects.equals(mqttVersion, other.mqttVersion)
                && Objects.equals(userName, other.userName)
                && Objects.equals(password, other.password)
                && Objects.equals(lastWillDestination, other.lastWillDestination)
                && Objects.equals(testament, other.testament)
                && lwtQos == other.lwtQos
                && lwtRetained == other.lwtRetained
                && useProxy == other.useProxy
                && useHttpsProxy == other.useHttpsProxy
                && Objects.equals(httpProxyHost, other.httpProxyHost)
                && Objects.equals(httpProxyPort, other.httpProxyPort)
                && Objects.equals(httpsProxyHost, other.httpsProxyHost)
                && Objects.equals(httpsProxyPort, other.httpsProxyPort)
                && Objects.equals(httpProxyUser, other.httpProxyUser)
                && Objects.equals(httpProxyPassword, other.httpProxyPassword)
                && Objects.equals(httpProxyHeaderUserAgent, other.httpProxyHeaderUserAgent)
                && enableSSLTLS == other.enableSSLTLS
                && Objects.equals(sslTlsProtocol, other.sslTlsProtocol)
                && useServerSignedCertificate == other.useServerSignedCertificate
                && useSelfCreatedCA == other.useSelfCreatedCA
                && Objects.equals(selfCreatedCaFile, other.selfCreatedCaFile)
                && useTrustedKeystoreFile == other.useTrustedKeystoreFile
                && Objects.equals(trustedKeystoreOnlyFile, other.trustedKeystoreOnlyFile)
                && Objects.equals(trustedKeystoreOnlyPassword, other.trustedKeystoreOnlyPassword)
                && useCertificateFiles == other.useCertificateFiles
                && Objects.equals(caFile, other.caFile)
                && Objects.equals(clientCertificateFile, other.clientCertificateFile)
                && Objects.equals(clientKeyFile, other.clientKeyFile)
                && Objects.equals(clientKeyPassword, other.clientKeyPassword)
                && certificateFilesPemFormat == other.certificateFilesPemFormat
                && useKeystoreFiles == other.useKeystoreFiles
                && Objects.equals(trustedKeystoreFile, other.trustedKeystoreFile)
                && Objects.equals(trustedKeystoreAlias, other.trustedKeystoreAlias)
                && Objects.equals(trustedKeystorePassword, other.trustedKeystorePassword)
                && Objects.equals(clientKeystoreFile, other.clientKeystoreFile)
                && Objects.equals(clientKeystorePassword, other.clientKeystorePassword)
                && Objects.equals(clientKeyPairAlias, other.clientKeyPairAlias)
                && Objects.equals(clientKeyPairPassword, other.clientKeyPairPassword)
                && clientKeystoreFilesPemFormat == other.clientKeystoreFilesPemFormat;
    }

    // Objects.hash boxes each primitive into an array and combines the elements in the order
    // listed. A null text adds 0, which agrees with the null-safe text comparison in equals.
    @Override
    public int hashCode() {
        // Mixes the same fields that equals compares, keeping equal objects at equal hashes.
        return Objects.hash(
                clientId,
                connectionTimeout,
                keepAliveInterval,
                cleanSession,
                automaticReconnect,
                maxInflight,
                mqttVersionUseDefault,
                mqttVersion,
                userName,
                password,
                lastWillDestination,
                testament,
                lwtQos,
                lwtRetained,
                useProxy,
                useHttpsProxy,
                httpProxyHost,
                httpProxyPort,
                httpsProxyHost,
                httpsProxyPort,
                httpProxyUser,
                httpProxyPassword,
                httpProxyHeaderUserAgent,
                enableSSLTLS,
                sslTlsProtocol,
                useServerSignedCertificate,
                useSelfCreatedCA,
                selfCreatedCaFile,
                useTrustedKeystoreFile,
                trustedKeystoreOnlyFile,
                trustedKeystoreOnlyPassword,
                useCertificateFiles,
                caFile,
                clientCertificateFile,
                clientKeyFile,
                clientKeyPassword,
                certificateFilesPemFormat,
                useKeystoreFiles,
                trustedKeystoreFile,
                trustedKeystoreAlias,
                trustedKeystorePassword,
                clientKeystoreFile,
                clientKeystorePassword,
                clientKeyPairAlias,
                clientKeyPairPassword,
                clientKeystoreFilesPemFormat);
    }

}
