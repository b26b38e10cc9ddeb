/*
 * Makes a socket already open to an HTTP proxy usable as an SSL socket to a remote endpoint.
 * connect checks the endpoint and the state, runs the tunnel handshake under a temporary read
 * timeout, and then stores the layered TLS socket in the volatile sslSocket field. That field,
 * null until connect succeeds, is the state that the TLS, stream, remote-address and status
 * methods read. Calls must come in order: construct, connect, then TLS setup, streams and
 * handshake. Local-address and TCP-option calls go to proxySocket at any time, and close shuts
 * down both sockets.
 */
package de.jensd.mqttfx.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketOption;
import java.nio.channels.SocketChannel;
import java.util.Set;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSL socket that reaches its endpoint through an HTTP proxy tunnel.
 *
 * proxySocket must already be connected to the proxy. connect sends the CONNECT request for the
 * endpoint over it and then layers TLS over the same connection, so the TLS session runs end to
 * end with the endpoint. From then on every call goes to that layered socket.
 *
 * TCP options (timeouts, no-delay, buffers and so on) belong to the connection to the proxy and
 * go to proxySocket at any time. TLS settings go to the layered socket, so they can only be made
 * after connect; Paho makes them then.
 */
public class ProxySocketWrapperSSL extends SSLSocket {

    /**
     * Connected to the proxy before construction; after connect it is also the transport under
     * sslSocket.
     */
    private final Socket proxySocket;
    /**
     * Used both to layer TLS in connect and for getSupportedCipherSuites, which therefore works
     * before connect.
     */
    private final SSLSocketFactory sslSocketFactory;
    /**
     * The three proxy settings are passed unchanged to ProxyUtil.doTunnelHandshake.
     */
    private final String proxyUser;
    private final String proxyPassword;
    private final String userAgent;
    /**
     * Set once by a successful connect and never reset, not even by close, so a second connect
     * always fails with "Already connected". Methods that test it for null read it once into a
     * local, so the test and the use see the same value.
     */
    private volatile SSLSocket sslSocket;

    /**
     * Only stores its arguments; there are no checks and no I/O until connect.
     */
    public ProxySocketWrapperSSL(Socket proxySocket, SSLSocketFactory factory, String proxyUser, String proxyPassword,
                                 String userAgent) {
        this.proxySocket = proxySocket;
        this.sslSocketFactory = factory;
        this.proxyUser = proxyUser;
        this.proxyPassword = proxyPassword;
        this.userAgent = userAgent;
    }

    @Override
    public void connect(SocketAddress endpoint) throws IOException {
        // A timeout of 0 leaves the wait for the proxy's CONNECT answer unlimited.
        connect(endpoint, 0);
    }

    /**
     * The timeout (0 for none) also limits the wait for the proxy's answer to the CONNECT
     * request. A failed tunnel or TLS layer closes the connection to the proxy.
     */
    @Override
    public void connect(SocketAddress endpoint, int timeout) throws IOException {
        if (!(endpoint instanceof InetSocketAddress)) {
            throw new IOException("Only INET endpoints are supported");
        }
        if (sslSocket != null) {
            throw new SocketException("Already connected");
        }
        // The wrapper never opens the proxy connection itself, so a closed or unopened one cannot
        // be used.
        if (!proxySocket.isConnected() || proxySocket.isClosed()) {
            throw new SocketException("The connection to the proxy is not open");
        }
        InetSocketAddress inetEndpoint = (InetSocketAddress) endpoint;
        // The host name as given, unresolved, since the proxy resolves it.
        String host = inetEndpoint.getHostString();
        int port = inetEndpoint.getPort();
        try {
            // The caller's read timeout is restored in the finally block even if the handshake
            // fails. That keeps the connect timeout from staying on as the read timeout for later
            // traffic. For example, with soTimeout 30000 and timeout 5000, the CONNECT answer is
            // awaited for up to 5000 ms, and reads then go back to 30000. Math.max turns a
            // negative timeout into 0, which means no limit.
            int soTimeout = proxySocket.getSoTimeout();
            proxySocket.setSoTimeout(Math.max(timeout, 0));
            try {
                ProxyUtil.doTunnelHandshake(proxySocket, host, port, proxyUser, proxyPassword, userAgent);
            } finally {
                proxySocket.setSoTimeout(soTimeout);
            }
            // autoClose: closing the TLS socket closes the connection to the proxy as well.
            sslSocket = (SSLSocket) sslSocketFactory.createSocket(proxySocket, host, port, true);
        } catch (IOException | RuntimeException ex) {
            closeQuietly(proxySocket);
            throw ex;
        }
    }

