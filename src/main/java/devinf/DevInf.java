package devinf;

/**
 * The device information the sync server sent, kept as the text it came in.
 */
public class DevInf {

    private final String content;

    public DevInf(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
