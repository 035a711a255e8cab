package org.example.crosspromo.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the ad platform's servers, which can't be reached here: the config host, the live
 * and test ad hosts, the event log, the impression and the image hosts. One local server, started
 * in-process; the JVM's proxy settings point the SDK's fixed URLs at it, and for https it answers
 * CONNECT and serves TLS with a certificate it makes, which the running JVM trusts.
 *
 * <p>It serves the config kept in configs/ for an app key, answers an ad request with the first
 * campaign of campaigns.json that the request's black list lets through, records what it is sent
 * and serves the images of images/.
 */
public class AdPlatformStandIn {

    /** The app key whose config configs/ keeps. */
    public static final String APP_KEY = "demo-app-key";

    private static final String DATA = "/org/example/crosspromo/stubs/";

    /** Ad hosts asked, one for each ad request, in order. */
    public final List<String> adHosts = new CopyOnWriteArrayList<>();
    /** Ad request bodies, in order. */
    public final List<JSONObject> adRequests = new CopyOnWriteArrayList<>();
    /** Form fields of each event posted to the event log. */
    public final List<Map<String, String>> events = new CopyOnWriteArrayList<>();
    /** Impression URLs hit. */
    public final List<String> impressions = new CopyOnWriteArrayList<>();

    private final Map<String, String> configs = new ConcurrentHashMap<>();
    private final ServerSocket serverSocket;
    private final SSLSocketFactory tls;

    private AdPlatformStandIn() throws IOException {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("ads.example")
                .addSubjectAlternativeName("ads-test.example")
                .build();
        tls = new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(
                new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());

        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(serverSocket.getLocalPort()));
        }
        Thread acceptor = new Thread(this::accept, "ad-platform-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static AdPlatformStandIn start() throws IOException {
        return new AdPlatformStandIn();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    /** Serves body as the config of appKey from now on. */
    public void serveConfig(String appKey, String body) {
        configs.put(appKey, body);
    }

    /** @return the config served for appKey, or null when there is none */
    public String config(String appKey) throws IOException {
        if (configs.containsKey(appKey)) return configs.get(appKey);
        byte[] kept = read("configs/" + appKey + ".json");
        return kept == null ? null : new String(kept, StandardCharsets.UTF_8);
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread handler = new Thread(() -> handle(socket));
                handler.setDaemon(true);
                handler.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void handle(Socket socket) {
        Socket current = socket;
        try {
            InputStream in = current.getInputStream();
            String firstLine = readLine(in);
            if (firstLine.isEmpty()) return; // a connection opened and left without a request
            String[] requestLine = firstLine.split(" ");
            Map<String, String> headers = readHeaders(in);
            String url = requestLine[1];
            if (requestLine[0].equals("CONNECT")) {
                String host = url.substring(0, url.indexOf(':'));
                current.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                SSLSocket tlsSocket = (SSLSocket) tls.createSocket(current, host, 443, true);
                tlsSocket.setUseClientMode(false);
                current = tlsSocket;
                in = current.getInputStream();
                requestLine = readLine(in).split(" ");
                headers = readHeaders(in);
                url = "https://" + host + requestLine[1];
            }
            byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
            new DataInputStream(in).readFully(body);

            Answer answer = answer(requestLine[0], URI.create(url), new String(body, StandardCharsets.UTF_8));
            OutputStream out = current.getOutputStream();
            out.write(("HTTP/1.1 " + answer.status + "\r\nContent-Length: " + answer.body.length + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.write(answer.body);
            out.flush();
        } catch (IOException | RuntimeException e) {
            System.err.println("ad platform stand-in: " + e);
        } finally {
            try {
                current.close();
            } catch (IOException ignored) {
            }
        }
    }

    private record Answer(String status, byte[] body) {}

    private Answer answer(String method, URI uri, String body) throws IOException {
        String host = uri.getHost();
        String path = uri.getPath();
        try {
            if (host.equals("liveops-config.example") && path.matches("/app_configs/[^/]+/config\\.json")) {
                String config = config(path.split("/")[2]);
                if (config != null) return ok(config.getBytes(StandardCharsets.UTF_8));
            } else if ((host.equals("ads.example") || host.equals("ads-test.example")) && method.equals("POST")) {
                adHosts.add(host);
                JSONObject request = new JSONObject(body);
                adRequests.add(request);
                return ok(ad(request).getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("eventlog.example") && method.equals("POST")) {
                events.add(form(body));
                return ok(new byte[0]);
            } else if (host.equals("imp.example")) {
                impressions.add(uri.toString());
                return ok(new byte[0]);
            } else if (host.equals("img.example")) {
                byte[] image = read("images" + path);
                if (image != null) return ok(image);
            }
        } catch (JSONException e) {
            return new Answer("400 Bad Request", e.getMessage().getBytes(StandardCharsets.UTF_8));
        }
        return new Answer("404 Not Found", new byte[0]);
    }

    private static Answer ok(byte[] body) {
        return new Answer("200 OK", body);
    }

    /**
     * The first campaign that the request's black list lets through, with how many others are still
     * eligible and the request's currency; "" when none is.
     */
    private String ad(JSONObject request) throws IOException, JSONException {
        JSONObject filter = request.getJSONObject("campaign_key_filter");
        JSONArray blackList = filter.getJSONArray("campaign_key_list");
        Set<String> excluded = new HashSet<>();
        for (int i = 0; i < blackList.length(); i++) excluded.add(blackList.getString(i));

        JSONArray campaigns = new JSONArray(new String(read("campaigns.json"), StandardCharsets.UTF_8));
        JSONObject chosen = null;
        int others = 0;
        for (int i = 0; i < campaigns.length(); i++) {
            JSONObject campaign = campaigns.getJSONObject(i);
            if (excluded.contains(campaign.getString("campaign_key"))) continue;
            if (chosen == null) chosen = campaign;
            else others++;
        }
        if (chosen == null) return "";

        chosen.put("response_id", UUID.randomUUID().toString());
        chosen.put("space_key", filter.getString("space_key"));
        chosen.put("candidate_ad_count", others);
        chosen.put("currency", request.getString("currency"));
        return chosen.toString();
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals < 0) continue;
            fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static byte[] read(String name) throws IOException {
        try (InputStream in = AdPlatformStandIn.class.getResourceAsStream(DATA + name)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') line.write(b);
        }
        return line.toString(StandardCharsets.US_ASCII);
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        return headers;
    }
}
