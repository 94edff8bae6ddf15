/*
 * Calls a fixed HTTP server with requests signed from config.hmacHex, and checks incoming
 * Authorization headers of the same form. Each verb helper prefixes the relative URI with SERVER,
 * optionally attaches a UTF-8 body and caller headers, then hands the request to sendJson.
 * sendJson adds JSON headers and a fresh signature before jsonClient sends it and returns the body
 * text. verify parses what sign writes and accepts it only within one minute of SignedTime.
 * syncConfigs and confirmConfigs build on these helpers to fetch and acknowledge this module's
 * configs.
 */
package com.taldenex.sdk.iot.module;

import com.taldenex.sdk.iot.module.dto.Config;
import com.taldenex.sdk.iot.module.dto.ConfirmConfigReq;
import com.taldenex.sdk.iot.module.dto.SyncConfigRsp;
import com.taldenex.sdk.iot.module.exception.AuthException;
import com.taldenex.sdk.iot.module.exception.CryptException;
import com.taldenex.sdk.iot.module.exception.GeneraException;
import com.taldenex.sdk.iot.module.exception.HttpException;
import com.taldenex.sdk.iot.utils.JsonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

public class ItClient extends BaseClient {

    /**
     * Relative URIs are appended with no separator, so callers must pass a leading "/".
     */
    public static final String SERVER = "http://sys-edge-apigw:8900";
    public static final String AUTHORIZATION = "Authorization";
    public static final String UTF_8 = "UTF-8";
    /**
     * Milliseconds; verify rejects any signature this old or older.
     */
    public static final int ONE_MINUTE = 60000;

    /**
     * Builds the client from environment config; no request is made here.
     */
    public static ItClient createFromEnv() throws GeneraException {
        return new ItClient(createConfigFromEnv());
    }

    ItClient(ClientConfig config) throws GeneraException {
        super(config);
    }

    /**
     * GET请求
     * @param uri 相对URI，拼接在SERVER之后
     * @return response的body
     */
    public String getJson(String uri) throws HttpException, CryptException {
        return getJson(uri, null);
    }

    /**
     * GET请求
     * @param uri 相对URI，拼接在SERVER之后
     * @param headers 自定义headers
     * @return response的body
     */
    public String getJson(String uri, Header[] headers) throws HttpException, CryptException {
        // getJson("/a") requests SERVER followed by "/a"; a null headers array leaves the
        // request's headers untouched.
        return sendJson(headers, new HttpGet(SERVER + uri));
    }

    /**
     * POST请求
     * @param uri 相对URI，拼接在SERVER之后
     * @param body 请求报文
     * @return response的body
     */
    public String postJson(String uri, String body) throws HttpException, CryptException {
        return postJson(uri, body, null);
    }

    /**
     * POST请求
     * @param uri 相对URI，拼接在SERVER之后
     * @param body 请求报文
     * @param headers 自定义headers
     * @return response的body
     */
    public String postJson(String uri, String body, Header[] headers) throws HttpException, CryptException {
        HttpPost req = new HttpPost(SERVER + uri);
        // The body string is encoded as UTF-8 in the request entity.
        req.setEntity(new StringEntity(body, UTF_8));
        return sendJson(headers, req);
    }

    /**
     * DELETE请求
     * @param uri 相对URI，拼接在SERVER之后
     * @return response的body
     */
    public String deleteJson(String uri) throws HttpException, CryptException {
        return deleteJson(uri, null);
    }

    /**
     * DELETE请求
     * @param uri 相对URI，拼接在SERVER之后
     * @param headers 自定义headers
     * @return response的body
     */
    public String deleteJson(String uri, Header[] headers) throws HttpException, CryptException {
        return sendJson(headers, new HttpDelete(SERVER + uri));
    }

    /**
     * PUT请求
     * @param uri 相对URI，拼接在SERVER之后
     * @param body 请求报文
     * @return response的body
     */
    public String putJson(String uri, String body) throws HttpException, CryptException {
        return putJson(uri, body, null);
    }

    /**
     * PUT请求
     * @param uri 相对URI，拼接在SERVER之后
     * @param body 请求报文
     * @param headers 自定义headers
     * @return response的body
     */
    public String putJson(String uri, String body, Header[] headers) throws HttpException, CryptException {
        HttpPut req = new HttpPut(SERVER + uri);
        req.setEntity(new StringEntity(body, UTF_8));
        return sendJson(headers, req);
    }

    /**
     * PATCH请求
     * @param uri 相对URI，拼接在SERVER之后
     * @param body 请求报文
     * @return response的body
     */
    public String patchJson(String uri, String body) throws HttpException, CryptException {
        return patchJson(uri, body, null);
    }

