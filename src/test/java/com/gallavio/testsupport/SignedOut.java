package com.gallavio.testsupport;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import server.StandInServer;

/** Test support (not a test): calls to the stand-in server that need no sign-in (sign-up's checks). */
public final class SignedOut {

    private SignedOut() {
    }

    /** POSTs the JSON to /sapi/{path} with no credentials and returns the server's answer. */
    public static String post(StandInServer server, String path, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/sapi/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** What the server answers to sign-up's check of a phone number (PRO-1113: taken). */
    public static String validate(StandInServer server, String phone) throws IOException {
        return post(server, "profile?action=validate", "{\"data\":{\"user\":{\"phonenumber\":\"" + phone + "\"}}}");
    }
}
