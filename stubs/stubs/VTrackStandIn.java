/*
 * Stand-in for the product's VTrack server (over-the-air signature, profile and firmware updates;
 * activation and threat reports, app signatory data, stack traces) and its threat-intelligence
 * server (heartbeat, device, misc, app and threat info, data-sync check, the cuckoo-filter
 * signature and the customer exception list). Part 1 of the server stand-in: it registers its
 * contexts on a StandInServer. VTrack base = vtrackUrl = server url(), under "mobile/"; threat
 * intelligence base = the same url(), under "threat-intel/".
 *
 * It keeps what is posted, answers from what it holds (what the operator side put in through the
 * hold* methods) and compares the hashes a device sends against what it stored for that device.
 * The filter and exception list are JWS signed with its own key (jwsPublicKey()).
 */
package stubs;

import com.github.mgunlogson.cuckoofilter4j.CuckooFilter;
import com.google.common.hash.Funnels;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPOutputStream;

import org.robolectric.util.ReflectionHelpers;

public class VTrackStandIn {

    /** send-threats-info: the device's threats are in step with what it sent. */
    static final int SYNCED = 7011;
    /** send-threats-info: a partial list that does not follow the stored state; the full list is needed. */
    static final int NOT_SYNCED = 7012;

    private final KeyPair jwsKeys;
    private final Map<String, List<JsonObject>> posted = new ConcurrentHashMap<>();
    private final Map<String, String> ota = new ConcurrentHashMap<>();
    private final Map<String, String> deviceHashes = new ConcurrentHashMap<>();
    private final Map<String, Map<String, JsonObject>> deviceThreats = new ConcurrentHashMap<>();
    private volatile String profileId;
    private volatile String profileModified;
    private volatile String cfsJws;
    private volatile String exceptionListJws;

    public VTrackStandIn(StandInServer server) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        jwsKeys = generator.generateKeyPair();