    /**
     * PATCH请求
     * @param uri 相对URI，拼接在SERVER之后
     * @param body 请求报文
     * @param headers 自定义headers
     * @return response的body
     */
    public String patchJson(String uri, String body, Header[] headers) throws HttpException, CryptException {
        HttpPatch req = new HttpPatch(SERVER + uri);
        req.setEntity(new StringEntity(body, UTF_8));
        return sendJson(headers, req);
    }

    /**
     * Caller headers are set first because setHeaders replaces every existing header. The JSON
     * headers and the signature then go on top, so a caller-supplied Authorization is overwritten
     * by sign.
     */
    private String sendJson(Header[] headers, HttpRequestBase req) throws HttpException, CryptException {
        if (headers != null) {
            req.setHeaders(headers);
        }
        jsonClient.setJsonHeader(req);
        sign(req);
        return jsonClient.send(req);
    }

    /**
     * With module id m1 and current millis t, the header reads
     * Algorithm=HMAC_SHA_256;AK=m1;SignedTime=t;Signature=<hmacHex of the string t>. setHeader
     * replaces any earlier Authorization value.
     */
    public void sign(HttpRequestBase request) throws CryptException {
        StringBuilder authorization = new StringBuilder("Algorithm=HMAC_SHA_256");
        authorization.append(";AK=").append(config.getModuleId());
        String curTime = Long.toString(System.currentTimeMillis());
        authorization.append(";SignedTime=").append(curTime);
        authorization.append(";Signature=").append(config.hmacHex(curTime));
        request.setHeader(AUTHORIZATION, authorization.toString());
    }

    /**
     * Checks are made in this order: the header's format, then its age, then the algorithm, then
     * the module id, then the signature. Every failure surfaces as AuthException.
     */
    public void verify(String authorization) throws AuthException {
        try {
            if (authorization == null) {
                throw new AuthException("Authorization is null");
            }
            Map<String, String> authItems = new HashMap<>();
            // Each ";"-separated item must split into exactly two parts on "=", so an empty item
            // or a value containing "=" rejects the whole header. A repeated key keeps its last
            // value.
            for (String item : authorization.split(";")) {
                String[] pairs = item.split("=");
                if (pairs.length != 2) {
                    throw new AuthException("Authorization is invalid");
                }
                authItems.put(pairs[0], pairs[1]);
            }
            // 验证过期时间
            String signedTime = authItems.get("SignedTime");
            // Signed at 1000 ms and checked at 61000 ms, the difference is 60000, which is not
            // below ONE_MINUTE, so the header is expired.
            if (System.currentTimeMillis() - Long.parseLong(signedTime) >= ONE_MINUTE) {
                throw new AuthException("Authorization is expired");
            }
            // 验证算法
            authEqual(authItems.get("Algorithm"), "HMAC_SHA_256", "Algorithm is invalid");
            // 验证AK
            authEqual(authItems.get("AK"), config.getModuleId(), "AK is invalid");
            // 验证签名
            authEqual(authItems.get("Signature"), config.hmacHex(signedTime), "Signature is invalid");
        } catch (CryptException | NumberFormatException e) {
            throw new AuthException("Authorization is invalid");
        }
    }

    /**
     * A missing value counts as a mismatch, so absent keys fail with their own error message.
     */
    private void authEqual(String value, String expected, String errMsg) throws AuthException {
        if (value == null || !value.equals(expected)) {
            throw new AuthException(errMsg);
        }
    }

    /**
     * Issues a signed GET with sync=true for this project, device and module, then returns the
     * configs list parsed from the response.
     */
    public List<Config> syncConfigs() throws GeneraException {
        String uri = String.format("/nas/iotedge/v2/%s/edge-nodes/%s/ias/%s/configs?sync=true", config.getProjectId(),
                config.getDeviceId(), config.getModuleId());
        return JsonUtil.fromJson(getJson(uri), SyncConfigRsp.class).getConfigs();
    }

    /**
     * The configs are POSTed in one batch-confirm request; the response body is discarded, and
     * failures surface only as thrown exceptions.
     */
    public void confirmConfigs(List<Config> configs) throws GeneraException {
        String uri = String.format("/nas/iotedge/v2/%s/edge-nodes/%s/ias/%s/configs/batch-confirm", config.getProjectId(),
                config.getDeviceId(), config.getModuleId());
        ConfirmConfigReq req = new ConfirmConfigReq();
        req.setConfigs(configs);
        postJson(uri, JsonUtil.toJson(req));
    }

    /**
     * Exposes the HttpClient held by the base class's connection.
     */
    public HttpClient getHttpClient() {
        return httpConnection.getClient();
    }
}
