package de.jensd.mqttfx.ssl;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.sec.ECPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.X509TrustedCertificateBlock;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the SSL socket factories for the SSL/TLS modes of a connection profile.
 *
 * Certificate and key files may be PEM or DER; the content decides, so the pemFormat flags only
 * say which form is expected. Every failure names the file and the reason in the message of the
 * thrown exception itself, because the connect feedback shows the innermost message: the
 * underlying exception is attached as a suppressed exception, not as the cause.
 */
public class SSLFellow {

    private final static Logger LOGGER = LoggerFactory.getLogger(SSLFellow.class);

    // Used for "SSL_TLS", an empty value and any protocol name the runtime does not know.
    private static final String DEFAULT_PROTOCOL = "TLS";
    private static final String PEM_BEGIN = "-----BEGIN ";
    // Protects the key entries of the key stores built here; they live in memory only.
    private static final char[] IN_MEMORY_PASSWORD = "in-memory-only".toCharArray();
    private static final String CLIENT_KEY_ALIAS = "client";

    private SSLFellow() {
    }

    /**
     * Trusts the certificate authorities of the Java runtime; no client certificate.
     */
    public static SSLSocketFactory createSSLSocketFactory(String protocol) throws GeneralSecurityException {
        return createSocketFactory(protocol, null, null);
    }

    /**
     * Trusts only the CA certificate(s) in the given file (PEM or DER); no client certificate.
     */
    public static SSLSocketFactory createSSLSocketFactory(String caCrtFile, String protocol)
            throws IOException, GeneralSecurityException {
        List<X509Certificate> caCertificates = readCertificates(caCrtFile, "CA certificate file");
        return createSocketFactory(protocol, null, trustManagers(trustStore(caCertificates)));
    }

    /**
     * Trusts the certificates in the given keystore (JKS or PKCS#12; a PEM file of certificates
     * works too); no client certificate.
     */
    public static SSLSocketFactory createSSLSocketFactory(String trustedKeystoreFile, String trustedKeystorePassword,
                                                          String protocol) throws IOException, GeneralSecurityException {
        KeyStore trustStore = loadTrustStore(trustedKeystoreFile, trustedKeystorePassword, null);
        return createSocketFactory(protocol, null, trustManagers(trustStore));
    }

    /**
     * Trusts the CA certificate(s) in caCertFile and authenticates with the client certificate
     * (chain) in clientCertFile and the private key in privateKeyFile.
     *
     * The key may be PEM (PKCS#1 "RSA PRIVATE KEY", "EC PRIVATE KEY", PKCS#8 "PRIVATE KEY",
     * "ENCRYPTED PRIVATE KEY", or a legacy encrypted key) or DER (PKCS#8, encrypted PKCS#8,
     * PKCS#1 or SEC1); a key file that is neither is read as a PKCS#12 or JKS keystore holding the
     * key. The password decrypts an encrypted key or opens such a keystore and may be empty
     * otherwise.
     */
    public static SSLSocketFactory createSSLSocketFactory(String caCertFile, String clientCertFile, String privateKeyFile,
                                                          String password, String protocol, boolean pemFormat)
            throws IOException, GeneralSecurityException {
        List<X509Certificate> caCertificates = readCertificates(caCertFile, "CA certificate file");
        List<X509Certificate> clientCertificates = readCertificates(clientCertFile, "Client certificate file");
        PrivateKey privateKey = readPrivateKey(privateKeyFile, password, pemFormat);
        checkKeyMatchesCertificate(privateKey, privateKeyFile, clientCertificates.get(0), clientCertFile);

        KeyStore keyStore = emptyKeyStore();
        keyStore.setKeyEntry(CLIENT_KEY_ALIAS, privateKey, IN_MEMORY_PASSWORD,
                clientCertificates.toArray(new Certificate[0]));
        return createSocketFactory(protocol, keyManagers(keyStore), trustManagers(trustStore(caCertificates)));
    }

