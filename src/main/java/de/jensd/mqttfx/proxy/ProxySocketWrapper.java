/*
 * Presents a Socket whose traffic runs through an HTTP proxy tunnel. It is built around a
 * connection to the proxy that is already open, and connect opens no new connection: it asks the
 * proxy, via ProxyUtil.doTunnelHandshake, to tunnel to the endpoint. After that each override
 * hands its call to tcpSocket, which is that same proxy connection, so streams, options, state and
 * close all act on it. Calls must come in the order construct, connect, then anything else,
 * because tcpSocket stays null until connect assigns it.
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
import java.nio.channels.SocketChannel;

/**
 * The superclass part comes from the implicit no-argument constructor and is never connected; only
 * the overridden methods reach the proxy connection.
 */
public class ProxySocketWrapper extends Socket {

    /**
     * Connection to the proxy itself; connect sends the CONNECT handshake over it and then uses it
     * as tcpSocket, the tunnel that carries the traffic.
     */
    private final Socket proxySocket;
    /**
     * Credentials and header value are handed unchanged to the CONNECT handshake; there a null or
     * empty userAgent is replaced by a fixed default.
     */
    private final String proxyUser;
    private final String proxyPassword;
    private final String userAgent;
    /**
     * Null until connect runs; afterwards it refers to proxySocket, and every delegating method
     * below dereferences it.
     */
    private Socket tcpSocket;

    /**
     * Stores its arguments without sending anything; ProxyUtil's factories open the proxy
     * connection with new Socket(host, port) before wrapping it.
     */
    public ProxySocketWrapper(Socket proxySocket, String proxyUser, String proxyPassword,
                              String userAgent) {
        this.proxySocket = proxySocket;
        this.proxyUser = proxyUser;
        this.proxyPassword = proxyPassword;
        this.userAgent = userAgent;
    }

    @Override
    public void connect(SocketAddress endpoint) throws IOException {
        // Only an InetSocketAddress carries the host name and port that the CONNECT request names;
        // an unresolved address also works, since only getHostName and getPort are read.
        if (!(endpoint instanceof InetSocketAddress)) {
            throw new IOException("Only INET endpoints are supported");
        }
        InetSocketAddress inetEndpoint = (InetSocketAddress) endpoint;
        // The traffic goes through the tunnel on proxySocket, so the endpoint is reached only
        // through the proxy. If the handshake throws, tcpSocket is still assigned, so close works.
        tcpSocket = proxySocket;
        // The target's host and port go into the request line, so an endpoint on port 1883 yields
        // "CONNECT <host>:1883 HTTP/1.0".
        ProxyUtil.doTunnelHandshake(proxySocket, inetEndpoint.getHostName(), inetEndpoint.getPort(), proxyUser, proxyPassword, userAgent);
    }

    @Override
    public void connect(SocketAddress endpoint, int timeout) throws IOException {
        // The timeout is not passed on: the proxy connection already exists, and the handshake's
        // reads block according to whatever SO_TIMEOUT the proxy socket has.
        connect(endpoint);
    }

    @Override
    public void bind(SocketAddress bindpoint) throws IOException {
        tcpSocket.bind(bindpoint);
    }

    @Override
    public InetAddress getInetAddress() {
        // Because tcpSocket is the proxy connection, this and the other address and port getters
        // report the proxy's side, not the endpoint given to connect.
        return tcpSocket.getInetAddress();
    }

    @Override
    public InetAddress getLocalAddress() {
        return tcpSocket.getLocalAddress();
    }

    @Override
    public int getPort() {
        return tcpSocket.getPort();
    }

    @Override
    public int getLocalPort() {
        return tcpSocket.getLocalPort();
    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
        return tcpSocket.getRemoteSocketAddress();
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return tcpSocket.getLocalSocketAddress();
    }

    @Override
    public SocketChannel getChannel() {
        return tcpSocket.getChannel();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // The handshake has already consumed the proxy's reply headers one byte at a time, so the
        // first byte read from this stream is tunnelled data.
        return tcpSocket.getInputStream();
    }

