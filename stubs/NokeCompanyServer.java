/*
 * Stand-in for the Noke company server, which commands locks (not rebuilt; a plain stand-in): an
 * HTTP server on http://127.0.0.1:8090/ that answers every POST nokeClient makes at
 * nokeClientDefines.MAIN_URL (runs and tests set MAIN_URL to it), in the shape nokeClient reads.
 *
 * - noke/user/auth/ {companyDomain, userName, password} gives {"result":"success","token":...};
 *   every other call needs "Authorization: Bearer <token>", else HTTP 401.
 * - Users, locks and groups are kept from what the calls tell it: a new user, lock or group is then
 *   listed (getusers, getlocks, getgroups) and shown (getuser, getpadlock, getgroup); a lock added
 *   to a group is listed in the group's "locks". Answers are {"result":"success", <name>: ...} or
 *   {"result":"failure","message":...}.
 * - unlock {session} gives {"cmds":[frame]} and noke/locks/sync {session} gives {"Commands":[...]}:
 *   the lock is the registered one whose MAC the session shows when decrypted with its base key;
 *   the frames are built with the project's own nokeServerSDK (createUnlock; for a sync the
 *   quick-click code set through noke/locks/setqc, if any, then createShutdown, which ends the
 *   link) from that session and the lock's keys. A lock gets its keys when added (newpadlock) from the maker's records (NokeLocks of
 *   warehouse-seed.json), else the factory keys. noke/locks/upload deciphers the lock data it is
 *   given into the activity list.
 *
 * Seed: company "Amalgam Logistics" (domain "amalgam"), user 1 "admin" / "admin123"; no locks or
 * groups. It runs in the test JVM under Robolectric: the SDK keeps its keys in the application's
 * SharedPreferences, under its own file name.
 */