    /**
     * Gives the methods that declare I/O exceptions a SocketException in place of a null
     * dereference before connect.
     */
    private SSLSocket connected() throws SocketException {
        SSLSocket current = sslSocket;
        if (current == null) {
            throw new SocketException("Socket is not connected");
        }
        return current;
    }

    /**
     * Used in connect's failure path, so that the exception from the tunnel or TLS step is the one
     * that propagates rather than one from closing.
     */
    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // Nothing left to do for a socket that is being given up.
        }
    }

    // ----- SSLSocket -----

    @Override
    public String[] getSupportedCipherSuites() {
        return sslSocketFactory.getSupportedCipherSuites();
    }

    @Override
    public String[] getEnabledCipherSuites() {
        // This accessor and the TLS accessors below it use sslSocket without a null check, so they
        // need a completed connect.
        return sslSocket.getEnabledCipherSuites();
    }

    @Override
    public void setEnabledCipherSuites(String[] suites) {
        sslSocket.setEnabledCipherSuites(suites);
    }

    @Override
    public String[] getSupportedProtocols() {
        return sslSocket.getSupportedProtocols();
    }

    @Override
    public String[] getEnabledProtocols() {
        return sslSocket.getEnabledProtocols();
    }

    @Override
    public void setEnabledProtocols(String[] protocols) {
        sslSocket.setEnabledProtocols(protocols);
    }

    @Override
    public SSLSession getSession() {
        return sslSocket.getSession();
    }

    @Override
    public SSLSession getHandshakeSession() {
        // Returns null before connect rather than failing.
        SSLSocket current = sslSocket;
        return current == null ? null : current.getHandshakeSession();
    }

    @Override
    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
        sslSocket.addHandshakeCompletedListener(listener);
    }

    @Override
    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
        sslSocket.removeHandshakeCompletedListener(listener);
    }

    @Override
    public void startHandshake() throws IOException {
        // Runs the TLS handshake over the tunnel; it fails with a SocketException before connect.
        connected().startHandshake();
    }

    @Override
    public void setUseClientMode(boolean mode) {
        sslSocket.setUseClientMode(mode);
    }

    @Override
    public boolean getUseClientMode() {
        return sslSocket.getUseClientMode();
    }

    @Override
    public void setNeedClientAuth(boolean need) {
        sslSocket.setNeedClientAuth(need);
    }

    @Override
    public boolean getNeedClientAuth() {
        return sslSocket.getNeedClientAuth();
    }

    @Override
    public void setWantClientAuth(boolean want) {
        sslSocket.setWantClientAuth(want);
    }

    @Override
    public boolean getWantClientAuth() {
        return sslSocket.getWantClientAuth();
    }

    @Override
    public void setEnableSessionCreation(boolean flag) {
        sslSocket.setEnableSessionCreation(flag);
    }

    @Override
    public boolean getEnableSessionCreation() {
        return sslSocket.getEnableSessionCreation();
    }

    @Override
    public SSLParameters getSSLParameters() {
        return sslSocket.getSSLParameters();
    }

    @Override
    public void setSSLParameters(SSLParameters params) {
        sslSocket.setSSLParameters(params);
    }

    // ----- Socket -----

    @Override
    public void bind(SocketAddress bindpoint) throws IOException {
        // The connection to the proxy is already made, so there is nothing left to bind.
        throw new SocketException("Already bound by the connection to the proxy");
    }

    @Override
    public InetAddress getInetAddress() {
        // The remote address is the endpoint's, taken from the layered socket; it is null before
        // connect.
        SSLSocket current = sslSocket;
        return current == null ? null : current.getInetAddress();
    }

    @Override
    public InetAddress getLocalAddress() {
        // Both sockets share one TCP connection, so local values come from proxySocket even after
        // connect.
        return proxySocket.getLocalAddress();
    }

    @Override
    public int getPort() {
        SSLSocket current = sslSocket;
        // Returns 0 before connect, the value an unconnected Socket reports.
        return current == null ? 0 : current.getPort();
    }

    @Override
    public int getLocalPort() {
        return proxySocket.getLocalPort();
    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
        SSLSocket current = sslSocket;
        return current == null ? null : current.getRemoteSocketAddress();
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return proxySocket.getLocalSocketAddress();
    }

    @Override
    public SocketChannel getChannel() {
        // TLS over the tunnel has no channel.
        return null;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return connected().getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return connected().getOutputStream();
    }

    @Override
    public void setTcpNoDelay(boolean on) throws SocketException {
        proxySocket.setTcpNoDelay(on);
    }

    @Override
    public boolean getTcpNoDelay() throws SocketException {
        return proxySocket.getTcpNoDelay();
    }

    @Override
    public void setSoLinger(boolean on, int linger) throws SocketException {
        proxySocket.setSoLinger(on, linger);
    }

    @Override
    public int getSoLinger() throws SocketException {
        return proxySocket.getSoLinger();
    }

    @Override
    public void sendUrgentData(int data) throws IOException {
        throw new SocketException("Urgent data is not supported on SSL sockets");
    }

    @Override
    public void setOOBInline(boolean on) throws SocketException {
        throw new SocketException("OOB inline is not supported on SSL sockets");
    }

    @Override
    public boolean getOOBInline() throws SocketException {
        // Always false, in line with setOOBInline refusing to enable it.
        return false;
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        // The layered socket reads from this connection, so the read timeout set here also limits
        // reads from the TLS input stream.
        proxySocket.setSoTimeout(timeout);
    }

    @Override
    public int getSoTimeout() throws SocketException {
        return proxySocket.getSoTimeout();
    }

    @Override
    public void setSendBufferSize(int size) throws SocketException {
        proxySocket.setSendBufferSize(size);
    }

    @Override
    public int getSendBufferSize() throws SocketException {
        return proxySocket.getSendBufferSize();
    }

    @Override
    public void setReceiveBufferSize(int size) throws SocketException {
        proxySocket.setReceiveBufferSize(size);
    }

    @Override
    public int getReceiveBufferSize() throws SocketException {
        return proxySocket.getReceiveBufferSize();
    }

    @Override
    public void setKeepAlive(boolean on) throws SocketException {
        proxySocket.setKeepAlive(on);
    }

    @Override
    public boolean getKeepAlive() throws SocketException {
        return proxySocket.getKeepAlive();
    }

    @Override
    public void setTrafficClass(int tc) throws SocketException {
        proxySocket.setTrafficClass(tc);
    }

    @Override
    public int getTrafficClass() throws SocketException {
        return proxySocket.getTrafficClass();
    }

    @Override
    public void setReuseAddress(boolean on) throws SocketException {
        proxySocket.setReuseAddress(on);
    }

    @Override
    public boolean getReuseAddress() throws SocketException {
        return proxySocket.getReuseAddress();
    }

    @Override
    public <T> Socket setOption(SocketOption<T> name, T value) throws IOException {
        proxySocket.setOption(name, value);
        // Returns the wrapper and not proxySocket, so chained calls stay on the wrapper.
        return this;
    }

    @Override
    public <T> T getOption(SocketOption<T> name) throws IOException {
        return proxySocket.getOption(name);
    }

    @Override
    public Set<SocketOption<?>> supportedOptions() {
        return proxySocket.supportedOptions();
    }

    /**
     * Closes the TLS layer (with its close notification) and the connection to the proxy.
     */
    @Override
    public void close() throws IOException {
        // The TLS socket is closed first so that its close notification can still go out, and the
        // proxy connection is closed in finally even if that fails. After autoClose has already
        // closed proxySocket, the second close has no effect. Before connect only the proxy
        // connection is closed.
        SSLSocket current = sslSocket;
        try {
            if (current != null) {
                current.close();
            }
        } finally {
            proxySocket.close();
        }
    }

    @Override
    public void shutdownInput() throws IOException {
        connected().shutdownInput();
    }

    @Override
    public void shutdownOutput() throws IOException {
        connected().shutdownOutput();
    }

    @Override
    public boolean isConnected() {
        // Reports false until the tunnel and TLS layer exist, even while the proxy connection is
        // open.
        SSLSocket current = sslSocket;
        return current != null && current.isConnected();
    }

    @Override
    public boolean isBound() {
        // Binding happened when the proxy connection was made, so this reflects proxySocket.
        return proxySocket.isBound();
    }

    @Override
    public boolean isClosed() {
        SSLSocket current = sslSocket;
        // Before connect the status comes from the proxy connection; afterwards it comes from the
        // layered socket. The two shutdown checks below follow the same rule.
        return current != null ? current.isClosed() : proxySocket.isClosed();
    }

    @Override
    public boolean isInputShutdown() {
        SSLSocket current = sslSocket;
        return current != null ? current.isInputShutdown() : proxySocket.isInputShutdown();
    }

    @Override
    public boolean isOutputShutdown() {
        SSLSocket current = sslSocket;
        return current != null ? current.isOutputShutdown() : proxySocket.isOutputShutdown();
    }

    @Override
    public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
        // Stored on proxySocket only; it has an effect only if it is set before that socket
        // connects.
        proxySocket.setPerformancePreferences(connectionTime, latency, bandwidth);
    }

    @Override
    public String toString() {
        SSLSocket current = sslSocket;
        // Shows the layered socket once connect has succeeded, and the proxy socket before that.
        return "ProxySocketWrapperSSL[" + (current != null ? current : proxySocket) + "]";
    }
}
