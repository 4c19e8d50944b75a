/*
 * Turns raw playlist input into a PlaylistReference by parsing it with PlaylistLinkParser and,
 * whenever the parser asks for expansion, fetching one redirect hop through a RedirectTransport
 * and parsing the returned address again. At most five hops are fetched. Parser, network,
 * empty-redirect and hop-limit problems all leave as a single Failure type tagged with a Kind. The
 * default transport uses OkHttp with automatic redirects off, reads only the Location header of a
 * 3xx reply, and refuses hosts that resolve to local, private or multicast addresses.
 */
package top.beldator.musictv.catalog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class PlaylistLinkResolver {

    /**
     * Caps the number of transport calls: the loop allows six parses but only five fetched hops.
     */
    private static final int MAX_REDIRECTS = 5;
    private final RedirectTransport transport;

    public enum Kind {
        INVALID_INPUT,
        TOO_MANY_REDIRECTS,
        MISSING_REDIRECT,
        TRANSPORT
    }

    /**
     * The message is the kind's name. The cause holds the parser error or IOException, and is null
     * for TOO_MANY_REDIRECTS and MISSING_REDIRECT.
     */
    public static final class Failure extends Exception {
        private final Kind kind;

        Failure(Kind kind, Throwable cause) {
            super(kind.name(), cause);
            this.kind = kind;
        }

        public Kind getKind() {
            return kind;
        }
    }

    public PlaylistLinkResolver() {
        this(new OkHttpRedirectTransport());
    }

    /**
     * Package-private so that code in the same package can supply a different RedirectTransport.
     */
    PlaylistLinkResolver(RedirectTransport transport) {
        this.transport = transport;
    }

    /**
     * The counter holds the hops fetched so far. For example, a link that expands twice parses at
     * 0, fetches, parses at 1, fetches, then parses at 2 and returns that reference.
     */
    public PlaylistReference resolve(String rawInput, String selectedSource) throws Failure {
        String current = rawInput;

        for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
            PlaylistLinkParser.Result parsed;
            try {
                parsed = PlaylistLinkParser.parse(current, selectedSource);
            } catch (PlaylistLinkParser.Failure error) {
                throw new Failure(Kind.INVALID_INPUT, error);
            }

            if (!parsed.requiresExpansion()) {
                return parsed.getReference();
            }
            // The check runs after the parse, so an address reached by the fifth hop is still
            // returned if it needs no further expansion.
            if (redirects == MAX_REDIRECTS) {
                throw new Failure(Kind.TOO_MANY_REDIRECTS, null);
            }

            try {
                current = transport.redirect(parsed.getExpansionUrl());
            } catch (IOException error) {
                throw new Failure(Kind.TRANSPORT, error);
            }
            // A null result means the reply was not a 3xx or had no usable Location header.
            if (current == null || current.trim().isEmpty()) {
                throw new Failure(Kind.MISSING_REDIRECT, null);
            }
        }

        throw new Failure(Kind.TOO_MANY_REDIRECTS, null);
    }

    /**
     * Contract: return the next address, or null when there is none, and throw IOException for
     * network or address-check failures, which resolve reports as TRANSPORT.
     */
    interface RedirectTransport {
        String redirect(String shortUrl) throws IOException;
    }

    private static final class OkHttpRedirectTransport implements RedirectTransport {
        /**
         * Redirects are disabled so that each hop goes back through the parser and the address
         * check. Timeouts are 8 s for connect and read and 12 s for the whole call.
         */
        private final OkHttpClient client = new OkHttpClient.Builder()
                .followRedirects(false)
                .followSslRedirects(false)
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .callTimeout(12, TimeUnit.SECONDS)
                .build();

        @Override
        public String redirect(String shortUrl) throws IOException {
            HttpUrl url = HttpUrl.parse(shortUrl);
            if (url == null) {
                throw new IOException("短链地址无效");
            }
            // Runs before any request, so a rejected host is never contacted.
            rejectLocalAddresses(url.host());

            Request request = new Request.Builder()
                    .url(url)
                    .header("User-Agent", "MugglesMusicTV/2")
                    .get()
                    .build();
            try (Response response = client.newCall(request).execute()) {
                if (response.code() < 300 || response.code() >= 400) {
                    return null;
                }
                String location = response.header("Location");
                if (location == null) {
                    return null;
                }
                HttpUrl target = url.resolve(location);
                return target == null ? null : target.toString();
            }
        }

        private static void rejectLocalAddresses(String host) throws IOException {
            try {
                // Every address the host resolves to is checked, so a single private address
                // rejects the host. A host that cannot be resolved is turned into an IOException.
                for (InetAddress address : InetAddress.getAllByName(host)) {
                    if (address.isAnyLocalAddress()
                            || address.isLoopbackAddress()
                            || address.isLinkLocalAddress()
                            || address.isSiteLocalAddress()
                            || address.isMulticastAddress()) {
                        throw new IOException("短链目标不是公网地址");
                    }
                }
            } catch (UnknownHostException error) {
                throw new IOException("短链域名无法解析", error);
            }
        }
    }
}