package stubs;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.wa.amalgam.nokeSDK.aes;
import com.wa.amalgam.nokeSDK.nokeServerDefines;
import com.wa.amalgam.nokeSDK.nokeServerSDK;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class NokeCompanyServer {

    public static final int PORT = 8090;
    /** System-properties key of the HttpServer now serving, shared by every class loader. */
    private static final String HOLDER = "stubs.NokeCompanyServer.server";
    private static NokeCompanyServer running;

    private final HttpServer server;
    private final Map<String, String[]> makerKeys = new HashMap<>();
    /**
     * The company, users, locks, groups and activity live only in these in-memory JSON arrays and
     * maps of this object. Nothing is written to disk, so every registered user, lock and group is
     * gone once the server stops or reset() runs. A hosted company server keeps such records
     * across restarts.
     */
    private JSONObject company;
    private JSONArray users, locks, groups, activity;
    private final Map<Integer, String> passwords = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    /** Keys of each registered lock (base, master salt), by lockId; not shown in any answer. */
    private final Map<Integer, String[]> lockKeys = new HashMap<>();
    /** Quick-click codes set through setqc, to be written by the lock's next sync. */
    private final Map<Integer, JSONObject> pendingQuickClick = new HashMap<>();
    private String lastSession = "";

    /** Starts the server on 127.0.0.1:port, or returns the one this class loader already runs. */
    public static synchronized NokeCompanyServer start(int port) {
        Object serving = System.getProperties().get(HOLDER);
        if (running != null && serving == running.server) return running;
        if (serving instanceof HttpServer) ((HttpServer) serving).stop(0);
        running = new NokeCompanyServer(port);
        return running;
    }

    /** The URL to put in nokeClientDefines.MAIN_URL. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Back to the seed: one company and its admin; no tokens, locks, groups or activity. */
    public synchronized void reset() {
        try {
            company = new JSONObject().put("companyId", 1).put("name", "Amalgam Logistics").put("domain", "amalgam");
            users = new JSONArray().put(new JSONObject().put("userId", 1).put("userName", "admin")
                    .put("firstName", "Ada").put("lastName", "Admin").put("email", "admin@amalgam.example")
                    .put("description", "Company admin").put("timeZone", "UTC"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        passwords.clear();
        passwords.put(1, "admin123");
        tokens.clear();
        locks = new JSONArray();
        lockKeys.clear();
        pendingQuickClick.clear();
        groups = new JSONArray();
        activity = new JSONArray();
        lastSession = "";
    }

    private NokeCompanyServer(int port) {
        readMakerKeys();
        reset();
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot listen on 127.0.0.1:" + port, e);
        }
        server.createContext("/", this::serve);
        server.start();
        System.getProperties().put(HOLDER, server);
    }

    private void readMakerKeys() {
        try (InputStream in = NokeCompanyServer.class.getResourceAsStream("/warehouse-seed.json")) {
            if (in == null) return;
            JSONArray seeded = new JSONObject(read(in)).optJSONArray("NokeLocks");
            for (int i = 0; seeded != null && i < seeded.length(); i++) {
                JSONObject lock = seeded.getJSONObject(i);
                makerKeys.put(lock.getString("MAC").toUpperCase(), new String[]{lock.getString("BaseKey"), lock.getString("MasterSaltKey")});
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("warehouse-seed.json: " + e.getMessage(), e);
        }
    }

    // ------------------------------------------------------------------------------------------

    private void serve(HttpExchange ex) throws IOException {
        int code = 200;
        String text;
        try {
            String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            String body = read(ex.getRequestBody());
            JSONObject in = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                Integer user = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
                if (path.equals("noke/user/auth")) {
                    JSONObject answer = login(in);
                    text = answer.toString();
                    if (!answer.has("token")) code = 401;
                } else if (user == null) {
                    code = 401;
                    text = failure("Not signed in").toString();
                } else {
                    JSONObject answer = answer(path, in, user);
                    code = answer == null ? 404 : 200;
                    text = (answer == null ? failure("No such call: " + path) : answer).toString();
                }
            }
        } catch (JSONException e) {
            code = 400;
            text = "{\"result\":\"failure\",\"message\":\"Bad request\"}";
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String path, JSONObject in, int user) throws JSONException {
        switch (path) {
            case "noke/user/newuser": return newUser(in);
            case "noke/user/getuser": return found("user", byId(users, "userId", in.optInt("userId")));
            case "noke/user/getusers": return success().put("users", users);
            case "noke/company/getcompany": return success().put("company", company);
            case "noke/locks/newpadlock": return newPadlock(in);
            case "noke/locks/getlocks": return success().put("locks", locks);
            case "noke/locks/getpadlock": return found("lock", byId(locks, "lockId", in.optInt("padlockId")));
            case "noke/locks/removelock": return removeLock(in.optInt("lockId"));
            case "noke/locks/setqc": return setQuickClick(in);
            case "unlock": return unlock(in.optString("session"), user);
            case "noke/locks/sync": return sync(in.optString("session"), user);
            case "noke/locks/upload": return upload(in, user);
            case "noke/locks/decipher": return decipher(in.optString("data"));
            case "noke/group/newgroup": return newGroup(in, user);
            case "noke/group/getgroup": return found("group", byId(groups, "groupId", in.optInt("groupId")));
            case "noke/group/addlock": return addLockToGroup(in.optInt("groupId"), in.optInt("lockId"));
            case "noke/groups/getgroups": return success().put("groups", groups);
            case "noke/activity/getactivity": return success().put("activity", activity);
            case "noke/activity/getgroup": return groupActivity(in.optInt("groupId"), "lockId", "locks");
            case "noke/activity/getgroupuser": return groupActivity(in.optInt("groupId"), "userId", "users");
            case "noke/activity/getgrouppadlock": return groupPadlockActivity(in.optInt("groupId"), in.optInt("lockId"));
            default: return null;
        }
    }

    // --- users ---------------------------------------------------------------------------------

    private JSONObject login(JSONObject in) throws JSONException {
        if (in.optString("companyDomain").equals(company.getString("domain"))) {
            for (int i = 0; i < users.length(); i++) {
                JSONObject u = users.getJSONObject(i);
                if (u.getString("userName").equalsIgnoreCase(in.optString("userName"))
                        && in.optString("password").equals(passwords.get(u.getInt("userId")))) {
                    String token = UUID.randomUUID().toString();
                    tokens.put(token, u.getInt("userId"));
                    return success().put("token", token).put("userId", u.getInt("userId"));
                }
            }
        }
        return failure("Wrong company, user name or password");
    }

    private JSONObject newUser(JSONObject in) throws JSONException {
        String name = in.optString("userName").trim();
        if (name.isEmpty() || in.optString("password").isEmpty()) return failure("User name and password are required");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("userName").equalsIgnoreCase(name)) return failure("User name is taken");
        }
        int id = nextId(users, "userId");
        JSONObject u = new JSONObject().put("userId", id).put("userName", name);
        for (String key : new String[]{"firstName", "lastName", "email", "description", "timeZone", "profilePic"}) {
            u.put(key, in.optString(key));
        }
        users.put(u);
        passwords.put(id, in.getString("password"));
        return success().put("userId", id);
    }

    // --- locks ---------------------------------------------------------------------------------

    private JSONObject newPadlock(JSONObject in) throws JSONException {
        String mac = in.optString("macAddress").toUpperCase();
        if (!mac.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}")) return failure("MAC address must be like AA:BB:CC:DD:EE:FF");
        if (lockByMac(mac) != null) return failure("Lock is already registered");
        String[] keys = makerKeys.containsKey(mac) ? makerKeys.get(mac)
                : new String[]{nokeServerDefines.OrigdefaultBaseString, nokeServerDefines.OrigdefaultMasterSaltString};
        int id = nextId(locks, "lockId");
        JSONObject lock = new JSONObject().put("lockId", id).put("macAddress", mac)
                .put("name", in.optString("name")).put("serial", in.optString("serial"));
        for (String key : new String[]{"radioTx", "timeout", "lockoutCount", "longPressTime"}) {
            lock.put(key, in.optInt(key));
        }
        locks.put(lock);
        lockKeys.put(id, keys);
        return success().put("lockId", id);
    }

    private JSONObject removeLock(int lockId) throws JSONException {
        if (!remove(locks, "lockId", lockId)) return failure("No such lock");
        for (int i = 0; i < groups.length(); i++) {
            removeValue(groups.getJSONObject(i).getJSONArray("locks"), lockId);
        }
        lockKeys.remove(lockId);
        pendingQuickClick.remove(lockId);
        return success();
    }

    private JSONObject setQuickClick(JSONObject in) throws JSONException {
        JSONObject lock = lockByMac(in.optString("macAddress").toUpperCase());
        if (lock == null) return failure("No such lock");
        if (!in.optString("codeString").matches("[01]{1,24}")) return failure("Code must be 1 to 24 clicks of 0 and 1");
        pendingQuickClick.put(lock.getInt("lockId"), new JSONObject().put("qcPos", in.optInt("qcPos"))
                .put("qcCnt", in.optInt("qcCnt")).put("codeString", in.getString("codeString")));
        return success().put("lockId", lock.getInt("lockId"));
    }

    private JSONObject unlock(String session, int user) throws JSONException {
        JSONObject lock = lockBySession(session);
        if (lock == null) return failure("No registered lock has this session");
        nokeServerSDK sdk = sdkFor(lock);
        JSONArray cmds = new JSONArray().put(sdk.createUnlock(lock.getString("macAddress"), session, 0));
        log(lock.getInt("lockId"), user, "unlock", "");
        return success().put("cmds", cmds);
    }

    private JSONObject sync(String session, int user) throws JSONException {
        JSONObject lock = lockBySession(session);
        if (lock == null) return failure("No registered lock has this session");
        String mac = lock.getString("macAddress");
        nokeServerSDK sdk = sdkFor(lock);
        JSONArray commands = new JSONArray();
        JSONObject qc = pendingQuickClick.remove(lock.getInt("lockId"));
        if (qc != null) {
            commands.put(sdk.createSetQC(mac, session, qc.getInt("qcPos"), qc.getInt("qcCnt"), qc.getString("codeString"), commands.length()));
        }
        commands.put(sdk.createShutdown(mac, session, commands.length()));
        log(lock.getInt("lockId"), user, "sync", qc == null ? "" : "quick-click " + qc.getString("codeString"));
        return success().put("Commands", commands);
    }

    /** Lock data (hex of the lock's 0x50 packets) deciphered with the session it came in. */
    private JSONObject upload(JSONObject in, int user) throws JSONException {
        String session = in.optString("session");
        JSONObject lock = lockBySession(session);
        if (lock == null) return failure("No registered lock has this session");
        JSONArray data = in.optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) {
            log(lock.getInt("lockId"), user, "data", decrypt(lock, session, data.getString(i)));
        }
        return success();
    }

    /** One packet of lock data, deciphered with the latest session the server was given. */
    private JSONObject decipher(String data) throws JSONException {
        JSONObject lock = lockBySession(lastSession);
        if (lock == null) return failure("No session to decipher with");
        return success().put("data", decrypt(lock, lastSession, data));
    }

    private String decrypt(JSONObject lock, String session, String packetHex) throws JSONException {
        byte[] packet = nokeServerDefines.hexToBytes(packetHex);
        byte[] block = Arrays.copyOfRange(packet, packet.length >= 20 ? 4 : 0, (packet.length >= 20 ? 4 : 0) + 16);
        byte[] base = nokeServerDefines.hexToBytes(lockKeys.get(lock.getInt("lockId"))[0]);
        return nokeServerDefines.bytesToHex(sdkFor(lock).decryptPacket(base, block, nokeServerDefines.hexToBytes(session)));
    }

    /** The registered lock whose MAC shows in bytes 4..9 of the session decrypted with its base. */
    private JSONObject lockBySession(String session) throws JSONException {
        if (!session.matches("[0-9A-Fa-f]{40}")) return null;
        byte[] status = nokeServerDefines.hexToBytes(session);
        for (int i = 0; i < locks.length(); i++) {
            JSONObject lock = locks.getJSONObject(i);
            byte[] st3 = Arrays.copyOfRange(status, 4, 20);
            aes.aes_enc_dec(st3, nokeServerDefines.hexToBytes(lockKeys.get(lock.getInt("lockId"))[0]), (byte) 0);
            byte[] mac = nokeServerDefines.hexToBytes(lock.getString("macAddress").replace(":", ""));
            if (Arrays.equals(Arrays.copyOfRange(st3, 4, 10), mac)) {
                lastSession = session;
                return lock;
            }
        }
        return null;
    }

    private nokeServerSDK sdkFor(JSONObject lock) throws JSONException {
        nokeServerSDK sdk = new nokeServerSDK(new ServerPrefs(RuntimeEnvironment.getApplication()));
        String[] keys = lockKeys.get(lock.getInt("lockId"));
        sdk.setBase(lock.getString("macAddress"), keys[0]);
        sdk.setMasterSalt(lock.getString("macAddress"), keys[1]);
        return sdk;
    }

    /** The application's context with the server's own SharedPreferences, apart from the app's. */
    private static final class ServerPrefs extends ContextWrapper {
        ServerPrefs(Context base) {
            super(base);
        }

        @Override
        public SharedPreferences getSharedPreferences(String name, int mode) {
            return super.getSharedPreferences("NokeCompanyServer." + name, mode);
        }
    }

    // --- groups and activity -------------------------------------------------------------------

    private JSONObject newGroup(JSONObject in, int user) throws JSONException {
        String name = in.optString("groupName").trim();
        if (name.isEmpty()) return failure("Group name is required");
        int id = nextId(groups, "groupId");
        groups.put(new JSONObject().put("groupId", id).put("groupName", name)
                .put("groupDescription", in.optString("groupDescription"))
                .put("locks", new JSONArray()).put("users", new JSONArray().put(user)));
        return success().put("groupId", id);
    }

    private JSONObject addLockToGroup(int groupId, int lockId) throws JSONException {
        JSONObject group = byId(groups, "groupId", groupId);
        if (group == null) return failure("No such group");
        if (byId(locks, "lockId", lockId) == null) return failure("No such lock");
        JSONArray inGroup = group.getJSONArray("locks");
        if (!contains(inGroup, lockId)) inGroup.put(lockId);
        return success();
    }

    /** The activity whose idKey (lockId or userId) is one of the group's listKey ids. */
    private JSONObject groupActivity(int groupId, String idKey, String listKey) throws JSONException {
        JSONObject group = byId(groups, "groupId", groupId);
        if (group == null) return failure("No such group");
        JSONArray out = new JSONArray();
        for (int i = 0; i < activity.length(); i++) {
            if (contains(group.getJSONArray(listKey), activity.getJSONObject(i).getInt(idKey))) out.put(activity.get(i));
        }
        return success().put("activity", out);
    }

    private JSONObject groupPadlockActivity(int groupId, int lockId) throws JSONException {
        JSONObject group = byId(groups, "groupId", groupId);
        if (group == null || !contains(group.getJSONArray("locks"), lockId)) return failure("No such lock in this group");
        JSONArray out = new JSONArray();
        for (int i = 0; i < activity.length(); i++) {
            if (activity.getJSONObject(i).getInt("lockId") == lockId) out.put(activity.get(i));
        }
        return success().put("activity", out);
    }

    private void log(int lockId, int userId, String action, String detail) throws JSONException {
        activity.put(new JSONObject().put("activityId", activity.length() + 1).put("lockId", lockId)
                .put("userId", userId).put("action", action).put("detail", detail)
                .put("time", System.currentTimeMillis() / 1000));
    }

    // --- helpers -------------------------------------------------------------------------------

    private JSONObject lockByMac(String mac) throws JSONException {
        for (int i = 0; i < locks.length(); i++) {
            if (locks.getJSONObject(i).getString("macAddress").equals(mac)) return locks.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject byId(JSONArray rows, String key, int id) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getInt(key) == id) return rows.getJSONObject(i);
        }
        return null;
    }

    private static int nextId(JSONArray rows, String key) throws JSONException {
        int max = 0;
        for (int i = 0; i < rows.length(); i++) max = Math.max(max, rows.getJSONObject(i).getInt(key));
        return max + 1;
    }

    private static boolean remove(JSONArray rows, String key, int id) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getInt(key) == id) {
                rows.remove(i);
                return true;
            }
        }
        return false;
    }

    private static boolean contains(JSONArray ids, int id) throws JSONException {
        for (int i = 0; i < ids.length(); i++) if (ids.getInt(i) == id) return true;
        return false;
    }

    private static void removeValue(JSONArray ids, int id) throws JSONException {
        for (int i = ids.length() - 1; i >= 0; i--) if (ids.getInt(i) == id) ids.remove(i);
    }

    private static JSONObject found(String name, JSONObject row) throws JSONException {
        return row == null ? failure("Not found") : success().put(name, row);
    }

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("result", "success");
    }

    private static JSONObject failure(String message) {
        try {
            return new JSONObject().put("result", "failure").put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }
}
