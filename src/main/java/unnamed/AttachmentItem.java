package unnamed;

import com.ixbevex.tech.EmailActivity;

/**
 * A file to attach to a support email: its path, MIME type and the name it is sent under.
 */
public final class AttachmentItem {
    public String path;
    public String mimeType;
    public String fileName;

    /**
     * The email argument only names the owner; it is not kept.
     */
    public AttachmentItem(EmailActivity email) {
    }
}
