/*
 * Converts objects to and from JSON with one shared, preconfigured Jackson mapper, and rethrows
 * Jackson's processing errors as the SDK's JsonException.
 */
package com.taldenex.sdk.iot.utils;

import com.taldenex.sdk.iot.module.exception.JsonException;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;

/**
 * This class is json utility: snake_case names, unknown properties ignored, nulls left out
 */
public class JsonUtil {
    /**
     * The mapper is configured once and only read afterwards, which Jackson supports across
     * threads. For example, a CommandRsp with code 0 and null paras becomes {"result_code":0}.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
        .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    public static String toJson(Object object) throws JsonException {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new JsonException("To json fail", e);
        }
    }

    public static <T> T fromJson(String json, Class<T> clazz) throws JsonException {
        try {
            // Both malformed input such as "not json" and type mismatches surface as
            // JsonException.
            return MAPPER.readValue(json, clazz);
        } catch (JsonProcessingException e) {
            throw new JsonException("From json fail", e);
        }
    }
}
