package de.jensd.mqttfx.ssl;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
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

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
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
    /**
     * A file that contains this marker anywhere counts as PEM, whatever its pemFormat flag says.
     */
    private static final String PEM_BEGIN = "-----BEGIN ";
    // Protects the key entries of the key stores built here; they live in memory only.
    private static final char[] IN_MEMORY_PASSWORD = "in-memory-only".toCharArray();
    /**
     * The alias of the single key entry built from separate key and certificate files.
     */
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
        // Only these certificates are trusted; the runtime's own CA certificates are not added.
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
     * "ENCRYPTED PRIVATE KEY", or a legacy encrypted key) or DER (PKCS#8 or encrypted PKCS#8).
     * The password decrypts an encrypted key and may be empty otherwise.
     */
    public static SSLSocketFactory createSSLSocketFactory(String caCertFile, String clientCertFile, String privateKeyFile,
                                                          String password, String protocol, boolean pemFormat)
            throws IOException, GeneralSecurityException {
        List<X509Certificate> caCertificates = readCertificates(caCertFile, "CA certificate file");
        List<X509Certificate> clientCertificates = readCertificates(clientCertFile, "Client certificate file");
        PrivateKey privateKey = readPrivateKey(privateKeyFile, password, pemFormat);

        KeyStore keyStore = emptyKeyStore();
        // The first certificate in the file becomes the head of the chain, so the client
        // certificate must come first. readCertificates never returns an empty list, so the chain
        // is never empty here.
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

        // A blank key pair password, including one of spaces only, falls back to the keystore
        // password.
        String keyPassword = isEmpty(clientKeyPairPassword) ? clientKeystorePassword : clientKeyPairPassword;
        String what = "Client keystore file";
        byte[] content = readFile(clientKeystoreFile, what);
        KeyStore keyStore = emptyKeyStore();
        // PEM content takes precedence over pemFormat, which only adds a debug message.
        if (isPem(content)) {
            List<X509Certificate> chain = parsePemCertificates(content, what, clientKeystoreFile);
            if (chain.isEmpty()) {
                throw failure(what + " '" + clientKeystoreFile + "' has no client certificate", null);
            }
            PrivateKey privateKey = parsePemPrivateKey(content, keyPassword, what, clientKeystoreFile);
            keyStore.setKeyEntry(CLIENT_KEY_ALIAS, privateKey, IN_MEMORY_PASSWORD, chain.toArray(new Certificate[0]));
        } else {
            if (pemFormat) {
                LOGGER.debug("{} {} is not PEM, reading it as keystore", what, clientKeystoreFile);
            }
            KeyStore clientStore = loadKeyStore(content, clientKeystorePassword, what, clientKeystoreFile);
            List<String> aliases = new ArrayList<>();
            if (isEmpty(clientKeyPairAlias)) {
                // Entries with only a trusted certificate are skipped, since only key entries can
                // authenticate.
                for (String alias : Collections.list(clientStore.aliases())) {
                    if (clientStore.isKeyEntry(alias)) {
                        aliases.add(alias);
                    }
                }
                if (aliases.isEmpty()) {
                    throw failure(what + " '" + clientKeystoreFile + "' has no key pair", null);
                }
            } else {
                String alias = clientKeyPairAlias.trim();
                if (!clientStore.isKeyEntry(alias)) {
                    throw failure(what + " '" + clientKeystoreFile + "' has no key pair '" + alias + "'", null);
                }
                aliases.add(alias);
            }
            // The key pairs are copied under one in-memory password, because the key pair password
            // may differ from the keystore password.
            for (String alias : aliases) {
                // Every key pair is recovered with the same password. Without an alias, all key
                // pairs of the keystore must therefore share it.
                PrivateKey privateKey = recoverKey(clientStore, alias, keyPassword, what, clientKeystoreFile);
                Certificate[] chain = clientStore.getCertificateChain(alias);
                if (chain == null || chain.length == 0) {
                    throw failure(what + " '" + clientKeystoreFile + "': key pair '" + alias + "' has no certificate", null);
                }
                // The original aliases are kept, so the key manager sees the same names as in the
                // file.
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
        // A null SecureRandom means the runtime default.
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
        // Example: "ssl_tls", " " and null all give "TLS".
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
        // Every key entry was stored under IN_MEMORY_PASSWORD, so this one password unlocks them
        // all.
        keyManagerFactory.init(keyStore, IN_MEMORY_PASSWORD);
        return keyManagerFactory.getKeyManagers();
    }

    private static KeyStore emptyKeyStore() throws GeneralSecurityException {
        // A PKCS12 store holds key entries and certificate entries alike, and here it lives in
        // memory only.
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
            // The aliases are ca-0, ca-1 and so on, in file order. They only need to be distinct.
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
        // The password and the alias do not apply to PEM content.
        if (isPem(content)) {
            List<X509Certificate> certificates = parsePemCertificates(content, what, file);
            if (certificates.isEmpty()) {
                throw failure(what + " '" + file + "' contains no certificate", null);
            }
            return trustStore(certificates);
        }
        KeyStore keyStore = loadKeyStore(content, password, what, file);
        if (!isEmpty(alias)) {
            // The alias may also name a key entry, because getCertificate returns the first
            // certificate of its chain.
            Certificate certificate = keyStore.getCertificate(alias.trim());
            if (!(certificate instanceof X509Certificate)) {
                throw failure(what + " '" + file + "' has no certificate '" + alias.trim() + "'", null);
            }
            return trustStore(Collections.singletonList((X509Certificate) certificate));
        }
        // The keystore is returned unchanged as soon as any entry has a certificate. A keystore
        // without any certificate fails.
        for (String entry : Collections.list(keyStore.aliases())) {
            if (keyStore.getCertificate(entry) != null) {
                return keyStore;
            }
        }
        throw failure(what + " '" + file + "' contains no certificate", null);
    }

    /**
     * Reads a JKS or PKCS#12 keystore; the type is told by the content.
     */
    private static KeyStore loadKeyStore(byte[] content, String password, String what, String file)
            throws GeneralSecurityException {
        // Only the JKS signature selects JKS. Any other content is tried as PKCS#12 and reported
        // as not a PKCS12 keystore.
        String type = isJks(content) ? "JKS" : "PKCS12";
        KeyStore keyStore = KeyStore.getInstance(type);
        try {
            keyStore.load(new ByteArrayInputStream(content), password == null ? new char[0] : password.toCharArray());
        } catch (IOException ex) {
            // A wrong keystore password comes as an IOException caused by
            // UnrecoverableKeyException. Any other cause is reported as a wrong format.
            if (ex.getCause() instanceof UnrecoverableKeyException) {
                throw failure(what + " '" + file + "': wrong keystore password", ex);
            }
            throw failure(what + " '" + file + "' is not a " + type + " keystore", ex);
        }
        return keyStore;
    }

    private static boolean isJks(byte[] content) {
        // A JKS file begins with these four bytes.
        return content.length >= 4 && (content[0] & 0xff) == 0xfe && (content[1] & 0xff) == 0xed
                && (content[2] & 0xff) == 0xfe && (content[3] & 0xff) == 0xed;
    }

    private static PrivateKey recoverKey(KeyStore keyStore, String alias, String password, String what, String file)
            throws GeneralSecurityException {
        try {
            return (PrivateKey) keyStore.getKey(alias, password == null ? new char[0] : password.toCharArray());
        } catch (UnrecoverableKeyException ex) {
            throw failure(what + " '" + file + "': wrong password for key pair '" + alias + "'", ex);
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
                // This reads every certificate of the content, so a DER file with several
                // certificates, or a PKCS#7 bundle, yields all of them.
                for (Certificate certificate : certificateFactory.generateCertificates(new ByteArrayInputStream(content))) {
                    certificates.add((X509Certificate) certificate);
                }
            } catch (GeneralSecurityException | RuntimeException ex) {
                throw failure(what + " '" + file + "' is not a PEM or DER certificate", ex);
            }
        }
        // A PEM file with only non-certificate blocks, such as keys, ends up here.
        if (certificates.isEmpty()) {
            throw failure(what + " '" + file + "' contains no certificate", null);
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
        return toPrivateKey(parseDerPrivateKey(content, password, what, file), what, file);
    }

    /**
     * The first private key of a PEM file; certificate and parameter blocks are skipped.
     */
    private static PrivateKey parsePemPrivateKey(byte[] content, String password, String what, String file)
            throws GeneralSecurityException {
        PrivateKeyInfo keyInfo = null;
        try (PEMParser parser = pemParser(content)) {
            Object pemObject;
            // The loop stops at the first key, so in a file with several keys only the first is
            // used.
            while (keyInfo == null && (pemObject = parser.readObject()) != null) {
                if (pemObject instanceof PEMKeyPair) {
                    keyInfo = ((PEMKeyPair) pemObject).getPrivateKeyInfo();
                } else if (pemObject instanceof PrivateKeyInfo) {
                    keyInfo = (PrivateKeyInfo) pemObject;
                } else if (pemObject instanceof PEMEncryptedKeyPair) {
                    // A legacy encrypted key carries its encryption in the PEM headers. A wrong
                    // password shows as an IOException.
                    char[] secret = requirePassword(password, what, file);
                    try {
                        keyInfo = ((PEMEncryptedKeyPair) pemObject)
                                .decryptKeyPair(new JcePEMDecryptorProviderBuilder().setProvider(decryptionProvider()).build(secret))
                                .getPrivateKeyInfo();
                    } catch (IOException ex) {
                        throw failure(what + " '" + file + "': wrong key password", ex);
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
     * A DER private key: PKCS#8 or encrypted PKCS#8.
     */
    private static PrivateKeyInfo parseDerPrivateKey(byte[] content, String password, String what, String file)
            throws GeneralSecurityException {
        try {
            ASN1Sequence sequence = ASN1Sequence.getInstance(content);
            // Example: an unencrypted PKCS#8 key has at least three elements (version, algorithm,
            // key), so exactly two elements means an encrypted key.
            if (sequence.size() == 2) {
                // An encrypted key is the encryption algorithm and the encrypted data.
                EncryptedPrivateKeyInfo encryptedKeyInfo = EncryptedPrivateKeyInfo.getInstance(sequence);
                return decrypt(new PKCS8EncryptedPrivateKeyInfo(encryptedKeyInfo), password, what, file);
            }
            return PrivateKeyInfo.getInstance(sequence);
        } catch (RuntimeException ex) {
            throw failure(what + " '" + file + "' is not a PEM or PKCS#8 DER key", ex);
        }
    }

    private static PrivateKeyInfo decrypt(PKCS8EncryptedPrivateKeyInfo encryptedKeyInfo, String password, String what,
                                          String file) throws GeneralSecurityException {
        char[] secret = requirePassword(password, what, file);
        try {
            return encryptedKeyInfo.decryptPrivateKeyInfo(
                    new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(decryptionProvider()).build(secret));
        } catch (Exception ex) {
            throw failure(what + " '" + file + "': wrong key password or unsupported encryption", ex);
        }
    }

    private static PrivateKey toPrivateKey(PrivateKeyInfo keyInfo, String what, String file) throws GeneralSecurityException {
        try {
            // The key type, such as RSA or EC, is taken from the algorithm named in keyInfo.
            return new JcaPEMKeyConverter().getPrivateKey(keyInfo);
        } catch (IOException | RuntimeException ex) {
            throw failure(what + " '" + file + "' holds an unsupported key", ex);
        }
    }

    private static char[] requirePassword(String password, String what, String file) throws GeneralSecurityException {
        // A blank password counts as none, so an encrypted key is never tried with an empty
        // password.
        if (isEmpty(password)) {
            throw failure(what + " '" + file + "' is encrypted, but no password is given", null);
        }
        return password.toCharArray();
    }

    private static byte[] readFile(String file, String what) throws IOException {
        if (isEmpty(file)) {
            // These are plain IOExceptions, not built by failure(); they name the file themselves.
            throw new FileNotFoundException(what + " is not given");
        }
        // The path is trimmed, but the message shows the name as it was given.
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
        // ISO-8859-1 maps every byte to one char, so binary DER never fails to decode, and the
        // ASCII marker is still found.
        return new String(content, StandardCharsets.ISO_8859_1).contains(PEM_BEGIN);
    }

    private static PEMParser pemParser(byte[] content) {
        // Uses the same charset as isPem, so any content that passed isPem reads as the same text
        // here.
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
        // Walks to the innermost cause. A cause that refers to itself ends the walk.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        // Example: the message "... is not a valid PEM file" with a root message "unknown tag"
        // becomes "... is not a valid PEM file (unknown tag)". Without a root message, the class
        // name is used.
        String detail = root.getMessage() != null ? root.getMessage() : root.getClass().getSimpleName();
        GeneralSecurityException exception = new GeneralSecurityException(message + " (" + detail + ")");
        // Suppressed, not the cause, so that the connect feedback, which walks causes, stops at
        // this message.
        exception.addSuppressed(reason);
        return exception;
    }

    // The provider is only handed to the key decryptors; it is not installed in the runtime.
    private static Provider decryptionProvider() {
        return DecryptionProviderHolder.PROVIDER;
    }

    /**
     * Holder class: the provider is created only on first use for an encrypted key, and only once.
     */
    private static final class DecryptionProviderHolder {

        private static final Provider PROVIDER = new BouncyCastleProvider();
    }
}
