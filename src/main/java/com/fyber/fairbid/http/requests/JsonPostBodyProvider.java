/*
 * Supplies a JSON object as a POST body with an application/json content type; each getBody call
 * serializes the object again to UTF-8 bytes, so later edits to it are sent.
 */
package com.fyber.fairbid.http.requests;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class JsonPostBodyProvider implements PostBodyProvider {
    public final JSONObject json;

    public JsonPostBodyProvider(@NonNull JSONObject json) {
        this.json = json;
    }

    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
    public byte[] getBody() {
        return this.json.toString().getBytes(StandardCharsets.UTF_8);
    }
}