    /**
     * Trusts the certificates of the trusted keystore and authenticates with a key pair of the
     * client keystore. Both are JKS or PKCS#12 files.
     *
     * A trusted certificate alias picks that one certificate, otherwise every certificate of the
     * keystore is trusted. A key pair alias picks that key pair, otherwise every key pair of the
     * client keystore is offered. An empty key pair password means the keystore password.
     *
     * With PEM content instead, the trusted file holds the CA certificate(s) and the client file
     * holds the private key together with the client certificate (chain); the aliases do not
     * apply then, and the key pair password (or else the keystore password) decrypts the key.
     */
    public static SSLSocketFactory createSSLSocketFactory(String trustedKeystoreFile, String trustedCertificateAlias,
                                                          String trustedKeystorePassword, String clientKeystoreFile,
                                                          String clientKeystorePassword, String clientKeyPairAlias,
                                                          String clientKeyPairPassword, String protocol, boolean pemFormat)
            throws IOException, GeneralSecurityException {
        KeyStore trustStore = loadTrustStore(trustedKeystoreFile, trustedKeystorePassword, trustedCertificateAlias);

        String keyPassword = isEmpty(clientKeyPairPassword) ? clientKeystorePassword : clientKeyPairPassword;
        String what = "Client keystore file";
        byte[] content = readFile(clientKeystoreFile, what);
        KeyStore keyStore = emptyKeyStore();
        if (isPem(content)) {
            List<X509Certificate> chain = parsePemCertificates(content, what, clientKeystoreFile);
            if (chain.isEmpty()) {
                throw failure(what + " '" + clientKeystoreFile + "' holds a PEM private key but no client certificate", null);
            }
            PrivateKey privateKey = parsePemPrivateKey(content, keyPassword, what, clientKeystoreFile);
            checkKeyMatchesCertificate(privateKey, clientKeystoreFile, chain.get(0), clientKeystoreFile);
            keyStore.setKeyEntry(CLIENT_KEY_ALIAS, privateKey, IN_MEMORY_PASSWORD, chain.toArray(new Certificate[0]));
        } else {
            if (pemFormat) {
                LOGGER.debug("{} {} is not PEM, reading it as keystore", what, clientKeystoreFile);
            }
            KeyStore clientStore = loadKeyStore(content, clientKeystorePassword, what, clientKeystoreFile);
            List<String> aliases = new ArrayList<>();
            if (isEmpty(clientKeyPairAlias)) {
                for (String alias : Collections.list(clientStore.aliases())) {
                    if (clientStore.isKeyEntry(alias)) {
                        aliases.add(alias);
                    }
                }
                if (aliases.isEmpty()) {
                    throw failure(what + " '" + clientKeystoreFile + "' contains no key pair", null);
                }
            } else {
                String alias = clientKeyPairAlias.trim();
                if (!clientStore.isKeyEntry(alias)) {
                    throw failure(what + " '" + clientKeystoreFile + "' has no key pair with alias '" + alias
                            + "' (aliases: " + Collections.list(clientStore.aliases()) + ")", null);
                }
                aliases.add(alias);
            }
            // Each key is recovered here, so a wrong key pair password fails now with a clear
            // message instead of leaving the handshake without a client certificate.
            for (String alias : aliases) {
                PrivateKey privateKey = recoverKey(clientStore, alias, keyPassword, what, clientKeystoreFile);
                Certificate[] chain = clientStore.getCertificateChain(alias);
                if (chain == null || chain.length == 0) {
                    throw failure(what + " '" + clientKeystoreFile + "': the key pair '" + alias + "' has no certificate", null);
                }
                keyStore.setKeyEntry(alias, privateKey, IN_MEMORY_PASSWORD, chain);
            }
        }
        return createSocketFactory(protocol, keyManagers(keyStore), trustManagers(trustStore));
    }

    /**
     * Null managers mean the defaults of the runtime: its CA certificates and no client
     * certificate.
     */
    private static SSLSocketFactory createSocketFactory(String protocol, KeyManager[] keyManagers,
                                                        TrustManager[] trustManagers) throws GeneralSecurityException {
        SSLContext sslContext = createSSLContext(protocol);
        sslContext.init(keyManagers, trustManagers, null);
        return sslContext.getSocketFactory();
    }

