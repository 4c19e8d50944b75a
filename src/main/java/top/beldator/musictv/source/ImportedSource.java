package top.beldator.musictv.source;

import com.google.gson.JsonObject;

/**
 * A source script with the metadata of its header comment, the address it was imported from and
 * the capabilities it reported when it loaded. The script text itself is not part of the stored
 * record: the store keeps it in a file named by its SHA-256.
 */
public final class ImportedSource {
    public final Metadata metadata;
    public final String importUrl;
    public final JsonObject capabilities;
    public final transient String script;

    public ImportedSource(Metadata metadata, String importUrl, JsonObject capabilities, String script) {
        this.metadata = metadata;
        this.importUrl = importUrl;
        this.capabilities = capabilities == null ? new JsonObject() : capabilities;
        this.script = script;
    }

    ImportedSource withCapabilities(JsonObject report) {
        return new ImportedSource(metadata, importUrl, report, script);
    }

    ImportedSource withScript(String text) {
        return new ImportedSource(metadata, importUrl, capabilities, text);
    }

    public static final class Metadata {
        public final String name;
        public final String version;
        public final String author;
        public final String description;
        public final String homepage;
        public final String sha256;

        public Metadata(String name, String version, String author, String description,
                        String homepage, String sha256) {
            this.name = name;
            this.version = version;
            this.author = author;
            this.description = description;
            this.homepage = homepage;
            this.sha256 = sha256;
        }
    }
}
