package com.miveria.networking;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Makes the TLS sockets of the signalling connection. The key store gives the client's own keys
 * (SocketContext passes an empty one). The service's certificate is not signed by an authority the
 * app knows, and the app carries no certificate to check it against, so every server certificate
 * is accepted: the connection is encrypted but the server is not authenticated.
 */
public class SecureCallSslSocketFactory {
    private final SSLContext _sslContext;

    public SecureCallSslSocketFactory(KeyStore keyStore) throws GeneralSecurityException {
        // The key manager takes the client's keys from the given store, read with an empty
        // password; an empty store gives no client certificate.
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, new char[0]);

        TrustManager trustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };

        _sslContext = SSLContext.getInstance("TLS");
        // A null random source makes the context use the default secure random generator.
        _sslContext.init(keyManagerFactory.getKeyManagers(), new TrustManager[] { trustManager }, null);
    }

    /**
     * Returns an unconnected SSL socket; the handshake runs on its first read or write after
     * connect.
     */
    public Socket createSocket() throws IOException {
        // Each call makes a new socket from the same context, so all sockets share its key and
        // trust settings.
        return _sslContext.getSocketFactory().createSocket();
    }
}
