/*
 * Subclasses share this state. config is set once in the constructor, while httpConnection and
 * jsonClient stay null until open() builds them, so close() and any HTTP use need open() to have
 * run first. createConfigFromEnv is the static source of that config; it loads a CA certificate
 * into a trust store for TLS.
 */
package com.taldenex.sdk.iot.module;

import com.taldenex.sdk.iot.module.exception.GeneraException;
import com.taldenex.sdk.iot.module.exception.TransportException;
import com.taldenex.sdk.iot.module.transport.http.HttpConnection;
import com.taldenex.sdk.iot.module.transport.http.JsonClient;
import com.taldenex.sdk.iot.utils.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the module clients: keeps the config and owns the HTTP connection.
 */
public class BaseClient {
    protected static final Logger LOG = LoggerFactory.getLogger(BaseClient.class);

    protected ClientConfig config;
    protected HttpConnection httpConnection;
    protected JsonClient jsonClient;

    BaseClient(ClientConfig config) throws GeneraException {
        this.config = config;
    }

    public void open() throws GeneraException {
        httpConnection = new HttpConnection(config);
        // JsonClient wraps the client of the connection just built, so it must be created after
        // the HttpConnection.
        jsonClient = new JsonClient(httpConnection.getClient());
    }

    public void close() throws TransportException {
        httpConnection.close();
    }

    /**
     * Reads MODULE_ID, DEVICE_ID, PROJECT_ID, MQTT_SERVER_URI and MODULE_SECRET, and builds an SSL
     * context that trusts the PEM certificate named by CA_FILE.
     */
    static ClientConfig createConfigFromEnv() throws GeneraException {
        SSLContext sslContext;
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null initializes an empty key store; without this call
            // setCertificateEntry would throw because the store is not loaded.
            trustStore.load(null, null);
            // The only trusted entry is the certificate parsed from the bytes of CA_FILE. If
            // CA_FILE is unset, new File(null) throws, and the catch below turns that into
            // GeneraException.
            trustStore.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(FileUtil.readBytes(new File(System.getenv("CA_FILE"))))));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);
            sslContext = SSLContext.getInstance("TLS");
            // Only trust managers are given, with no key managers and the default source of
            // randomness.
            sslContext.init(null, tmf.getTrustManagers(), null);
        } catch (Exception e) {
            throw new GeneraException("Create ssl context from CA_FILE fail", e);
        }
        // Unlike CA_FILE, these variables are not checked; an unset one is passed on as null.
        return new ClientConfig(System.getenv("MODULE_ID"), System.getenv("DEVICE_ID"), System.getenv("PROJECT_ID"),
            System.getenv("MQTT_SERVER_URI"), System.getenv("MODULE_SECRET"), sslContext);
    }
}
