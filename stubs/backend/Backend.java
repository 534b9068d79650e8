// Stands in for the app's backend servers and the public NTP pool, on this machine: an HTTPS server
// on 127.0.0.1:443 for every backend host in stubs/hosts, and an SNTP responder on UDP 127.0.0.1:123.
//
// Run: java -cp <gson jar> stubs/backend/Backend.java <dataDir> <keystore.p12> <storepass> <stateDir>
// (stubs/backend/start.sh makes the key pair and starts it).
//
// POST ...?_op=<op> with a JSON body (routing is by _op only, as the app's HttpClient posts):
//   enrolment_info, enrolment_update, scid_info_rds, remoteds_targets2, dsmediarequest,
//   requested_files, campaignreport, push_token.
// GET <path> serves <dataDir>/files/<path> (campaign media, playlist zip, update APK).
//
// Data (<dataDir>, JSON; a leading // comment line is allowed), edited by testers:
//   locations.json       locations as enrolment_info answers them, plus ENROLMENTCODES per location
//   targets.json         per REMOTEDS slot ID: TARGETS, HUBS, CONFIGURATION for remoteds_targets2
//   campaigns.json       per location KEY: the dsmediarequest "data" array
//   requested_files.json per location ID: the requested_files "requestedFiles" array
//   files/               served as is: media/ (idle.mp4 is a placeholder, not a playable video) and
//                        updates/remoteds.apk, a manifest-only APK of the app's package, versionCode 2
//                        (aapt package -M AndroidManifest.xml -I framework-res.apk -F remoteds.apk)
// State (<stateDir>), kept from what the app posts:
//   location-<ID>.json   a location as changed by enrolment_update (wins over locations.json)
//   enrolments.jsonl, reports.jsonl, push_tokens.jsonl   one posted body per line
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static Path data, state;

    public static void main(String[] args) throws Exception {
        data = Path.of(args[0]);
        state = Path.of(args[3]);
        Files.createDirectories(state);

        char[] pass = args[2].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(args[1]))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        // Bound before HTTPS starts, so time is answered once port 443 accepts.
        DatagramSocket ntp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 123));
        Thread sntp = new Thread(() -> sntp(ntp));
        sntp.setDaemon(true);
        sntp.start();

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", Backend::handle);
        server.start();
        log("listening on 127.0.0.1:443 (https) and 127.0.0.1:123 (sntp), data " + data + ", state " + state);
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String op = null;
            String query = ex.getRequestURI().getRawQuery();
            for (String param : query == null ? new String[0] : query.split("&")) {
                if (param.startsWith("_op=")) op = param.substring(4);
            }
            if (method.equals("POST") && op != null) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                log("POST " + ex.getRequestURI() + " " + body);
                JsonObject answer = answer(op, JsonParser.parseString(body).getAsJsonObject());
                log("  -> " + answer);
                send(ex, answer == null ? 404 : 200, "application/json; charset=utf-8",
                        answer == null ? new byte[0] : GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET")) {
                Path root = data.resolve("files").toAbsolutePath().normalize();
                Path file = root.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
                boolean found = file.startsWith(root) && Files.isRegularFile(file);
                log("GET " + ex.getRequestURI() + (found ? "" : " -> 404"));
                send(ex, found ? 200 : 404, contentType(file.toString()), found ? Files.readAllBytes(file) : new byte[0]);
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            log("error: " + e);
            send(ex, 500, "text/plain", new byte[0]);
        } finally {
            ex.close();
        }
    }

    static JsonObject answer(String op, JsonObject req) throws Exception {
        switch (op) {
            case "enrolment_info": return enrolmentInfo(req);
            case "enrolment_update": return enrolmentUpdate(req);
            case "scid_info_rds": return scidInfo(req);
            case "remoteds_targets2": return targets(req);
            case "dsmediarequest": return campaigns(req);
            case "requested_files": return requestedFiles(req);
            case "campaignreport": append("reports.jsonl", req); return result("SUCCESS", true);
            case "push_token": append("push_tokens.jsonl", req); return result("SUCCESS", true);
            default: return null;
        }
    }

    /** {"ENROLMENTCODE":code,"CAMPAIGNS":8}: the code's location, with every field as enrolment_info sends it. */
    static JsonObject enrolmentInfo(JsonObject req) throws IOException {
        JsonObject location = locationByCode(req.get("ENROLMENTCODE").getAsString());
        if (location == null) return result("SUCCESS", false);
        JsonObject shown = location.deepCopy();
        shown.remove("ENROLMENTCODES");
        JsonArray list = new JsonArray();
        list.add(shown);
        JsonObject answer = result("SUCCESS", true);
        answer.add("LOCATION", list);
        return answer;
    }

    /**
     * {"ENROLMENTCODE":code,"LOCATION":[edited layout]}: a layout loaded at an older VER than the stored one
     * is refused (SUCCESS false, which the app shows as changed planogram data); otherwise it is stored with
     * VER := VERCURR, so a later enrolment_info or scid_info_rds sees this device in its slot.
     */
    static synchronized JsonObject enrolmentUpdate(JsonObject req) throws IOException {
        append("enrolments.jsonl", req);
        JsonObject location = locationByCode(req.get("ENROLMENTCODE").getAsString());
        JsonObject posted = req.getAsJsonArray("LOCATION").get(0).getAsJsonObject();
        if (location == null || !location.get("ID").getAsString().equals(posted.get("ID").getAsString())
                || posted.get("VER").getAsInt() < location.get("VER").getAsInt()) {
            return result("SUCCESS", false);
        }
        for (String key : List.of("FIXTURE", "REMOTEDS", "CONTROLLER", "SENSORPAD")) {
            if (posted.has(key)) location.add(key, merge(location.getAsJsonArray(key), posted.getAsJsonArray(key)));
        }
        location.addProperty("VER", posted.get("VERCURR").getAsString());
        Files.writeString(state.resolve("location-" + location.get("ID").getAsString() + ".json"), GSON.toJson(location));
        return result("SUCCESS", true);
    }

    /**
     * The posted entries in posted order, each laid over the stored entry of the same ID, so fields the app
     * does not post (CODE, NAME) stay; values are kept as the strings enrolment_info answers with.
     */
    static JsonArray merge(JsonArray stored, JsonArray posted) {
        JsonArray merged = new JsonArray();
        for (JsonElement p : posted) {
            JsonObject entry = new JsonObject();
            String id = p.getAsJsonObject().get("ID").getAsString();
            for (JsonElement s : stored == null ? new JsonArray() : stored) {
                if (s.getAsJsonObject().get("ID").getAsString().equals(id)) entry = s.getAsJsonObject().deepCopy();
            }
            for (Map.Entry<String, JsonElement> field : p.getAsJsonObject().entrySet()) {
                JsonElement value = field.getValue();
                JsonElement old = entry.get(field.getKey());
                if (value.isJsonArray()) {
                    entry.add(field.getKey(), merge(old != null && old.isJsonArray() ? old.getAsJsonArray() : null, value.getAsJsonArray()));
                } else if (value.isJsonPrimitive()) {
                    entry.addProperty(field.getKey(), value.getAsString());
                } else {
                    entry.add(field.getKey(), value);
                }
            }
            merged.add(entry);
        }
        return merged;
    }

    /** {"SCID":scid}: assigned when a location's REMOTEDS slot holds this SCID. */
    static JsonObject scidInfo(JsonObject req) throws IOException {
        String scid = req.get("SCID").getAsString();
        JsonObject answer = result("SUCCESS", true);
        for (JsonObject location : locations()) {
            for (JsonElement s : location.getAsJsonArray("REMOTEDS")) {
                JsonObject slot = s.getAsJsonObject();
                if (!scid.matches("0*") && scid.equalsIgnoreCase(text(slot, "MAC"))) {
                    answer.addProperty("ASSIGNED", true);
                    answer.addProperty("LOCATIONNAME", location.get("NAME").getAsString());
                    answer.addProperty("LOCATIONKEY", location.get("KEY").getAsString());
                    answer.addProperty("LOCATIONID", location.get("ID").getAsInt());
                    answer.addProperty("POSITIONID", slot.get("ID").getAsInt());
                    answer.addProperty("VER", location.get("VER").getAsInt());
                    return answer;
                }
            }
        }
        answer.addProperty("ASSIGNED", false);
        return answer;
    }

    /**
     * {"REMOTEDSID":slot,"HASH":hex SHA-256 of KEY+ID+slot}: the slot's current SCID (MAC), the location's
     * VER and CODE, and the slot's entry of targets.json (TARGETS, HUBS, CONFIGURATION).
     */
    static JsonObject targets(JsonObject req) throws Exception {
        String slotId = req.get("REMOTEDSID").getAsString();
        for (JsonObject location : locations()) {
            for (JsonElement s : location.getAsJsonArray("REMOTEDS")) {
                JsonObject slot = s.getAsJsonObject();
                if (!slot.get("ID").getAsString().equals(slotId)) continue;
                String salt = location.get("KEY").getAsString() + location.get("ID").getAsString() + slotId;
                String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(salt.getBytes(StandardCharsets.UTF_8)));
                if (!hash.equalsIgnoreCase(req.get("HASH").getAsString())) return result("SUCCESS", false);
                JsonObject answer = result("SUCCESS", true);
                answer.addProperty("MAC", text(slot, "MAC"));
                answer.addProperty("VER", location.get("VER").getAsInt());
                answer.addProperty("CODE", location.get("CODE").getAsString());
                JsonElement entry = read("targets.json").getAsJsonObject().get(slotId);
                if (entry != null) entry.getAsJsonObject().entrySet().forEach(e -> answer.add(e.getKey(), e.getValue()));
                return answer;
            }
        }
        return result("SUCCESS", false);
    }

    /** Device info with "locationkey": {"status":true,"data":[{"Player":{…},"Targets":[…]},…]} from campaigns.json. */
    static JsonObject campaigns(JsonObject req) throws IOException {
        JsonElement list = read("campaigns.json").getAsJsonObject().get(text(req, "locationkey"));
        if (list == null) return result("status", false);
        JsonObject answer = result("status", true);
        answer.add("data", list);
        return answer;
    }

    /** {"locationId":id,"scid":scid}: {"status":"ok","requestedFiles":[{"fileID":n,"fileName":s},…]}. */
    static JsonObject requestedFiles(JsonObject req) throws IOException {
        JsonElement files = read("requested_files.json").getAsJsonObject().get(req.get("locationId").getAsString());
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "ok");
        answer.add("requestedFiles", files == null ? new JsonArray() : files);
        return answer;
    }

    /** locations.json, each location replaced by its stored copy once an enrolment_update changed it. */
    static List<JsonObject> locations() throws IOException {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : read("locations.json").getAsJsonArray()) {
            Path saved = state.resolve("location-" + e.getAsJsonObject().get("ID").getAsString() + ".json");
            list.add(Files.exists(saved) ? parse(saved).getAsJsonObject() : e.getAsJsonObject());
        }
        return list;
    }

    static JsonObject locationByCode(String code) throws IOException {
        for (JsonObject location : locations()) {
            for (JsonElement c : location.getAsJsonArray("ENROLMENTCODES")) {
                if (c.getAsString().equalsIgnoreCase(code)) return location;
            }
        }
        return null;
    }

    /** A data file, read afresh on every request so a tester's edit applies at once. */
    static JsonElement read(String name) throws IOException {
        return parse(data.resolve(name));
    }

    static JsonElement parse(Path file) throws IOException {
        try (Reader in = Files.newBufferedReader(file)) {
            return JsonParser.parseReader(in);
        }
    }

    static synchronized void append(String name, JsonObject body) throws IOException {
        Files.writeString(state.resolve(name), GSON.toJson(body) + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    static JsonObject result(String key, boolean value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1);
        switch (ext) {
            case "mp4": return "video/mp4";
            case "png": return "image/png";
            case "html": return "text/html; charset=utf-8";
            case "zip": return "application/zip";
            case "apk": return "application/vnd.android.package-archive";
            default: return "application/octet-stream";
        }
    }

    /** Answers each NTP client request with a server reply (mode 4, stratum 2) carrying this machine's clock. */
    static void sntp(DatagramSocket socket) {
        byte[] in = new byte[512];
        while (true) {
            try {
                DatagramPacket request = new DatagramPacket(in, in.length);
                socket.receive(request);
                if (request.getLength() < 48) continue;
                long now = System.currentTimeMillis();
                byte[] out = new byte[48];
                out[0] = (byte) ((in[0] & 0x38) | 4);      // leap 0, the client's version, mode 4
                out[1] = 2;                                 // stratum
                out[2] = in[2];                             // poll
                out[3] = (byte) -20;                        // precision, about 1 µs
                System.arraycopy("LOCL".getBytes(StandardCharsets.US_ASCII), 0, out, 12, 4);
                ntpTime(out, 16, now);                      // reference
                System.arraycopy(in, 40, out, 24, 8);       // originate = the client's transmit
                ntpTime(out, 32, now);                      // receive
                ntpTime(out, 40, System.currentTimeMillis()); // transmit
                socket.send(new DatagramPacket(out, out.length, request.getSocketAddress()));
            } catch (IOException e) {
                log("sntp error: " + e);
            }
        }
    }

    static void ntpTime(byte[] b, int offset, long millis) {
        long seconds = millis / 1000 + 2208988800L;          // NTP counts from 1900
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            b[offset + 3 - i] = (byte) (seconds >> (8 * i));
            b[offset + 7 - i] = (byte) (fraction >> (8 * i));
        }
    }

    static void log(String line) {
        System.out.println(java.time.LocalTime.now() + " " + line);
    }
}
