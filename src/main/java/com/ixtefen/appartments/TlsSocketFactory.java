/*
 * Creates SSL sockets through the default TLS context's factory and passes every new socket
 * through enableTls. That sets the enabled protocols to exactly TLSv1.1 and TLSv1.2. Cipher suite
 * queries are forwarded unchanged. Construction can throw if the TLS context cannot be obtained or
 * initialised.
 */
package com.ixtefen.appartments;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory that enables TLSv1.1 and TLSv1.2 on every SSL socket it creates.
 */
public class TlsSocketFactory extends SSLSocketFactory {

    /**
     * Does the actual socket creation; each override only post-processes what it returns.
     */
    private SSLSocketFactory delegate;

    public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers, trust managers and random source make the context use the platform
        // defaults.
        context.init(null, null, null);
        delegate = context.getSocketFactory();
    }

    /**
     * Replaces the enabled protocol list rather than adding to it; null or non-SSL sockets are
     * returned untouched. setEnabledProtocols throws IllegalArgumentException if the platform does
     * not support one of the names.
     */
    private Socket enableTls(Socket s) {
        if (s != null && s instanceof SSLSocket) {
            ((SSLSocket) s).setEnabledProtocols(new String[] {"TLSv1.1", "TLSv1.2"});
        }

        return s;
    }

    @Override
    public Socket createSocket() throws IOException {
        // Unconnected socket, so the protocols are restricted before any handshake.
        return enableTls(delegate.createSocket());
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(delegate.createSocket(address, port, localAddress, localPort));
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket, such as one opened through a proxy;
        // autoClose decides whether closing this socket closes the underlying one.
        return enableTls(delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }
}
