package com.taldenex.sdk.iot.module.transport.http;

import com.taldenex.sdk.iot.module.exception.HttpException;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is json client
 */
public class JsonClient {
    private static final Logger LOG = LoggerFactory.getLogger(JsonClient.class);

    /**
     * http content-type帧头字段
     */
    private static final String CONTENT_TYPE = "Content-Type";

    /**
     * http accept帧头字段
     */
    private static final String ACCEPT = "Accept";

    /**
     * http json帧头字段
     */
    private static final String JSON_UTF_8 = "application/json;charset=utf-8";

    private CloseableHttpClient client;

    /**
     * Constructor
     *
     * @param client http client
     */
    public JsonClient(CloseableHttpClient client) {
        this.client = client;
    }

    /**
     * Send json request to HTTP server
     *
     * @param url  Http url
     * @param body The json content to post
     * @return response of Http post
     */
    public String postJson(String url, String body) throws HttpException {
        return postJson(url, body, null);
    }

    /**
     * Send json request with header to HTTP server
     *
     * @param url  Http url
     * @param body The json content to post
     * @return response of Http post
     */
    public String postJson(String url, String body, Header[] headers) throws HttpException {
        LOG.debug("Post json, url = {}", url);
        HttpPost req = new HttpPost(url);
        if (headers != null) {
            req.setHeaders(headers);
        }
        setJsonHeader(req);
        req.setEntity(new StringEntity(body, "UTF-8"));
        return send(req);
    }

    /**
     * Send get request with header to HTTP server
     *
     * @param url Http url
     * @return response of Http get
     */
    public String getJson(String url, Header[] headers) throws HttpException {
        LOG.debug("Get json, url = {}", url);
        HttpGet req = new HttpGet(url);
        req.setHeaders(headers);
        setJsonHeader(req);
        return send(req);
    }

    /**
     * Set json http request header
     *
     * @param req Http request
     */
    public void setJsonHeader(HttpRequestBase req) {
        req.setHeader(CONTENT_TYPE, JSON_UTF_8);
        req.setHeader(ACCEPT, JSON_UTF_8);
    }

    /**
     * Send http request, only support 2xx response
     *
     * @param req Http request
     * @return String body
     */
    public String send(HttpRequestBase req) throws HttpException {
        try (CloseableHttpResponse httpResponse = client.execute(req)) {
            int code = httpResponse.getStatusLine().getStatusCode();
            String rsp = httpResponse.getEntity() == null ? null : EntityUtils.toString(httpResponse.getEntity());
            if (code < HttpStatus.SC_OK || code >= HttpStatus.SC_MULTIPLE_CHOICES) {
                LOG.error("{} {} error, StatusCode = {}, {}", req.getMethod(), req.getURI(), code, rsp);
                throw new HttpException(httpResponse.getStatusLine(), rsp);
            }
            return rsp;
        } catch (IOException e) {
            LOG.error("{} {} exception, error = {}", req.getMethod(), req.getURI(), e.getMessage());
            throw new HttpException(e);
        }
    }
}
