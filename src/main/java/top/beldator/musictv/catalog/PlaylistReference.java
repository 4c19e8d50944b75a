/*
 * Immutable value naming a playlist: its source, its id within that source, an optional canonical
 * URL, and the id used when requesting details. The source, list id and detail id are required
 * non-null. The canonical URL may be null.
 */
package top.beldator.musictv.catalog;

import java.util.Objects;

public final class PlaylistReference {

    private final String source;
    private final String sourceListId;
    private final String canonicalUrl;
    private final String detailRequestId;

    /**
     * The list id also serves as the detail request id.
     */
    public PlaylistReference(String source, String sourceListId, String canonicalUrl) {
        this(source, sourceListId, canonicalUrl, sourceListId);
    }

    public PlaylistReference(
            String source,
            String sourceListId,
            String canonicalUrl,
            String detailRequestId
    ) {
        this.source = Objects.requireNonNull(source, "source");
        this.sourceListId = Objects.requireNonNull(sourceListId, "sourceListId");
        this.canonicalUrl = canonicalUrl;
        this.detailRequestId = Objects.requireNonNull(detailRequestId, "detailRequestId");
    }

    public String getSource() {
        return source;
    }

    public String getSourceListId() {
        return sourceListId;
    }

    public String getCanonicalUrl() {
        return canonicalUrl;
    }

    public String getDetailRequestId() {
        return detailRequestId;
    }

    /**
     * Combines only the source and list id. For example, "src" and "123" give "src:123", so
     * references that differ only in URL or detail id share a key.
     */
    public String identityKey() {
        return source + ":" + sourceListId;
    }
}
