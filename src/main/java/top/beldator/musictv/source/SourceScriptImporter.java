/*
 * Downloads a source script over HTTP and turns its text into an ImportedSource. The metadata
 * comes from the @tag lines in the block comment that opens the script. download checks the
 * address, fetches the body and hands it to parse. parse reads the tags, insists on @name and
 * records the SHA-256 of the full text, which SourceScriptStore later uses to name the stored
 * file.
 */
package top.beldator.musictv.source;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Downloads a source script and reads its metadata from the header comment. */
public final class SourceScriptImporter {
    /**
     * Anchored at the start of the text with no MULTILINE flag, so only a block comment preceded
     * by nothing but whitespace counts as the header; DOTALL and the lazy group stop at the first
     * closing marker.
     */
    private static final Pattern HEADER = Pattern.compile("^\\s*/\\*(.*?)\\*/", Pattern.DOTALL);
    private static final Pattern TAG = Pattern.compile("^[ \\t]*\\*?[ \\t]*@(\\w+)[ \\t]+(.*?)[ \\t\\r]*$", Pattern.MULTILINE);

    private final OkHttpClient client = new OkHttpClient();

    public ImportedSource download(String url) throws IOException {
        // A null, blank or unparsable address fails here before any request is made.
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url.trim());
        if (parsed == null) throw new IOException("音源地址无效");
        // execute() blocks the calling thread, and try-with-resources closes the response on every
        // path.
        try (Response response = client.newCall(new Request.Builder().url(parsed).build()).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("下载音源失败：HTTP " + response.code());
            }
            return parse(parsed.toString(), body.string());
        }
    }

    /** The script must open with a block comment that names it with @name. */
    static ImportedSource parse(String importUrl, String script) throws IOException {
        // A leading byte-order mark would stop the anchored header from matching, so it is skipped
        // for matching, while the digest below is taken over the unchanged text.
        Matcher header = HEADER.matcher(script.startsWith("\uFEFF") ? script.substring(1) : script);
        Map<String, String> tags = new HashMap<>();
        if (header.find()) {
            Matcher tag = TAG.matcher(header.group(1));
            while (tag.find()) tags.putIfAbsent(tag.group(1), tag.group(2));
        }
        String name = tags.get("name");
        if (name == null || name.isEmpty()) throw new IOException("不是音源脚本：缺少 @name 头注释");
        ImportedSource.Metadata metadata = new ImportedSource.Metadata(name, tags.get("version"),
                tags.get("author"), tags.get("description"), tags.get("homepage"),
                SourceFileLifecycle.sha256(script));
        return new ImportedSource(metadata, importUrl, null, script);
    }
}