    /**
     * A named version such as "TLSv1.2" is the highest version offered. "SSL_TLS", an empty name
     * and names the runtime does not know (e.g. "SSLv1", "SSLv2") become "TLS", which offers every
     * version the runtime enables.
     */
    private static SSLContext createSSLContext(String protocol) throws NoSuchAlgorithmException {
        String protocolName = protocol == null ? "" : protocol.trim();
        if (protocolName.isEmpty() || "SSL_TLS".equalsIgnoreCase(protocolName)) {
            return SSLContext.getInstance(DEFAULT_PROTOCOL);
        }
        try {
            return SSLContext.getInstance(protocolName);
        } catch (NoSuchAlgorithmException ex) {
            LOGGER.warn("SSL/TLS protocol {} is not supported here, using {} instead", protocolName, DEFAULT_PROTOCOL);
            return SSLContext.getInstance(DEFAULT_PROTOCOL);
        }
    }

    private static TrustManager[] trustManagers(KeyStore trustStore) throws GeneralSecurityException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);
        return trustManagerFactory.getTrustManagers();
    }

    private static KeyManager[] keyManagers(KeyStore keyStore) throws GeneralSecurityException {
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, IN_MEMORY_PASSWORD);
        return keyManagerFactory.getKeyManagers();
    }

    private static KeyStore emptyKeyStore() throws GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try {
            keyStore.load(null, null);
        } catch (IOException ex) {
            // Cannot happen without a stream.
            throw new GeneralSecurityException(ex);
        }
        return keyStore;
    }

    private static KeyStore trustStore(List<X509Certificate> certificates) throws GeneralSecurityException {
        KeyStore trustStore = emptyKeyStore();
        for (int i = 0; i < certificates.size(); i++) {
            trustStore.setCertificateEntry("ca-" + i, certificates.get(i));
        }
        return trustStore;
    }

    /**
     * Loads a keystore to trust (or a PEM file of certificates). With an alias only that
     * certificate is trusted.
     */
    private static KeyStore loadTrustStore(String file, String password, String alias)
            throws IOException, GeneralSecurityException {
        String what = "Trusted keystore file";
        byte[] content = readFile(file, what);
        if (isPem(content)) {
            List<X509Certificate> certificates = parsePemCertificates(content, what, file);
            if (certificates.isEmpty()) {
                throw failure(what + " '" + file + "' contains no certificate", null);
            }
            return trustStore(certificates);
        }
        KeyStore keyStore = loadKeyStore(content, password, what, file);
        if (!isEmpty(alias)) {
            Certificate certificate = keyStore.getCertificate(alias.trim());
            if (!(certificate instanceof X509Certificate)) {
                throw failure(what + " '" + file + "' has no certificate with alias '" + alias.trim()
                        + "' (aliases: " + Collections.list(keyStore.aliases()) + ")", null);
            }
            return trustStore(Collections.singletonList((X509Certificate) certificate));
        }
        for (String entry : Collections.list(keyStore.aliases())) {
            if (keyStore.getCertificate(entry) != null) {
                return keyStore;
            }
        }
        throw failure(what + " '" + file + "' contains no certificate (is the password right?)", null);
    }

    /**
     * Reads a JKS, JCEKS or PKCS#12 keystore; the type is told by the content. An empty password
     * is tried as empty text first and then as no password (which opens a JKS file without the
     * integrity check).
     */
    private static KeyStore loadKeyStore(byte[] content, String password, String what, String file)
            throws GeneralSecurityException {
        String type = keyStoreType(content);
        List<char[]> passwords = new ArrayList<>();
        if (isEmpty(password)) {
            passwords.add(new char[0]);
            passwords.add(null);
        } else {
            passwords.add(password.toCharArray());
        }
        Exception lastError = null;
        for (char[] candidate : passwords) {
            KeyStore keyStore = KeyStore.getInstance(type);
            try {
                keyStore.load(new ByteArrayInputStream(content), candidate);
                return keyStore;
            } catch (IOException | GeneralSecurityException ex) {
                lastError = ex;
            }
        }
        if (lastError instanceof IOException && lastError.getCause() instanceof UnrecoverableKeyException) {
            throw failure(what + " '" + file + "': the keystore password is wrong", lastError);
        }
        throw failure(what + " '" + file + "' could not be read as " + type + " keystore", lastError);
    }

    private static String keyStoreType(byte[] content) {
        if (content.length >= 4) {
            int magic = ((content[0] & 0xff) << 24) | ((content[1] & 0xff) << 16) | ((content[2] & 0xff) << 8) | (content[3] & 0xff);
            if (magic == 0xfeedfeed) {
                return "JKS";
            }
            if (magic == 0xcececece) {
                return "JCEKS";
            }
        }
        return "PKCS12";
    }

    private static boolean isKeyStore(byte[] content) {
        if (!"PKCS12".equals(keyStoreType(content))) {
            return true;
        }
        try {
            ASN1Sequence sequence = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(content));
            return sequence.size() >= 2 && sequence.getObjectAt(0) instanceof ASN1Integer
                    && ((ASN1Integer) sequence.getObjectAt(0)).getValue().equals(BigInteger.valueOf(3));
        } catch (IOException | RuntimeException ex) {
            return false;
        }
    }

    private static PrivateKey recoverKey(KeyStore keyStore, String alias, String password, String what, String file)
            throws GeneralSecurityException {
        try {
            return (PrivateKey) keyStore.getKey(alias, password == null ? new char[0] : password.toCharArray());
        } catch (UnrecoverableKeyException ex) {
            throw failure(what + " '" + file + "': the password of key pair '" + alias + "' is wrong", ex);
        }
    }

    private static List<X509Certificate> readCertificates(String file, String what)
            throws IOException, GeneralSecurityException {
        byte[] content = readFile(file, what);
        List<X509Certificate> certificates;
        if (isPem(content)) {
            certificates = parsePemCertificates(content, what, file);
        } else {
            try {
                certificates = new ArrayList<>();
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                for (Certificate certificate : certificateFactory.generateCertificates(new ByteArrayInputStream(content))) {
                    certificates.add((X509Certificate) certificate);
                }
            } catch (GeneralSecurityException | RuntimeException ex) {
                throw failure(what + " '" + file + "' is not an X.509 certificate in PEM or DER form", ex);
            }
        }
        if (certificates.isEmpty()) {
            throw failure(what + " '" + file + "' contains no X.509 certificate", null);
        }
        return certificates;
    }

    /**
     * Every certificate block of a PEM file; other blocks such as keys are skipped.
     */
    private static List<X509Certificate> parsePemCertificates(byte[] content, String what, String file)
            throws GeneralSecurityException {
        List<X509Certificate> certificates = new ArrayList<>();
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
        try (PEMParser parser = pemParser(content)) {
            Object pemObject;
            while ((pemObject = parser.readObject()) != null) {
                if (pemObject instanceof X509CertificateHolder) {
                    certificates.add(converter.getCertificate((X509CertificateHolder) pemObject));
                } else if (pemObject instanceof X509TrustedCertificateBlock) {
                    certificates.add(converter.getCertificate(((X509TrustedCertificateBlock) pemObject).getCertificateHolder()));
                }
            }
        } catch (IOException | GeneralSecurityException | RuntimeException ex) {
            throw failure(what + " '" + file + "' is not a valid PEM file", ex);
        }
        return certificates;
    }

    private static PrivateKey readPrivateKey(String file, String password, boolean pemFormat)
            throws IOException, GeneralSecurityException {
        String what = "Client key file";
        byte[] content = readFile(file, what);
        if (isPem(content)) {
            return parsePemPrivateKey(content, password, what, file);
        }
        if (pemFormat) {
            LOGGER.debug("{} {} is not PEM, reading it as DER", what, file);
        }
        PrivateKeyInfo keyInfo = parseDerPrivateKey(content, password, what, file);
        if (keyInfo != null) {
            return toPrivateKey(keyInfo, what, file);
        }
        // Not a DER key: a PKCS#12 or JKS keystore holding the client key.
        if (!isKeyStore(content)) {
            throw failure(what + " '" + file + "' is neither a private key in PEM or DER (PKCS#8) form nor a PKCS#12 or JKS keystore", null);
        }
        KeyStore keyStore = loadKeyStore(content, password, what, file);
        for (String alias : Collections.list(keyStore.aliases())) {
            if (keyStore.isKeyEntry(alias)) {
                return recoverKey(keyStore, alias, password, what, file);
            }
        }
        throw failure(what + " '" + file + "' is a keystore without a private key", null);
    }

    /**
     * The first private key of a PEM file; certificate and parameter blocks are skipped.
     */
    private static PrivateKey parsePemPrivateKey(byte[] content, String password, String what, String file)
            throws GeneralSecurityException {
        PrivateKeyInfo keyInfo = null;
        try (PEMParser parser = pemParser(content)) {
            Object pemObject;
            while (keyInfo == null && (pemObject = parser.readObject()) != null) {
                if (pemObject instanceof PEMKeyPair) {
                    keyInfo = ((PEMKeyPair) pemObject).getPrivateKeyInfo();
                } else if (pemObject instanceof PrivateKeyInfo) {
                    keyInfo = (PrivateKeyInfo) pemObject;
                } else if (pemObject instanceof PEMEncryptedKeyPair) {
                    char[] secret = requirePassword(password, what, file);
                    try {
                        keyInfo = ((PEMEncryptedKeyPair) pemObject)
                                .decryptKeyPair(new JcePEMDecryptorProviderBuilder().setProvider(decryptionProvider()).build(secret))
                                .getPrivateKeyInfo();
                    } catch (IOException ex) {
                        throw failure(what + " '" + file + "': the key password is wrong", ex);
                    }
                } else if (pemObject instanceof PKCS8EncryptedPrivateKeyInfo) {
                    keyInfo = decrypt((PKCS8EncryptedPrivateKeyInfo) pemObject, password, what, file);
                }
            }
        } catch (IOException | RuntimeException ex) {
            throw failure(what + " '" + file + "' is not a valid PEM file", ex);
        }
        if (keyInfo == null) {
            throw failure(what + " '" + file + "' contains no private key", null);
        }
        return toPrivateKey(keyInfo, what, file);
    }

    /**
     * A DER private key: PKCS#8, encrypted PKCS#8, PKCS#1 (RSA) or SEC1 (EC). Returns null when
     * the content is no such key, e.g. a PKCS#12 or JKS keystore.
     */
    private static PrivateKeyInfo parseDerPrivateKey(byte[] content, String password, String what, String file)
            throws GeneralSecurityException {
        ASN1Sequence sequence;
        try {
            sequence = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(content));
        } catch (IOException | RuntimeException ex) {
            return null;
        }
        try {
            if (sequence.size() == 2 && sequence.getObjectAt(0) instanceof ASN1Sequence
                    && sequence.getObjectAt(1) instanceof ASN1OctetString) {
                return decrypt(new PKCS8EncryptedPrivateKeyInfo(EncryptedPrivateKeyInfo.getInstance(sequence)), password, what, file);
            }
            if (sequence.size() < 2 || !(sequence.getObjectAt(0) instanceof ASN1Integer)) {
                return null;
            }
            BigInteger version = ((ASN1Integer) sequence.getObjectAt(0)).getValue();
            if (version.equals(BigInteger.valueOf(3))) {
                // A PKCS#12 keystore starts like a key, with version 3.
                return null;
            }
            if (sequence.getObjectAt(1) instanceof ASN1Sequence) {
                return PrivateKeyInfo.getInstance(sequence);
            }
            if (version.equals(BigInteger.ZERO) && sequence.size() >= 9) {
                return new PrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
                        RSAPrivateKey.getInstance(sequence));
            }
            if (version.equals(BigInteger.ONE) && sequence.getObjectAt(1) instanceof ASN1OctetString) {
                ECPrivateKey ecPrivateKey = ECPrivateKey.getInstance(sequence);
                if (ecPrivateKey.getParametersObject() == null) {
                    throw failure(what + " '" + file + "' is an EC key without curve parameters; use the PKCS#8 form", null);
                }
                return new PrivateKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
                        ecPrivateKey.getParametersObject()), ecPrivateKey);
            }
        } catch (IOException | RuntimeException ex) {
            throw failure(what + " '" + file + "' is not a valid DER private key", ex);
        }
        return null;
    }

    private static PrivateKeyInfo decrypt(PKCS8EncryptedPrivateKeyInfo encryptedKeyInfo, String password, String what,
                                          String file) throws GeneralSecurityException {
        char[] secret = requirePassword(password, what, file);
        try {
            return encryptedKeyInfo.decryptPrivateKeyInfo(
                    new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(decryptionProvider()).build(secret));
        } catch (Exception ex) {
            throw failure(what + " '" + file + "': the key password is wrong or the encryption is not supported", ex);
        }
    }

    private static PrivateKey toPrivateKey(PrivateKeyInfo keyInfo, String what, String file) throws GeneralSecurityException {
        try {
            return new JcaPEMKeyConverter().getPrivateKey(keyInfo);
        } catch (IOException | RuntimeException ex) {
            throw failure(what + " '" + file + "' holds a private key of an unsupported kind", ex);
        }
    }

    private static char[] requirePassword(String password, String what, String file) throws GeneralSecurityException {
        if (isEmpty(password)) {
            throw failure(what + " '" + file + "' holds an encrypted key, but no password is given", null);
        }
        return password.toCharArray();
    }

    /**
     * Signs a probe with the key and verifies it with the certificate, so that a key that does
     * not belong to the certificate fails here with a clear message instead of in the handshake.
     * Key kinds without a known signature are not checked.
     */
    private static void checkKeyMatchesCertificate(PrivateKey privateKey, String keyFile, X509Certificate certificate,
                                                   String certificateFile) throws GeneralSecurityException {
        String signatureAlgorithm;
        switch (privateKey.getAlgorithm()) {
            case "RSA":
                signatureAlgorithm = "SHA256withRSA";
                break;
            case "EC":
            case "ECDSA":
                signatureAlgorithm = "SHA256withECDSA";
                break;
            case "DSA":
                signatureAlgorithm = "SHA256withDSA";
                break;
            case "Ed25519":
            case "Ed448":
            case "EdDSA":
                signatureAlgorithm = privateKey.getAlgorithm();
                break;
            default:
                return;
        }
        byte[] probe = "client key check".getBytes(StandardCharsets.US_ASCII);
        boolean matches;
        try {
            Signature signer = Signature.getInstance(signatureAlgorithm);
            signer.initSign(privateKey);
            signer.update(probe);
            byte[] signature = signer.sign();
            Signature verifier = Signature.getInstance(signatureAlgorithm);
            verifier.initVerify(certificate.getPublicKey());
            verifier.update(probe);
            matches = verifier.verify(signature);
        } catch (GeneralSecurityException ex) {
            LOGGER.debug("Key check failed", ex);
            matches = false;
        }
        if (!matches) {
            throw failure("The private key in '" + keyFile + "' does not belong to the client certificate in '"
                    + certificateFile + "'", null);
        }
    }

    private static byte[] readFile(String file, String what) throws IOException {
        if (isEmpty(file)) {
            throw new FileNotFoundException(what + " is not given");
        }
        Path path = Paths.get(file.trim());
        if (!Files.isRegularFile(path)) {
            throw new FileNotFoundException(what + " '" + file + "' does not exist or is not a file");
        }
        byte[] content = Files.readAllBytes(path);
        if (content.length == 0) {
            throw new IOException(what + " '" + file + "' is empty");
        }
        return content;
    }

    private static boolean isPem(byte[] content) {
        return new String(content, StandardCharsets.ISO_8859_1).contains(PEM_BEGIN);
    }

    private static PEMParser pemParser(byte[] content) {
        return new PEMParser(new InputStreamReader(new ByteArrayInputStream(content), StandardCharsets.ISO_8859_1));
    }

    private static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * The reason of the underlying exception is added to the message, and the exception itself is
     * kept as suppressed, so that the message shown for a failed connect is this one.
     */
    private static GeneralSecurityException failure(String message, Exception reason) {
        if (reason == null) {
            return new GeneralSecurityException(message);
        }
        Throwable root = reason;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        String detail = root.getMessage() != null ? root.getMessage() : root.getClass().getSimpleName();
        GeneralSecurityException exception = new GeneralSecurityException(message + " (" + detail + ")");
        exception.addSuppressed(reason);
        return exception;
    }

    // The provider is only handed to the key decryptors; it is not installed in the runtime.
    private static Provider decryptionProvider() {
        return DecryptionProviderHolder.PROVIDER;
    }

    private static final class DecryptionProviderHolder {

        private static final Provider PROVIDER = new BouncyCastleProvider();
    }
}