        server.context("/mobile/signature/latest", (ex, body) -> newer("signature", StandInServer.query(ex.getRequestURI().getRawQuery())));
        server.context("/mobile/firmware/latest", (ex, body) -> newer("firmware", StandInServer.query(ex.getRequestURI().getRawQuery())));
        server.context("/mobile/profile", (ex, body) -> {
            Map<String, String> q = StandInServer.query(ex.getRequestURI().getRawQuery());
            String held = ota.get("profile");
            boolean newer = held != null && (!String.valueOf(q.get("profileId")).equals(profileId)
                    || profileModified.compareTo(String.valueOf(q.get("profileModified"))) > 0);
            return StandInServer.Reply.text(200, newer ? held : "");
        });
        for (String report : new String[] {"activationandthreats", "application", "stacktrace"}) {
            server.context("/mobile/" + report, (ex, body) -> {
                keep(report, body);
                return StandInServer.Reply.text(200, null);
            });
        }
        for (String info : new String[] {"scan-heartbeat", "send-misc-information"}) {
            server.context("/threat-intel/" + info, (ex, body) -> {
                keep(info, body);
                return StandInServer.Reply.text(200, null);
            });
        }
        server.context("/threat-intel/send-device-info", (ex, body) -> {
            JsonObject json = keep("send-device-info", body);
            String device = json.getAsJsonObject("deviceInfo").get("device_id").getAsString();
            deviceHashes.put(device + "/dd", json.get("dd_hash").getAsString());
            return StandInServer.Reply.text(200, null);
        });
        server.context("/threat-intel/send-app-information", (ex, body) -> {
            JsonObject json = keep("send-app-information", body);
            deviceHashes.put(json.get("device_id").getAsString() + "/ad", json.get("ad_hash").getAsString());
            return StandInServer.Reply.text(200, null);
        });
        server.context("/threat-intel/send-threats-info", (ex, body) -> sendThreats(keep("send-threats-info", body)));
        server.context("/threat-intel/data-sync-check", (ex, body) -> {
            JsonObject json = keep("data-sync-check", body);
            String device = json.get("device_id").getAsString();
            JsonObject answer = new JsonObject();
            for (String set : new String[] {"ad", "dd", "td"}) {
                String held = deviceHashes.get(device + "/" + set);
                JsonElement sent = json.get(set + "_hash");
                answer.addProperty(set + "_hash", held != null && sent != null && held.equals(sent.getAsString()) ? 1 : 0);
            }
            return StandInServer.Reply.text(200, answer.toString());
        });
        server.context("/threat-intel/updatecheck-cfs-exceptionlist", (ex, body) -> {
            JsonObject json = keep("updatecheck-cfs-exceptionlist", body);
            boolean cfs = differs(cfsJws, json.get("cfs_hash"));
            boolean el = differs(exceptionListJws, json.get("el_hash"));
            int code = cfs && el ? 7003 : cfs ? 7001 : el ? 7002 : 7004;
            return StandInServer.Reply.text(200, "{\"code\":\"" + code + "\"}");
        });
        server.context("/threat-intel/download-cfs", (ex, body) -> {
            keep("download-cfs", body);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
                gzip.write(cfsJws == null ? new byte[0] : cfsJws.getBytes(StandardCharsets.UTF_8));
            }
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
            return new StandInServer.Reply(cfsJws == null ? 404 : 200, out.toByteArray());
        });
        server.context("/threat-intel/download-exception-list", (ex, body) -> {
            keep("download-exception-list", body);
            return StandInServer.Reply.text(exceptionListJws == null ? 404 : 200, exceptionListJws);
        });
    }

    /** The key that verifies the filter and exception-list JWS (the V-OS holds it). */
    public PublicKey jwsPublicKey() {
        return jwsKeys.getPublic();
    }

    /** What was posted to an endpoint (its last path segment), oldest first. */
    public List<JsonObject> posted(String endpoint) {
        return posted.getOrDefault(endpoint, new ArrayList<>());
    }

    /** Holds a signature or firmware file (Base64 + "@s" / "@f") as the newest one. */
    public void holdOta(String kind, String file) {
        ota.put(kind, file);
    }

    /** Holds a profile file (Base64 of IV + ciphertext) with its id and modified stamp. */
    public void holdProfile(String id, String modified, String file) {
        profileId = id;
        profileModified = modified;
        ota.put("profile", file);
    }

    /** Holds the package names the cuckoo filter flags, and the whitelist; signs the filter JWS. */
    public void holdThreatPackages(String version, List<String> packages, List<String> whitelist) {
        CuckooFilter<String> filter = new CuckooFilter.Builder<String>(Funnels.stringFunnel(StandardCharsets.UTF_16LE),
                Math.max(64, packages.size() * 2)).build();
        for (String name : packages) {
            filter.put(name);
        }
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("version", version);
        claims.put("whitelist", whitelist);
        claims.put("filter", describe(filter));
        cfsJws = sign(claims);
    }

    /** Holds the customer exception list; signs its JWS. */
    public void holdExceptionList(List<String> whitelist, List<String> blacklist) {
        Map<String, Object> claims = new HashMap<>();
        claims.put("whitelist", whitelist);
        claims.put("blacklist", blacklist);
        exceptionListJws = sign(claims);
    }

    private String sign(Map<String, Object> claims) {
        return Jwts.builder().setClaims(claims).signWith(jwsKeys.getPrivate(), SignatureAlgorithm.RS256).compact();
    }

    /** The filter's state in the claim form the client rebuilds it from. */
    private static Map<String, Object> describe(CuckooFilter<String> filter) {
        Object table = ReflectionHelpers.getField(filter, "table");
        Object bitSet = ReflectionHelpers.getField(table, "memBlock");
        long[] words = ReflectionHelpers.getField(bitSet, "bits");
        ByteBuffer bytes = ByteBuffer.allocate(words.length * 8);
        bytes.asLongBuffer().put(words);
        Object hasher = ReflectionHelpers.getField(ReflectionHelpers.getField(filter, "hasher"), "hasher");
        Object victim = ReflectionHelpers.getField(filter, "victim");

        Map<String, Object> map = new LinkedHashMap<>();
        map.put("bitsPerTag", ReflectionHelpers.<Integer>getField(table, "bitsPerTag"));
        map.put("numBuckets", ReflectionHelpers.<Long>getField(table, "numBuckets"));
        map.put("currentCount", ReflectionHelpers.<AtomicLong>getField(filter, "count").get());
        map.put("hasVictim", ReflectionHelpers.<Boolean>getField(filter, "hasVictim"));
        Map<String, Object> v = new LinkedHashMap<>();
        for (String field : new String[] {"i1", "i2", "tag"}) {
            v.put(field, victim == null ? 0L : ReflectionHelpers.<Long>getField(victim, field));
        }
        map.put("victim", v);
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("bits", Base64.getEncoder().encodeToString(bytes.array()));
        t.put("numBits", ReflectionHelpers.<Long>getField(bitSet, "numBits"));
        map.put("table", t);
        Map<String, Object> h = new LinkedHashMap<>();
        h.put("seedNSalt", ReflectionHelpers.<Long>getField(hasher, "seedNSalt"));
        h.put("addlSipSeed", ReflectionHelpers.<Long>getField(hasher, "addlSipSeed"));
        h.put("algorithm", String.valueOf(ReflectionHelpers.<Object>getField(hasher, "alg")));
        map.put("hasherWrapper", h);
        map.put("expectedConcurrency", ReflectionHelpers.<Integer>getField(filter, "expectedConcurrency"));
        return map;
    }

    /** The held signature/firmware when its version is above currentVer, else an empty body. */
    private StandInServer.Reply newer(String kind, Map<String, String> q) {
        String held = ota.get(kind);
        if (held == null) {
            return StandInServer.Reply.text(200, "");
        }
        byte[] header = Base64.getMimeDecoder().decode(held.substring(0, held.length() - 2));
        String[] current = String.valueOf(q.get("currentVer")).split("\\.");
        int cmp = 0;
        for (int i = 0; i < 4 && cmp == 0; i++) {
            int have = i < current.length && current[i].matches("\\d+") ? Integer.parseInt(current[i]) : -1;
            cmp = Integer.compare(header[i] & 0xff, have);
        }
        boolean sameOs = !"signature".equals(kind) || String.valueOf(header[4]).equals(q.get("os"));
        return StandInServer.Reply.text(200, cmp > 0 && sameOs ? held : "");
    }

    /**
     * Keeps the device's threats by name and info. A full list replaces them; a partial one is
     * taken only when its p_hash is the c_hash stored last (else the full list is asked for).
     */
    private StandInServer.Reply sendThreats(JsonObject json) {
        String device = json.get("device_id").getAsString();
        String stored = deviceHashes.get(device + "/td");
        boolean full = json.get("full_list").getAsInt() == 1;
        int code = NOT_SYNCED;
        if (full || (stored != null && stored.equals(json.get("p_hash").getAsString()))) {
            Map<String, JsonObject> threats = full ? new ConcurrentHashMap<>()
                    : deviceThreats.computeIfAbsent(device, d -> new ConcurrentHashMap<>());
            JsonArray list = json.getAsJsonObject("threat_info").getAsJsonArray("threats");
            for (JsonElement item : list) {
                JsonObject threat = item.getAsJsonObject();
                threats.put(threat.get("name").getAsString() + "/" + threat.get("info").getAsString(), threat);
            }
            deviceThreats.put(device, threats);
            deviceHashes.put(device + "/td", json.get("c_hash").getAsString());
            code = SYNCED;
        }
        return StandInServer.Reply.text(200, "{\"code\":" + code + "}");
    }

    private JsonObject keep(String endpoint, byte[] body) {
        JsonObject json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        posted.computeIfAbsent(endpoint, e -> new CopyOnWriteArrayList<>()).add(json);
        return json;
    }

    private static boolean differs(String jws, JsonElement sentHash) throws Exception {
        if (jws == null) {
            return false;
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(jws.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return sentHash == null || sentHash.isJsonNull() || !hex.toString().equalsIgnoreCase(sentHash.getAsString());
    }
}
