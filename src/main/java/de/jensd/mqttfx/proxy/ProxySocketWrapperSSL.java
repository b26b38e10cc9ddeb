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
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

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
 * go to proxySocket at any time. TLS settings made before connect are kept on an unconnected
 * socket of the factory and carried over to the layered socket when it is created.
 */
public class ProxySocketWrapperSSL extends SSLSocket {

    private final Socket proxySocket;
    private final SSLSocketFactory sslSocketFactory;
    private final String proxyUser;
    private final String proxyPassword;
    private final String userAgent;
    private final List<HandshakeCompletedListener> handshakeListeners = new CopyOnWriteArrayList<>();
    // Guards pendingSettings and the hand-over to sslSocket; never held during network I/O, so
    // close can always interrupt a connect.
    private final Object settingsLock = new Object();
    private volatile SSLSocket sslSocket;
    // Holds TLS settings made before connect; null until such a setting is made.
    private SSLSocket pendingSettings;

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
        if (!proxySocket.isConnected() || proxySocket.isClosed()) {
            throw new SocketException("The connection to the proxy is not open");
        }
        InetSocketAddress inetEndpoint = (InetSocketAddress) endpoint;
        // The host name as given, unresolved, since the proxy resolves it.
        String host = inetEndpoint.getHostString();
        int port = inetEndpoint.getPort();
        try {
            int soTimeout = proxySocket.getSoTimeout();
            proxySocket.setSoTimeout(Math.max(timeout, 0));
            try {
                ProxyUtil.doTunnelHandshake(proxySocket, host, port, proxyUser, proxyPassword, userAgent);
            } finally {
                proxySocket.setSoTimeout(soTimeout);
            }
            // autoClose: closing the TLS socket closes the connection to the proxy as well.
            SSLSocket layeredSocket = (SSLSocket) sslSocketFactory.createSocket(proxySocket, host, port, true);
            synchronized (settingsLock) {
                applyPendingSettings(layeredSocket);
                sslSocket = layeredSocket;
            }
        } catch (IOException | RuntimeException ex) {
            closeQuietly(proxySocket);
            throw ex;
        }
    }

    private void applyPendingSettings(SSLSocket layeredSocket) {
        for (HandshakeCompletedListener listener : handshakeListeners) {
            layeredSocket.addHandshakeCompletedListener(listener);
        }
        if (pendingSettings != null) {
            SSLParameters parameters = pendingSettings.getSSLParameters();
            // The unconnected socket knows no server name; keep the one of the endpoint.
            if (parameters.getServerNames() != null && parameters.getServerNames().isEmpty()) {
                parameters.setServerNames(null);
            }
            layeredSocket.setUseClientMode(pendingSettings.getUseClientMode());
            layeredSocket.setEnableSessionCreation(pendingSettings.getEnableSessionCreation());
            layeredSocket.setSSLParameters(parameters);
            closeQuietly(pendingSettings);
            pendingSettings = null;
        }
    }

    /**
     * The layered socket once connected, before that the holder of pending TLS settings.
     */
    private SSLSocket tls() {
        synchronized (settingsLock) {
            SSLSocket current = sslSocket;
            if (current != null) {
                return current;
            }
            if (pendingSettings == null) {
                try {
                    pendingSettings = (SSLSocket) sslSocketFactory.createSocket();
                } catch (IOException ex) {
                    throw new IllegalStateException("TLS settings cannot be made before connect with this socket factory", ex);
                }
            }
            return pendingSettings;
        }
    }

    private SSLSocket connected() throws SocketException {
        SSLSocket current = sslSocket;
        if (current == null) {
            throw new SocketException("Socket is not connected");
        }
        return current;
    }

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
        return tls().getEnabledCipherSuites();
    }

    @Override
    public void setEnabledCipherSuites(String[] suites) {
        tls().setEnabledCipherSuites(suites);
    }

    @Override
    public String[] getSupportedProtocols() {
        return tls().getSupportedProtocols();
    }

    @Override
    public String[] getEnabledProtocols() {
        return tls().getEnabledProtocols();
    }

    @Override
    public void setEnabledProtocols(String[] protocols) {
        tls().setEnabledProtocols(protocols);
    }

    @Override
    public SSLSession getSession() {
        return tls().getSession();
    }

    @Override
    public SSLSession getHandshakeSession() {
        SSLSocket current = sslSocket;
        return current == null ? null : current.getHandshakeSession();
    }

    @Override
    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        handshakeListeners.add(listener);
        SSLSocket current = sslSocket;
        if (current != null) {
            current.addHandshakeCompletedListener(listener);
        }
    }

    @Override
    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
        if (!handshakeListeners.remove(listener)) {
            throw new IllegalArgumentException("listener not registered");
        }
        SSLSocket current = sslSocket;
        if (current != null) {
            current.removeHandshakeCompletedListener(listener);
        }
    }

    @Override
    public void startHandshake() throws IOException {
        connected().startHandshake();
    }

    @Override
    public void setUseClientMode(boolean mode) {
        tls().setUseClientMode(mode);
    }

    @Override
    public boolean getUseClientMode() {
        return tls().getUseClientMode();
    }

    @Override
    public void setNeedClientAuth(boolean need) {
        tls().setNeedClientAuth(need);
    }

    @Override
    public boolean getNeedClientAuth() {
        return tls().getNeedClientAuth();
    }

    @Override
    public void setWantClientAuth(boolean want) {
        tls().setWantClientAuth(want);
    }

    @Override
    public boolean getWantClientAuth() {
        return tls().getWantClientAuth();
    }

    @Override
    public void setEnableSessionCreation(boolean flag) {
        tls().setEnableSessionCreation(flag);
    }

    @Override
    public boolean getEnableSessionCreation() {
        return tls().getEnableSessionCreation();
    }

    @Override
    public SSLParameters getSSLParameters() {
        return tls().getSSLParameters();
    }

    @Override
    public void setSSLParameters(SSLParameters params) {
        tls().setSSLParameters(params);
    }

    @Override
    public String getApplicationProtocol() {
        SSLSocket current = sslSocket;
        return current == null ? null : current.getApplicationProtocol();
    }

    @Override
    public String getHandshakeApplicationProtocol() {
        SSLSocket current = sslSocket;
        return current == null ? null : current.getHandshakeApplicationProtocol();
    }

    @Override
    public void setHandshakeApplicationProtocolSelector(BiFunction<SSLSocket, List<String>, String> selector) {
        connectedOrUnsupported().setHandshakeApplicationProtocolSelector(selector);
    }

    @Override
    public BiFunction<SSLSocket, List<String>, String> getHandshakeApplicationProtocolSelector() {
        SSLSocket current = sslSocket;
        return current == null ? null : current.getHandshakeApplicationProtocolSelector();
    }

    private SSLSocket connectedOrUnsupported() {
        SSLSocket current = sslSocket;
        if (current == null) {
            throw new UnsupportedOperationException("Only available after connect");
        }
        return current;
    }

    // ----- Socket -----

    @Override
    public void bind(SocketAddress bindpoint) throws IOException {
        // The connection to the proxy is already made, so there is nothing left to bind.
        throw new SocketException("Already bound by the connection to the proxy");
    }

    @Override
    public InetAddress getInetAddress() {
        SSLSocket current = sslSocket;
        return current == null ? null : current.getInetAddress();
    }

    @Override
    public InetAddress getLocalAddress() {
        return proxySocket.getLocalAddress();
    }

    @Override
    public int getPort() {
        SSLSocket current = sslSocket;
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
        return false;
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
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
        SSLSocket pending;
        synchronized (settingsLock) {
            pending = pendingSettings;
            pendingSettings = null;
        }
        if (pending != null) {
            closeQuietly(pending);
        }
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
        SSLSocket current = sslSocket;
        return current != null && current.isConnected();
    }

    @Override
    public boolean isBound() {
        return proxySocket.isBound();
    }

    @Override
    public boolean isClosed() {
        SSLSocket current = sslSocket;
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
        proxySocket.setPerformancePreferences(connectionTime, latency, bandwidth);
    }

    @Override
    public String toString() {
        SSLSocket current = sslSocket;
        return "ProxySocketWrapperSSL[" + (current != null ? current : proxySocket) + "]";
    }
}
