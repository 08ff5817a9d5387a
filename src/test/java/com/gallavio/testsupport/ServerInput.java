package com.gallavio.testsupport;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Test support (not a test): puts input on the stand-in server as another of the user's devices
 * would, with a SAPI POST of a JSON body made for the test.
 */
public final class ServerInput {

    private ServerInput() {
    }

    /** POSTs the JSON to /sapi/{path} as the signed-in user and returns the server's answer. */
    public static String post(SignedInApp app, String path, String json) throws IOException {
        return postAs(app, app.user, path, json);
    }

    /** As post, as another user of the server (e.g. a family member on another phone). */
    public static String postAs(SignedInApp app, String user, String path, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(app.server.getBaseUrl() + "/sapi/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (user + ":password").getBytes(StandardCharsets.UTF_8)));
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Puts a 3-byte item, content and all, in another user's library; answers its id. */
    public static String uploadAs(SignedInApp app, String user, String type, String name, String mime) throws IOException {
        return uploadAs(app, user, type, name, mime, new byte[] {1, 2, 3});
    }

    /** Puts an item with the content in another user's library; answers its id. */
    public static String uploadAs(SignedInApp app, String user, String type, String name, String mime, byte[] content)
            throws IOException {
        String id = postAs(app, user, "upload/" + type + "?action=save-metadata", "{\"data\":{\"name\":\"" + name
                + "\",\"contenttype\":\"" + mime + "\",\"size\":" + content.length + "}}").replaceAll("(?s).*\"id\":\"(\\d+)\".*", "$1");
        HttpURLConnection c = (HttpURLConnection) new URL(app.server.getBaseUrl() + "/sapi/upload/" + type + "?action=save").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (user + ":password").getBytes(StandardCharsets.UTF_8)));
        c.setRequestProperty("Content-Type", mime);
        c.setRequestProperty("x-gallavio-id", id);
        c.setRequestProperty("x-gallavio-file-size", String.valueOf(content.length));
        c.setDoOutput(true);
        c.getOutputStream().write(content);
        try (InputStream in = c.getInputStream()) {
            in.readAllBytes();
        }
        return id;
    }

    /** True when the server's answer to the GET contains the text (I/O failures count as false). */
    public static boolean answers(SignedInApp app, String path, String text) {
        try {
            return app.get(path).contains(text);
        } catch (IOException e) {
            return false;
        }
    }
}
