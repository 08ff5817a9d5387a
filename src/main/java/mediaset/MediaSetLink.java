package mediaset;

/**
 * A saved media set: the id the server gave it and the URL of its landing page.
 */
public class MediaSetLink {

    private final String url;
    private final String id;

    public MediaSetLink(String url, String id) {
        this.url = url;
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public String getId() {
        return id;
    }
}
