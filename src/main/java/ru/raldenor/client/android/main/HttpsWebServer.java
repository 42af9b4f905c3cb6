/*
 * Serves the parent's HTTP endpoints over TLS. The constructor builds an SSLContext from the BKS
 * key store bundled in the app assets and switches the parent server to secure mode with that
 * context's server socket factory. The same key store supplies both the server's own key and the
 * certificates it trusts. isOwnCertificate loads the asset again so callers can check a
 * certificate against the store's entries.
 */
package ru.raldenor.client.android.main;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import ru.raldenor.client.android.v3.services.CommandProcessor;
import ru.raldenor.client.android.v3.services.ConfigService;
import ru.raldenor.client.android.v3.services.CrptClientService;
import ru.raldenor.client.android.v3.services.DeviceService;

public class HttpsWebServer extends HttpWebServer {

    public HttpsWebServer(int port, CommandProcessor commandProcessor, DeviceService deviceService, ConfigService configService, CrptClientService crptClientService) throws Exception {
        super(port, commandProcessor, deviceService, configService, crptClientService);
        // The key store is read here, before any start call, so the server accepts only TLS from
        // its first connection; a failure to open or load the asset propagates out of the
        // constructor.
        makeSecure(getSSLContext().getServerSocketFactory(), null);
    }

    /** Whether the certificate is one that this server presents (its key store, keystore.bks). */
    public static boolean isOwnCertificate(Context context, Certificate certificate) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("BKS");
        try (InputStream stream = context.getAssets().open("keystore.bks")) {
            keyStore.load(stream, "KEYSTORE_PASSWORD".toCharArray());
        }
        // The store is loaded even for a null certificate, which then gives false;
        // getCertificateAlias returns null when no entry matches, so a match on any entry gives
        // true.
        return certificate != null && keyStore.getCertificateAlias(certificate) != null;
    }

    private SSLContext getSSLContext() throws Exception {
        // Uses the configService field from the parent, which the super call has already run for;
        // the stream is closed only after the context is built.
        InputStream stream = configService.getContext().getAssets().open("keystore.bks");
        String password = "KEYSTORE_PASSWORD";
        SSLContext sslFactories = getSSLFactories(stream, password);
        stream.close();
        return sslFactories;
    }


    /**
     * The one store password also unlocks the private key, so key entries must share the store's
     * password.
     */
    private SSLContext getSSLFactories(InputStream keyStoreStream, String passwordKeyStore) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("BKS");
        keyStore.load(keyStoreStream, passwordKeyStore.toCharArray());


        final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("PKIX");

        keyManagerFactory.init(keyStore, passwordKeyStore.toCharArray());

        final KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();

        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("PKIX");
        // Trust anchors are the certificates in the server's own key store, so peer certificates
        // are checked only against those entries.
        trustManagerFactory.init(keyStore);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // A null SecureRandom makes the provider use its default source.
        sslContext.init(keyManagers, trustManagers, null);
        return sslContext;
    }

}
