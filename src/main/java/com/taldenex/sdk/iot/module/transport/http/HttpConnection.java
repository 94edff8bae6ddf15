/*
 * Builds one pooled Apache HTTP client from the client config's SSL context and hands it out
 * through getClient until close shuts it down. The constructor registers a plain and a TLS socket
 * factory, puts them in a pooling connection manager capped at 10 connections in total, and
 * applies fixed timeouts to every request the client sends.
 */
package com.taldenex.sdk.iot.module.transport.http;

import com.taldenex.sdk.iot.module.ClientConfig;

import java.io.IOException;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is HTTP connection pool
 */
public class HttpConnection {
    private static final Logger LOG = LoggerFactory.getLogger(HttpConnection.class);

    /**
     * 密钥
     */
    public static final String KEY = "<KEY_PLACEHOLDER>";

    /**
     * 默认HTTP请求连接池大小
     */
    private static final int MAX_POOLING_CONNECT = 10;

    /**
     * 从连接池获取连接的超时时间
     */
    private static final int CONNECTION_REQUEST_TIMEOUT = 30000;

    /**
     * 数据传输过程中数据包之间间隔的最大时间
     */
    private static final int SOCKET_TIMEOUT = 30000;

    /**
     * 连接建立时间
     */
    private static final int CONNECT_TIMEOUT = 3000;

    /**
     * Created once in the constructor and shared by every caller of getClient, so each of them
     * draws from the same 10-connection pool.
     */
    private CloseableHttpClient client;

    /**
     * Constructor
     */
    public HttpConnection(ClientConfig config) {
        // Maps URL schemes to socket factories; only "http" and "https" are registered, so URLs
        // with any other scheme have no factory.
        RegistryBuilder<ConnectionSocketFactory> registryBuilder = RegistryBuilder.create();
        registryBuilder.register("http", new PlainConnectionSocketFactory());
        // TLS connections use the SSL context from the config, and the default hostname verifier
        // rejects a server whose certificate names do not match the requested host.
        registryBuilder.register("https", new SSLConnectionSocketFactory(config.getSslContext(),
            new DefaultHostnameVerifier()));
        Registry<ConnectionSocketFactory> registry = registryBuilder.build();

        // 创建连接管理器
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(registry);

        // 最大连接数
        connectionManager.setMaxTotal(MAX_POOLING_CONNECT);

        // Timeouts are in milliseconds: up to 30 s waiting for a free pooled connection when all
        // 10 are busy, 3 s to connect, and 30 s of silence between data packets.
        RequestConfig requestConfig = RequestConfig.custom()
            .setConnectionRequestTimeout(CONNECTION_REQUEST_TIMEOUT)
            .setConnectTimeout(CONNECT_TIMEOUT)
            .setSocketTimeout(SOCKET_TIMEOUT)
            .build();

        client = HttpClientBuilder.create()
            .setConnectionManager(connectionManager)
            .setDefaultRequestConfig(requestConfig)
            .build();

        LOG.info("Http client is opened");
    }

    /**
     * Get client
     *
     * @return HTTP client
     */
    public CloseableHttpClient getClient() {
        return client;
    }

    /**
     * Close client
     */
    public void close() {
        // An IOException is only logged, so close never throws to its caller.
        try {
            client.close();
            LOG.info("Http client is closed");
        } catch (IOException e) {
            LOG.error("Close http client fail, error = {}", e.getMessage());
        }
    }
}