    /**
     * Application data goes over tcpSocket, the tunnel through the proxy.
     */
    @Override
    public OutputStream getOutputStream() throws IOException {
        return tcpSocket.getOutputStream();
    }

    @Override
    public void setTcpNoDelay(boolean on) throws SocketException {
        tcpSocket.setTcpNoDelay(on);
    }

    @Override
    public boolean getTcpNoDelay() throws SocketException {
        return tcpSocket.getTcpNoDelay();
    }

    @Override
    public void setSoLinger(boolean on, int linger) throws SocketException {
        tcpSocket.setSoLinger(on, linger);
    }

    @Override
    public int getSoLinger() throws SocketException {
        return tcpSocket.getSoLinger();
    }

    @Override
    public void sendUrgentData(int data) throws IOException {
        tcpSocket.sendUrgentData(data);
    }

    @Override
    public void setOOBInline(boolean on) throws SocketException {
        tcpSocket.setOOBInline(on);
    }

    @Override
    public boolean getOOBInline() throws SocketException {
        return tcpSocket.getOOBInline();
    }

    @Override
    public synchronized void setSoTimeout(int timeout) throws SocketException {
        // The synchronized modifier locks the wrapper object, while the option itself is applied
        // to the proxy connection.
        tcpSocket.setSoTimeout(timeout);
    }

    @Override
    public synchronized int getSoTimeout() throws SocketException {
        return tcpSocket.getSoTimeout();
    }

    @Override
    public synchronized void setSendBufferSize(int size) throws SocketException {
        tcpSocket.setSendBufferSize(size);
    }

    @Override
    public synchronized int getSendBufferSize() throws SocketException {
        return tcpSocket.getSendBufferSize();
    }

    @Override
    public synchronized void setReceiveBufferSize(int size) throws SocketException {
        tcpSocket.setReceiveBufferSize(size);
    }

    @Override
    public synchronized int getReceiveBufferSize() throws SocketException {
        return tcpSocket.getReceiveBufferSize();
    }

    @Override
    public void setKeepAlive(boolean on) throws SocketException {
        tcpSocket.setKeepAlive(on);
    }

    @Override
    public boolean getKeepAlive() throws SocketException {
        return tcpSocket.getKeepAlive();
    }

    @Override
    public void setTrafficClass(int tc) throws SocketException {
        tcpSocket.setTrafficClass(tc);
    }

    @Override
    public int getTrafficClass() throws SocketException {
        return tcpSocket.getTrafficClass();
    }

    @Override
    public void setReuseAddress(boolean on) throws SocketException {
        tcpSocket.setReuseAddress(on);
    }

    @Override
    public boolean getReuseAddress() throws SocketException {
        return tcpSocket.getReuseAddress();
    }

    /**
     * Closes tcpSocket, which is the connection to the proxy once connect has run.
     */
    @Override
    public synchronized void close() throws IOException {
        tcpSocket.close();
    }

    @Override
    public void shutdownInput() throws IOException {
        tcpSocket.shutdownInput();
    }

    @Override
    public void shutdownOutput() throws IOException {
        tcpSocket.shutdownOutput();
    }

    @Override
    public String toString() {
        // The text describes the proxy connection, not the tunnelled endpoint.
        return tcpSocket.toString();
    }

    @Override
    public boolean isConnected() {
        // Reports the proxy connection's state, which the factory opened before wrapping, so this
        // is true once connect has returned even though super.connect is never called.
        return tcpSocket.isConnected();
    }

    @Override
    public boolean isBound() {
        return tcpSocket.isBound();
    }

    @Override
    public boolean isClosed() {
        return tcpSocket.isClosed();
    }

    @Override
    public boolean isInputShutdown() {
        return tcpSocket.isInputShutdown();
    }

    @Override
    public boolean isOutputShutdown() {
        return tcpSocket.isOutputShutdown();
    }

    @Override
    public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
        tcpSocket.setPerformancePreferences(connectionTime, latency, bandwidth);
    }
}
