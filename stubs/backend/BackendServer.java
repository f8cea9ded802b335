// A stand-in for the library's backend (mediate, exchange and events endpoints),
// for the example and tests. It listens on 127.0.0.1 only, on a port of its own choosing.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class BackendServer {
    public final List<JSONObject> mediateRequests = new CopyOnWriteArrayList<JSONObject>();
    public final List<JSONObject> reportedImpressions = new CopyOnWriteArrayList<JSONObject>();
    public final List<JSONObject> exchangeRequests = new CopyOnWriteArrayList<JSONObject>();
    public final List<JSONObject> events = new CopyOnWriteArrayList<JSONObject>();

    /** While > 0, each mediate request is answered 503 and this is decremented. */
    public volatile int mediateFailures = 0;
    /** The exchange's own bid; <= 0 means it does not bid. */
    public volatile double ownBid = 0;
    public volatile String markup = "<html><body>Ad</body></html>";

    private JSONObject config;
    private HttpServer server;
    private ExecutorService executor;

    public BackendServer(JSONObject config) {
        this.config = config;
    }

    public synchronized void setConfig(JSONObject config) {
        this.config = config;
    }

    private synchronized JSONObject getConfig() {
        return config;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "backend-stand-in");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/mediate", new Handler() {
            @Override
            void handle(HttpExchange ex, JSONObject body) throws IOException {
                mediate(ex, body);
            }
        });
        server.createContext("/exchange", new Handler() {
            @Override
            void handle(HttpExchange ex, JSONObject body) throws IOException {
                exchange(ex, body);
            }
        });
        server.createContext("/events", new Handler() {
            @Override
            void handle(HttpExchange ex, JSONObject body) throws IOException {
                events.add(body);
                send(ex, 200, "{}", "application/json");
            }
        });
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The recorded events whose base_params.event_id equals eventId. */
    public List<JSONObject> eventsWithId(int eventId) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject e : events) {
            JSONObject base = e.optJSONObject("base_params");
            if (base != null && base.has("event_id") && base.optInt("event_id", Integer.MIN_VALUE) == eventId) {
                out.add(e);
            }
        }
        return out;
    }

    private void mediate(HttpExchange ex, JSONObject body) throws IOException {
        mediateRequests.add(body);
        synchronized (this) {
            if (mediateFailures > 0) {
                mediateFailures--;
                send(ex, 503, null, null);
                return;
            }
        }
        JSONArray impressions = body.optJSONArray("impressions");
        if (impressions != null) {
            for (int i = 0; i < impressions.length(); i++) {
                JSONObject imp = impressions.optJSONObject(i);
                if (imp != null) {
                    reportedImpressions.add(imp);
                }
            }
        }
        send(ex, 200, getConfig().toString(), "application/json");
    }

    private void exchange(HttpExchange ex, JSONObject body) throws IOException {
        exchangeRequests.add(body);
        JSONObject auctionData = body.optJSONObject("mediation_auction_data");
        JSONArray mediationBids = auctionData == null ? null : auctionData.optJSONArray("mediation_bids");
        JSONArray pmnBids = auctionData == null ? null : auctionData.optJSONArray("pmn_bids");
        // First-price auction; strict ">" keeps the earlier candidate on ties (mediation, pmn, own).
        JSONObject winner = null;
        String kind = null;
        double best = 0;
        for (int i = 0; mediationBids != null && i < mediationBids.length(); i++) {
            JSONObject bid = mediationBids.optJSONObject(i);
            if (bid != null && bid.optDouble("price", 0) > best) {
                winner = bid;
                kind = "mediation";
                best = bid.optDouble("price", 0);
            }
        }
        for (int i = 0; pmnBids != null && i < pmnBids.length(); i++) {
            JSONObject bid = pmnBids.optJSONObject(i);
            if (bid != null && bid.optDouble("price", 0) > best) {
                winner = bid;
                kind = "pmn";
                best = bid.optDouble("price", 0);
            }
        }
        double own = ownBid;
        if (own > best) {
            winner = null;
            kind = "own";
            best = own;
        }
        if (kind == null) {
            send(ex, 204, null, null);
            return;
        }
        try {
            JSONObject reply = new JSONObject();
            reply.put("auction", new JSONObject().put("pricing_value", best));
            ex.getResponseHeaders().set("X-IA-Session", UUID.randomUUID().toString());
            if (kind.equals("mediation")) {
                ex.getResponseHeaders().set("X-IA-Ad-Type", "14");
                reply.put("tracking", new JSONObject()
                        .put("impression", url("/track/impression"))
                        .put("click", url("/track/click"))
                        .put("completion", url("/track/completion")));
            } else if (kind.equals("own")) {
                ex.getResponseHeaders().set("X-IA-Ad-Type", "6");
                ex.getResponseHeaders().set("X-IA-Adomain", "example.com");
                ex.getResponseHeaders().set("X-IA-Creative-ID", UUID.randomUUID().toString());
                ex.getResponseHeaders().set("X-IA-Campaign-ID", UUID.randomUUID().toString());
                ex.getResponseHeaders().set("X-IA-AdNetwork", "exchange");
                reply.put("ad", new JSONObject().put("markup", markup));
                reply.put("tracking", new JSONObject().put("completion", url("/track/completion")));
            } else {
                ex.getResponseHeaders().set("X-IA-Ad-Type", "11");
                reply.put("ad", new JSONObject().put("markup", markup));
                reply.put("pmn", new JSONObject()
                        .put("pmn_id", winner.opt("pmn_id"))
                        .put("placement_id", winner.opt("placement_id"))
                        .put("token", winner.opt("token")));
            }
            send(ex, 200, reply.toString(), "application/json");
        } catch (JSONException e) {
            send(ex, 500, null, null);
        }
    }

    /** Reads the body as JSON (400 if it isn't), passes it on, and always closes the exchange. */
    private abstract static class Handler implements HttpHandler {
        abstract void handle(HttpExchange ex, JSONObject body) throws IOException;

        @Override
        public void handle(HttpExchange ex) throws IOException {
            try {
                JSONObject body;
                try {
                    body = new JSONObject(readBody(ex));
                } catch (JSONException e) {
                    send(ex, 400, null, null);
                    return;
                }
                handle(ex, body);
            } finally {
                ex.close();
            }
        }
    }

    private static String readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int code, String body, String contentType) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
