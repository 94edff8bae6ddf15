/*
 * Immutable holder of a module's identity, MQTT server address, secret and TLS context. The
 * constructor is package-private, so instances come from BaseClient.createConfigFromEnv or other
 * code in this package. The secret has no getter and is read only inside hmacHex.
 */
package com.taldenex.sdk.iot.module;

import com.taldenex.sdk.iot.module.exception.CryptException;

import javax.net.ssl.SSLContext;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

/**
 * This class is the module's config, read from the environment by BaseClient.createConfigFromEnv
 */
public class ClientConfig {
    private final String moduleId;
    private final String deviceId;
    private final String projectId;
    private final String mqttServerURI;
    private final String moduleSecret;
    private final SSLContext sslContext;

    ClientConfig(String moduleId, String deviceId, String projectId, String mqttServerURI, String moduleSecret,
        SSLContext sslContext) {
        this.moduleId = moduleId;
        this.deviceId = deviceId;
        this.projectId = projectId;
        this.mqttServerURI = mqttServerURI;
        this.moduleSecret = moduleSecret;
        this.sslContext = sslContext;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getProjectId() {
        return projectId;
    }

    /**
     * The MQTT client id is the module id.
     */
    public String getClientId() {
        return moduleId;
    }

    public String getMqttServerURI() {
        return mqttServerURI;
    }

    public SSLContext getSslContext() {
        return sslContext;
    }

    /**
     * HMAC-SHA256 of data keyed with the module secret, in lower-case hex
     */
    public String hmacHex(String data) throws CryptException {
        try {
            // A new HmacUtils keyed with the secret is built on every call, so no Mac instance is
            // shared between calls.
            return new HmacUtils(HmacAlgorithms.HMAC_SHA_256, moduleSecret).hmacHex(data);
        } catch (RuntimeException e) {
            throw new CryptException("Hmac fail", e);
        }
    }
}
