package com.taldenex.sdk.iot.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldenex.sdk.iot.module.dto.Config;
import com.taldenex.sdk.iot.module.exception.AuthException;
import com.taldenex.sdk.iot.module.exception.HttpException;
import com.taldenex.sdk.iot.module.transport.http.JsonClient;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ItClientTest {
    /**
     * Shared by every test and opened once, so server-side state such as stored documents and
     * confirmed configs carries over between tests.
     */
    private static ItClient client;

    @BeforeAll
    static void open() throws Exception {
        // Starts the edge node at most once per JVM, and must come before the client is created
        // and opened against it.
        Platform.node();
        client = ItClient.createFromEnv();
        client.open();
    }

    @Test
    void signedCallsRoundTripThroughTheGateway() throws Exception {
        // A caller's Authorization is replaced by the signature.
        Header[] headers = {new BasicHeader(ItClient.AUTHORIZATION, "forged")};
        // The gateway stores the body under the path and echoes it back. If the forged
        // Authorization reached it instead of the signature, it would answer 401 and this call
        // would throw.
        assertEquals("{\"a\":1}", client.putJson("/docs/d1", "{\"a\":1}", headers));
        assertEquals("{\"a\":1}", client.getJson("/docs/d1"));
        // PATCH falls into the store's write branch, so it overwrites d1 and echoes the new body.
        assertEquals("{\"a\":2}", client.patchJson("/docs/d1", "{\"a\":2}"));
        assertEquals("{\"b\":1}", client.postJson("/docs/d2", "{\"b\":1}"));
        // DELETE answers with the removed body, which is {"a":2} from the patch.
        assertEquals("{\"a\":2}", client.deleteJson("/docs/d1"));
        // With d1 gone the store has no entry and answers 404, which the client reports as an
        // HttpException carrying the code in its message.
        HttpException e = assertThrows(HttpException.class, () -> client.getJson("/docs/d1"));
        assertTrue(e.getMessage().contains("404"), e.getMessage());
    }

    @Test
    void confirmedConfigsAreNoLongerSynced() throws Exception {
        // Sync returns every config not yet confirmed, in file order, so this expects configs.json
        // to hold exactly config-1 and config-2.
        List<Config> configs = client.syncConfigs();
        assertEquals(Arrays.asList("config-1", "config-2"), ids(configs));
        // Confirming config-1 removes it on the node, so the next sync returns only config-2.
        client.confirmConfigs(configs.subList(0, 1));
        assertEquals(Collections.singletonList("config-2"), ids(client.syncConfigs()));
    }

    private static List<String> ids(List<Config> configs) {
        return configs.stream().map(Config::getId).collect(Collectors.toList());
    }

    @Test
    void verifyAcceptsOnlyAFreshOwnSignature() throws Exception {
        String signed = signedHeader();
        client.verify(signed);
        // Builds a header in the same form as a valid one, but with SignedTime one ONE_MINUTE in
        // the past, so only its age should make verify reject it.
        String old = Long.toString(System.currentTimeMillis() - ItClient.ONE_MINUTE);
        String expired = "Algorithm=HMAC_SHA_256;AK=" + Platform.MODULE_ID + ";SignedTime=" + old + ";Signature="
            + client.config.hmacHex(old);
        // Each variant breaks one thing: a null header, an extra item, a stale time, a missing
        // SignedTime, another algorithm, a different AK, and a wrong signature.
        for (String bad : new String[] {null, signed + ";Extra", expired, signed.replaceAll(";SignedTime=\\d+", ""),
            signed.replace("HMAC_SHA_256", "HMAC_SHA_1"), signed.replace("AK=", "AK=x"),
            signed.replaceAll("Signature=\\w+", "Signature=00")}) {
            assertThrows(AuthException.class, () -> client.verify(bad), bad);
        }
    }

    /**
     * Signs a bare GET and returns the Authorization value the client set on it, which gives the
     * test a current, valid signature.
     */
    private static String signedHeader() throws Exception {
        HttpGet request = new HttpGet("/");
        client.sign(request);
        return request.getFirstHeader(ItClient.AUTHORIZATION).getValue();
    }

    @Test
    void plainHttpClientIsRefused() throws Exception {
        // The raw HTTP client adds no signature, so the gateway answers 401 instead of returning
        // the stored d2.
        HttpResponse response = client.getHttpClient().execute(new HttpGet(ItClient.SERVER + "/docs/d2"));
        // Consumes any body so the connection can be reused.
        EntityUtils.consume(response.getEntity());
        assertEquals(401, response.getStatusLine().getStatusCode());
    }

    @Test
    void jsonClientAnswersOnlySignedRequests() throws Exception {
        JsonClient json = client.jsonClient;
        String url = ItClient.SERVER + "/docs/j";
        // Without headers JsonClient sends no Authorization, so both calls get 401 and throw.
        assertThrows(HttpException.class, () -> json.postJson(url, "{}"));
        assertThrows(HttpException.class, () -> json.getJson(url, null));
        HttpGet signed = new HttpGet(url);
        // The gateway's signature covers only SignedTime, not the method or path, so headers
        // signed for a GET also pass on the POST below.
        client.sign(signed);
        assertEquals("{\"j\":1}", json.postJson(url, "{\"j\":1}", signed.getAllHeaders()));
        assertEquals("{\"j\":1}", json.getJson(url, signed.getAllHeaders()));
    }
}
