/*
 * Builds thumbnail download URLs against the server's sync address from Configuration. Each public
 * method picks a size code and delegates to buildUrl, so all URLs share one shape.
 */
package com.gallavio.domain.service;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.StringUtils;

public class ImageUrlProvider implements ThumbnailUrlSource {

    private Configuration configuration;

    public ImageUrlProvider(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * Reads the sync URL on every call, so a configuration change applies to the next URL built.
     * The id and fingerprint are inserted by String.format as given.
     */
    private String buildUrl(String fdoid, String fingerprint, TYPE type) {
        String baseUrl = StringUtils.extractBaseUrl(configuration.getSyncUrl());

        // Ensures exactly one slash before "sapi", so a base with or without a trailing slash
        // gives the same path.
        if (!baseUrl.endsWith("/")) baseUrl = baseUrl + "/";

        // Only a non-null, non-empty fingerprint adds the fingerprint parameter. For example,
        // fdoid 42 with no fingerprint and the large type ends in
        // "...thumbnail?action=get&fdoid=42&type=l".
        if (StringUtils.isNotNullNorEmpty(fingerprint)) {
            return String.format("%ssapi/download/thumbnail?action=get&fdoid=%s&type=%s&fingerprint=%s", baseUrl, fdoid, type.toString(), fingerprint);
        } else {
            return String.format("%ssapi/download/thumbnail?action=get&fdoid=%s&type=%s", baseUrl, fdoid, type.toString());
        }
    }

    @Override
    public String getSmallThumbnailUrl(String fdoid, String fingerprint) {
        return buildUrl(fdoid, fingerprint, TYPE.small);
    }

    @Override
    public String getThumbnailUrl(String fdoid) {
        // A null fingerprint always takes the branch without it, so this is the large thumbnail
        // with no fingerprint parameter.
        return getLargeThumbnailUrl(fdoid, null);
    }

    @Override
    public String getLargeThumbnailUrl(String fdoid, String fingerprint) {
        return buildUrl(fdoid, fingerprint, TYPE.large);
    }

    /**
     * toString gives the short code that buildUrl writes into the type parameter: "s" for small
     * and "l" for large.
     */
    private enum TYPE {

        small("s"),
        large("l");

        private String type;

        TYPE(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return type;
        }
    }
}
