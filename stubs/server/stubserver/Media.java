/* Part of the stand-in server (see StubServer): the live list, viewer pings, the stream line (1935),
 * the HLS port (8888) and the radio. No real audio or video: playlists name segments that are not served. */
package stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Media {
    /** A viewer counts this long after their last ping. */
    private static final long VIEWER_MS = 10_000;
    private static final long SEGMENT_MS = 2_000;

    private final StubServer server;
    /** Channels on air, in the order they went live. */
    private final Map<String, Live> live = new LinkedHashMap<>();
    /** Channel -> viewer id -> time of the last ping. */
    private final Map<String, Map<String, Long>> pings = new HashMap<>();

    private static final class Live {
        final Socket socket;
        final String title;
        final long since;
        Live(Socket socket, String title, long since) { this.socket = socket; this.title = title; this.since = since; }
    }

    /** A radio station: its tracks {artist, title, seconds} in a loop, then a talk slot with its DJ. */
    private static final class Station {
        final long id;
        final String name, dj;
        final String[][] tracks;
        final int talkSeconds;
        Station(long id, String name, String dj, int talkSeconds, String[]... tracks) {
            this.id = id; this.name = name; this.dj = dj; this.talkSeconds = talkSeconds; this.tracks = tracks;
        }
    }

    private static final Station[] STATIONS = {
            new Station(1, "Harbour FM", "Mara", 300,
                    new String[] {"The Lanterns", "Low Tide", "210"},
                    new String[] {"Ivy Rowe", "Paper Boats", "185"},
                    new String[] {"Coastline", "Northern Lights", "240"}),
            new Station(2, "Night Owl Jazz", "Theo", 240,
                    new String[] {"Ada Quartet", "Blue Hour", "320"},
                    new String[] {"Sam Okafor", "Slow Rain", "275"},
                    new String[] {"The Velvet Three", "After Midnight", "300"}),
            new Station(3, "Morning Drive", "Lena", 600,
                    new String[] {"Sunday Club", "Wake Up Call", "200"},
                    new String[] {"Parade", "Open Road", "230"}),
    };

    Media(StubServer server) {
        this.server = server;
        server.route("GET /channels", this::channels);
        server.route("POST /watch", this::watch);
        server.route("GET /api/radio/stations", this::stations);
        server.route("GET /api/radio/now", this::now);
    }

    // ----- Live list and viewers ---------------------------------------------------------

    boolean onAir(String channelId) { return live.containsKey(channelId); }

    private int viewers(String channelId) {
        Map<String, Long> m = pings.get(channelId);
        if (m == null) return 0;
        long now = server.now();
        m.values().removeIf(t -> now - t > VIEWER_MS);
        return m.size();
    }

    private StubServer.Reply channels(StubServer.Req r) {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, Live> e : live.entrySet())
            list.add(Json.obj("channelId", e.getKey(), "title", e.getValue().title, "viewers", viewers(e.getKey())));
        return StubServer.Reply.ok("channels", list);
    }

    private StubServer.Reply watch(StubServer.Req r) {
        String channel = r.p("channel"), viewer = r.p("viewer");
        if (viewer.isEmpty()) throw new StubServer.Fail(400, "No viewer id");
        if (!onAir(channel)) throw new StubServer.Fail(404, "That channel is not live");
        pings.computeIfAbsent(channel, k -> new HashMap<>()).put(viewer, server.now());
        return StubServer.Reply.ok();
    }

    // ----- The stream line ---------------------------------------------------------------

    /** One connection on the stream port: "PUBLISH /live/<key>[&title=...]", then OK and on air until it closes, or AUTH. */
    void stream(Socket c) {
        String id = null;
        try {
            c.setSoTimeout(10_000);
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = c.getOutputStream();
            String[] pub = publish(in.readLine());
            synchronized (server) {
                if (pub != null && server.accounts.validKey(pub[0], pub[1])) {
                    id = pub[0];
                    Live old = live.put(id, new Live(c, pub[2], server.now()));
                    if (old != null) close(old.socket);
                    server.accounts.used(id);
                }
            }
            if (id == null) {
                out.write("AUTH\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
                return;
            }
            out.write("OK\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            c.setSoTimeout(0);
            while (in.read() >= 0) { /* the stream's data, until the publisher closes */ }
        } catch (IOException e) {
            // the connection ended
        } finally {
            close(c);
            if (id != null) {
                synchronized (server) {
                    Live l = live.get(id);
                    if (l != null && l.socket == c) off(id);
                }
            }
        }
    }

    /** {channelId, key, title} from a PUBLISH line, or null. */
    private static String[] publish(String line) {
        String prefix = "PUBLISH /live/";
        if (line == null || !line.startsWith(prefix)) return null;
        String rest = line.substring(prefix.length()).trim();
        int q = rest.indexOf('?');
        String id = q < 0 ? rest : rest.substring(0, q);
        Map<String, String> params = new HashMap<>();
        if (q >= 0) {
            for (String kv : rest.substring(q + 1).split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) params.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        String token = params.get("token");
        String title = params.get("title");
        return new String[] {id, token == null ? id : id + "?token=" + token, title == null ? "" : title};
    }

    /** Takes a channel off air and closes its connection (release, a role change, or a test dropping it). */
    void drop(String channelId) {
        Live l = live.get(channelId);
        if (l == null) return;
        off(channelId);
        close(l.socket);
    }

    private void off(String channelId) {
        live.remove(channelId);
        pings.remove(channelId);
        server.accounts.used(channelId);
    }

    private static void close(Socket s) {
        try { s.close(); } catch (IOException ignored) { }
    }

    // ----- HLS ---------------------------------------------------------------------------

    /** A request on the HLS port: /live/<id>/index.m3u8 while on air, /radio/<id>/index.m3u8 for a station. */
    StubServer.Reply hls(StubServer.Req r) {
        String[] parts = r.path.split("/");
        if (parts.length == 4 && parts[3].equals("index.m3u8")) {
            if (parts[1].equals("live") && onAir(parts[2])) return playlist(live.get(parts[2]).since);
            if (parts[1].equals("radio") && station(parts[2]) != null) return playlist(0);
        }
        return StubServer.Reply.error(404, "Not found");
    }

    /** A live media playlist: the last three 2-second segments, no end. */
    private StubServer.Reply playlist(long since) {
        long seq = Math.max(0, (server.now() - since) / SEGMENT_MS);
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:")
                .append(seq).append('\n');
        for (long n = seq; n < seq + 3; n++) sb.append("#EXTINF:2.000,\nseg").append(n).append(".ts\n");
        return new StubServer.Reply(200, "application/vnd.apple.mpegurl", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ----- Radio -------------------------------------------------------------------------

    private static Station station(String id) {
        for (Station s : STATIONS) if (String.valueOf(s.id).equals(id)) return s;
        return null;
    }

    private StubServer.Reply stations(StubServer.Req r) {
        List<Object> list = new ArrayList<>();
        for (Station s : STATIONS)
            list.add(Json.obj("id", s.id, "name", s.name, "url", "http://" + r.host + ":8888/radio/" + s.id + "/index.m3u8"));
        return StubServer.Reply.ok("stations", list);
    }

    /** The track on now from the station's loop (tracks, then the talk slot) and the clock. */
    private StubServer.Reply now(StubServer.Req r) {
        Station s = station(r.p("station"));
        if (s == null) throw new StubServer.Fail(404, "No such station");
        long cycle = s.talkSeconds;
        for (String[] t : s.tracks) cycle += Long.parseLong(t[2]);
        long pos = Math.floorMod(server.now() / 1000 + s.id * 97, cycle);
        for (String[] t : s.tracks) {
            long len = Long.parseLong(t[2]);
            if (pos < len) return StubServer.Reply.ok("now", Json.obj("label", t[0] + " - " + t[1], "title", t[1]));
            pos -= len;
        }
        String show = "Talk with " + s.dj;
        return StubServer.Reply.ok("now", Json.obj("label", show, "title", show),
                "talk", Json.obj("secondsLeft", s.talkSeconds - pos), "djName", s.dj);
    }
}
