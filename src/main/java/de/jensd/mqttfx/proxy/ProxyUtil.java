/*
 * Builds socket factories whose sockets reach a target through an HTTP proxy, and performs the
 * CONNECT handshake those sockets use. Each factory's no-argument createSocket opens a TCP
 * connection to the proxy and wraps it; the wrapper's connect later calls doTunnelHandshake with
 * the target host and port. The other createSocket overloads and the cipher-suite queries throw
 * UnsupportedOperationException, so a caller has to create an unconnected socket and then connect
 * it. Each anonymous factory captures the proxy host, port, credentials and user agent and reuses
 * them for every socket it makes.
 */
package de.jensd.mqttfx.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.eclipse.paho.client.mqttv3.internal.websocket.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyUtil {

    private final static Logger LOGGER = LoggerFactory.getLogger(ProxyUtil.class);

    /**
     * Returns null instead of a factory when the default SSLContext cannot be obtained; the error
     * is only logged, so callers must check for null.
     */
    public static SSLSocketFactory createProxySSLSocketFactory(final String proxyHost, final int proxyPort,
                                                               final String proxyUser, final String proxyPassword,
                                                               final String userAgent) {
        SSLSocketFactory sslSocketFactory;
        try {
            // The platform's default SSL socket factory is handed to each wrapper; the anonymous
            // factory below does no TLS work itself.
            sslSocketFactory = SSLContext.getDefault().getSocketFactory();
        } catch (NoSuchAlgorithmException ex) {
            LOGGER.error("Error creating proxy socket factory", ex);
            return null;
        }
        return new SSLSocketFactory() {
            @Override
            public Socket createSocket() throws IOException {
                // The proxy connection is opened here, not in connect, so an unreachable or
                // refusing proxy surfaces as an IOException from createSocket.
                Socket proxySocket = new Socket(proxyHost, proxyPort);
                return new ProxySocketWrapperSSL(proxySocket, sslSocketFactory, proxyUser, proxyPassword, userAgent);
            }

            @Override
            public String[] getDefaultCipherSuites() {
                // Only the no-argument createSocket is implemented; these queries and the
                // overloads below all throw.
                throw new UnsupportedOperationException("Not supported");
            }

            @Override
            public String[] getSupportedCipherSuites() {
                throw new UnsupportedOperationException("Not supported");
            }

            @Override
            public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
                throw new UnsupportedOperationException("Not supported");
            }

            @Override
            public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
                throw new UnsupportedOperationException("Not supported");
            }

            @Override
            public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException, UnknownHostException {
                throw new UnsupportedOperationException("Not supported");
            }

            @Override
            public Socket createSocket(InetAddress address, int port) throws IOException {
                throw new UnsupportedOperationException("Not supported");
            }

            @Override
            public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
                throw new UnsupportedOperationException("Not supported");
            }
        };
    }

    /**
     * Plain TCP version of the factory above. Only createSocket() works, and its sockets reach the
     * target through the proxy's tunnel.
     */
    public static SocketFactory createProxySocketFactory(final String proxyHost, final int proxyPort,
                                                         final String proxyUser, final String proxyPassword,
                                                         final String userAgent) {
        return new SocketFactory() {
            @Override
            public Socket createSocket() throws IOException {
                // As in the SSL factory, the proxy connection opens at once, and the CONNECT
                // request is sent only when the wrapper's connect is called.
                Socket proxySocket = new Socket(proxyHost, proxyPort);
                return new ProxySocketWrapper(proxySocket, proxyUser, proxyPassword,
                        userAgent);
            }

            @Override
            public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
                throw new UnsupportedOperationException("Not supported");
            }

            @Override
            public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException, UnknownHostException {
                throw new UnsupportedOperationException("Not supported");
            }

            @Override
            public Socket createSocket(InetAddress address, int port) throws IOException {
                throw new UnsupportedOperationException("Not supported");
            }

            @Override
            public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
                throw new UnsupportedOperationException("Not supported");
            }
        };
    }

    /**
     * Sends an HTTP/1.0 CONNECT request with Basic proxy authorization, then reads up to and
     * including the blank line that ends the reply headers. A status other than 200, such as a
     * refusal from the proxy, throws an IOException that names the status line.
     */
    public static void doTunnelHandshake(final Socket tunnel, final String host, final int port,
                                         final String proxyUser, final String proxyPassword,
                                         final String userAgent) throws IOException {

        // Credentials are joined as user:password and Base64 encoded for the Basic scheme; for
        // example, user "a" and password "b" give "a:b", which encodes to "YTpi".
        final String auth = Base64.encode(proxyUser + ":" + proxyPassword);

        final OutputStream out = tunnel.getOutputStream();

        String cUserAgent = userAgent;
        // Both null and empty user agents fall back to the default header value.
        if (cUserAgent == null || cUserAgent.isEmpty()) {
            cUserAgent = "defaultClient";
        }

        // The request ends with a blank line; it goes out in one write and is flushed so the proxy
        // has it before the reply is awaited.
        String msg = "CONNECT " + host + ":" + port + " HTTP/1.0\n"
                + "Proxy-Authorization: Basic " + auth
                + "\n"
                + "User-Agent: " + cUserAgent
                + "\r\n\r\n";
        byte[] b;
        try {
            // The charset is looked up by this name, and if the JVM does not support it the
            // platform default encoding is used instead.
            b = msg.getBytes("ASCII7");
        } catch (final UnsupportedEncodingException ignored) {
            b = msg.getBytes();
        }
        out.write(b);
        out.flush();


        // Keeps at most the first 200 bytes of the status line; a longer line is cut here but
        // still read to its end.
        final byte[] reply = new byte[200];
        int replyLen = 0;
        // Counts line feeds in a row with carriage returns ignored, so both CRLF CRLF and LF LF
        // end the headers.
        int newlinesSeen = 0;
        // Set at the first line feed, so only the first line, the status line, is stored.
        boolean headerDone = false;


        final InputStream in = tunnel.getInputStream();
        // For the reply "HTTP/1.1 200 Connection established\r\n\r\n", the status text is stored,
        // the first \n sets headerDone and the count to 1, the \r is skipped, and the second \n
        // makes 2 and ends the loop; a header line in between resets the count at its first byte.
        while (newlinesSeen < 2) {
            // Reading single bytes consumes nothing past the blank line, so any bytes the proxy
            // sends after it stay in the stream for the tunnel's user.
            final int i = in.read();
            if (i < 0) {
                throw new IOException("Unexpected EOF from proxy");
            }
            if (i == '\n') {
                headerDone = true;
                ++newlinesSeen;
            } else if (i != '\r') {
                newlinesSeen = 0;
                if (!headerDone && replyLen < reply.length) {
                    reply[replyLen++] = (byte) i;
                }
            }
        }
        final String statusLine = new String(reply, 0, replyLen, StandardCharsets.US_ASCII);
        // Accepts HTTP/1.0 or 1.1 with status exactly 200 and an optional reason phrase, so
        // "HTTP/1.1 200" passes, while "HTTP/1.1 407 Proxy Authentication Required" or "HTTP/1.1
        // 2000" throws.
        if (!statusLine.matches("HTTP/1\\.[01] 200( .*)?")) {
            throw new IOException("Unable to tunnel through proxy. Proxy returns \"" + statusLine + "\"");
        }
    }
}
