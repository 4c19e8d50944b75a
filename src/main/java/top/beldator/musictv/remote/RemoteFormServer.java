/*
 * Serves one HTML form built from the Field list through NanoHTTPD. A request of any method to
 * formPath gets the empty form. A POST to submitPath is parsed, and the first value posted under
 * each declared field name is collected, with "" for a missing one. If the first field is blank,
 * the form comes back with a 400. Otherwise a confirmation page is sent and the values are handed
 * to the receiver. Every other request gets a plain 404. The two factories build the LXserver
 * login and the source-import variants, each mapping the values onto its listener.
 */
package top.beldator.musictv.remote;

import fi.iki.elonen.NanoHTTPD;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import top.beldator.musictv.remote.login.LoginRemoteSession;
import top.beldator.musictv.remote.sourceimport.SourceImportRemoteSession;

/**
 * The phone-assist web server on RemoteWebContract.PORT: one plain HTML form at formPath, posted to
 * submitPath. The values of a submitted form reach the receiver once the answer has been sent.
 * The first field must be filled in.
 */
public final class RemoteFormServer extends NanoHTTPD
        implements LoginRemoteSession.Server, SourceImportRemoteSession.Server {
    /**
     * Content type of every HTML reply, including the 400 pages.
     */
    private static final String HTML = "text/html; charset=utf-8";

    /**
     * The map has an entry for every declared field, keyed by field name in field order, and each
     * value is the posted text untrimmed or "".
     */
    public interface Receiver {
        void onSubmit(Map<String, String> values);
    }

    /** A form field: its posted name, its label and the HTML input type ("text", "url", "password"). */
    public static final class Field {
        final String name;
        final String label;
        final String type;

        public Field(String name, String label, String type) {
            this.name = name;
            this.label = label;
            this.type = type;
        }
    }

    private final String title;
    private final String formPath;
    private final String submitPath;
    private final Receiver receiver;
    /**
     * The order sets the layout of the page, and fields[0] is the only field that must be filled
     * in.
     */
    private final Field[] fields;

    public RemoteFormServer(String title, String formPath, String submitPath, Receiver receiver, Field... fields) {
        super(RemoteWebContract.PORT);
        this.title = title;
        this.formPath = formPath;
        this.submitPath = submitPath;
        this.receiver = receiver;
        this.fields = fields;
    }

    public static LoginRemoteSession.Factory loginFactory() {
        // Only the server address is required; username, password and token may arrive as "".
        return listener -> new RemoteFormServer("连接 LXserver",
                RemoteWebContract.SERVER_CONFIG_PATH, RemoteWebContract.SERVER_CONFIG_SUBMIT_PATH,
                values -> listener.onLogin(values.get("url"), values.get("username"),
                        values.get("password"), values.get("token")),
                new Field("url", "服务器地址", "url"), new Field("username", "用户名（可选）", "text"),
                new Field("password", "密码（可选）", "password"), new Field("token", "令牌（可选）", "text"));
    }

    public static SourceImportRemoteSession.Factory sourceImportFactory() {
        return listener -> new RemoteFormServer("导入音源",
                RemoteWebContract.SOURCE_IMPORT_PATH, RemoteWebContract.SOURCE_IMPORT_SUBMIT_PATH,
                values -> listener.onSourceUrl(values.get("url")),
                new Field("url", "音源脚本地址", "url"));
    }

    @Override
    public Response serve(IHTTPSession session) {
        // Both the method and the exact path must match. Any other request to submitPath falls
        // through to the form or 404 checks below.
        if (session.getMethod() == Method.POST && submitPath.equals(session.getUri())) {
            try {
                // For a POST form, NanoHTTPD fills the session's parameters from the body; the map
                // of uploaded files passed here is discarded.
                session.parseBody(new HashMap<>());
            } catch (Exception exception) {
                return page(Response.Status.BAD_REQUEST, "无法读取表单");
            }
            Map<String, String> values = new LinkedHashMap<>();
            for (Field field : fields) {
                // Only the first value of a repeated name is used, and posted names that match no
                // field are ignored.
                List<String> posted = session.getParameters().get(field.name);
                values.put(field.name, posted == null || posted.isEmpty() ? "" : posted.get(0));
            }
            // A value made only of whitespace counts as empty and gets the form again with a 400
            // and the message. The stored value itself is not trimmed.
            if (values.get(fields[0].name).trim().isEmpty()) {
                return page(Response.Status.BAD_REQUEST, "请填写" + fields[0].label);
            }
            return RemoteWebResponse.afterSent(Response.Status.OK, HTML,
                    document("<p>已发送到电视。</p>"), () -> receiver.onSubmit(values));
        }
        // This matches any method. When formPath differs from submitPath, a POST to formPath also
        // gets the form.
        if (formPath.equals(session.getUri())) return page(Response.Status.OK, "");
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
    }

    private Response page(Response.Status status, String message) {
        StringBuilder form = new StringBuilder();
        // An empty message means the plain form page, with no notice above it.
        if (!message.isEmpty()) form.append("<p>").append(message).append("</p>");
        // accept-charset asks the browser to send the values as UTF-8, so non-ASCII input reaches
        // the receiver intact.
        form.append("<form method=\"post\" accept-charset=\"utf-8\" action=\"").append(submitPath).append("\">");
        for (Field field : fields) {
            // Each input starts empty on every page, so after a 400 the user must enter all fields
            // again.
            form.append("<p><label>").append(field.label).append("<br><input name=\"").append(field.name)
                    .append("\" type=\"").append(field.type).append("\"></label></p>");
        }
        form.append("<p><button type=\"submit\">发送到电视</button></p></form>");
        return newFixedLengthResponse(status, HTML, document(form.toString()));
    }

    private String document(String body) {
        // The title appears both as the page title and as its heading.
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
    }
}
