package cucumber.pro.publisher;

/**
 * One attachment of a line result: its bytes and their MIME type.
 */
public class Attachment {
    private final byte[] data;
    private final String mimeType;

    public Attachment(byte[] data, String mimeType) {
        this.data = data;
        this.mimeType = mimeType;
    }
}
