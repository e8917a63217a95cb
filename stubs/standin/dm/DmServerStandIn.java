package standin.dm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * STAND-IN, not the real device-management (DM) server: a small HTTP server on 127.0.0.1 that lets
 * the workbench's own account jobs run (connect, authenticate, register, offline access code, token
 * check, logout, deregister, notifications, log upload, app events, a user's devices). It takes the
 * XML events the workbench POSTs to one URL and answers each from what it was sent and what it holds:
 * users and passwords, the keys it hands out per user and per device, the tokens it issued, the
 * registered devices, their names (unique per user) and push tokens, the sessions (JSESSIONID
 * cookie), the notifications waiting for a user, the app events and notification status updates it
 * was sent. Sessions stay plaintext (it sends no EncryptionKey). It sends wipeDevice=y only for a
 * user that {@link #wipe(String)} names. Updates:
 * GetUpdateXml offers the {@link #catalogue} and the modules of the package folders under
 * {@link #packages} (layout: src/test/resources/dmpackages/README.md), read at each request; their
 * payloads (an application XML, a folder zipped as it is served, patch folders zipped likewise) are
 * served by GET at the absolute URLs that update.xml names, each under the module's version.
 */
public final class DmServerStandIn {

    /** Protocol version this server speaks; the workbench needs at least its own (3.0.2). */
    public volatile String protocolVersion = "3.0.2";
    /**
     * Catalogue version sent as UpdateInfo in OnRegisterResponse; null: a digest of what GetUpdateXml
     * would offer at that moment, so the workbench sees a change at its next registration.
     */
    public volatile String updateInfo = null;
    /** Folder whose sub-folders are the package folders offered to every user; null: none. */
    public volatile File packages = null;
    /** How long (ms) the server takes over each reply, to play a slow server. */
    public volatile long delay = 0;
    /** What GetUpdateXml offers: {@code <application>} and {@code <component>} entries of update.xml. */
    public final List<String> catalogue = new CopyOnWriteArrayList<String>();
    /** Every event name received, in order; the log upload shows as "DeviceLog". */
    public final List<String> received = new CopyOnWriteArrayList<String>();
    /** Log uploads received: their headers (EventData, protocolVer, TSR) and "entries", the zip's names. */
    public final List<Map<String, String>> logUploads = new CopyOnWriteArrayList<Map<String, String>>();
    /** App events received, also those reported later (RecordEvents): "ApplicationName EventName EventData". */
    public final List<String> appEvents = new CopyOnWriteArrayList<String>();
    /** Notification status updates received, as "Action NotificationIds". */
    public final List<String> notificationUpdates = new CopyOnWriteArrayList<String>();

    private final SecureRandom random = new SecureRandom();
    private final String dmId = token();
    private final Map<String, User> users = new HashMap<String, User>();
    private final Map<String, String> sessions = new HashMap<String, String>(); // session -> user ("" before Authenticate)
    private final Set<String> singleUserSessions = new HashSet<String>(); // sessions that asked for multiUser=false
    private final Map<String, Device> devices = new HashMap<String, Device>(); // deviceIdentifier -> device
    private final Map<String, Long> tokens = new HashMap<String, Long>(); // token -> expiry
    private final Map<String, byte[]> payloads = new HashMap<String, byte[]>(); // path -> bytes served by GET
    private HttpServer server;
    private int port;

    private static final class User {
        String password, dmUserId, workbenchKey, offlineResourceKey, userKey, offlineKey;
        long tokenLifetime;
        boolean wipe, offlineCode;
        final List<String> messages = new ArrayList<String>();
    }

    private static final class Device {
        String user, name, notifyToken;
        final String key;

        Device(String key) {
            this.key = key;
        }
    }

    /** Starts on 127.0.0.1 (port 0: any free port) and returns the DM URL to point the workbench at. */
    public synchronized String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        this.port = server.getAddress().getPort();
        return url();
    }

    public String url() {
        return "http://127.0.0.1:" + port + "/MobileDMWeb/dmserver";
    }

    /** The port it listens on (or last listened on), to start it again there. */
    public int port() {
        return port;
    }

    public void stop() {
        HttpServer stopping;
        // not under the lock: stopping waits for a request being handled, which takes the lock
        synchronized (this) {
            stopping = server;
            server = null;
        }
        if (stopping != null) {
            stopping.stop(0);
        }
    }

    /** Adds a user whose tokens are valid for tokenLifetime ms from each login. */
    public synchronized void addUser(String name, String password, long tokenLifetime) {
        User u = new User();
        u.password = password;
        u.tokenLifetime = tokenLifetime;
        u.dmUserId = String.valueOf(1000 + users.size());
        u.userKey = token();
        u.offlineKey = token();
        users.put(name, u);
    }

    /** Ends the user's tokens: ValidateToken answers FAILED from now on. */
    public synchronized void revokeTokens(String name) {
        for (Iterator<Map.Entry<String, Long>> it = tokens.entrySet().iterator(); it.hasNext(); ) {
            if (it.next().getKey().startsWith(name + ".")) {
                it.remove();
            }
        }
    }

    /** The next reply to a device of this user carries wipeDevice=y; the device is then forgotten. */
    public synchronized void wipe(String name) {
        users.get(name).wipe = true;
    }

    /** Queues a notification for the user (a JSON message as GetNotifications sends it). */
    public synchronized void addNotification(String name, String messageJson) {
        users.get(name).messages.add(messageJson);
    }

    /** Registers a device of the user with a name, as another device of theirs would. */
    public synchronized void addDevice(String name, String deviceIdentifier, String deviceName) {
        Device d = new Device(token());
        d.user = name;
        d.name = deviceName;
        devices.put(deviceIdentifier, d);
    }

    /** The name of a device, or null. */
    public synchronized String deviceName(String deviceIdentifier) {
        Device d = devices.get(deviceIdentifier);
        return d == null ? null : d.name;
    }

    /** The push notification token a device last sent (UpdateDeviceParams), or null. */
    public synchronized String deviceToken(String deviceIdentifier) {
        Device d = devices.get(deviceIdentifier);
        return d == null ? null : d.notifyToken;
    }

    /** The user a device is registered for, or null. */
    public synchronized String deviceUser(String deviceIdentifier) {
        Device d = devices.get(deviceIdentifier);
        return d == null ? null : d.user;
    }

    /** True when the user has set an offline access code. */
    public synchronized boolean hasOfflineCode(String name) {
        return users.get(name).offlineCode;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        String session = cookie(ex.getRequestHeaders().getFirst("Cookie"));
        String reply;
        if ("GET".equals(ex.getRequestMethod())) {
            String path = ex.getRequestURI().getPath();
            received.add("GET " + path);
            byte[] payload = payloads.get(path);
            ex.sendResponseHeaders(payload == null ? 404 : 200, payload == null ? -1 : payload.length);
            try (OutputStream os = ex.getResponseBody()) {
                if (payload != null) {
                    os.write(payload);
                }
            }
            return;
        }
        if ("DeviceLog".equals(ex.getRequestHeaders().getFirst("dmEventName"))) {
            received.add("DeviceLog");
            Map<String, String> upload = new LinkedHashMap<String, String>();
            for (String h : new String[] {"EventData", "protocolVer", "TSR"}) {
                upload.put(h, ex.getRequestHeaders().getFirst(h));
            }
            upload.put("entries", zipEntries(body));
            logUploads.add(upload);
            reply = "";
        } else {
            try {
                Element event = (Element) xml(body).getElementsByTagName("event").item(0);
                Map<String, String> p = params(event);
                String name = event.getAttribute("name");
                received.add(name);
                if ("Connect".equals(name)) {
                    session = token();
                    sessions.put(session, "");
                    ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
                }
                reply = answer(name, p, session);
            } catch (Exception e) {
                reply = event("Error", "StatusCode", "101", "error_detail", "Bad request: " + e);
            }
        }
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        byte[] out = reply.getBytes("UTF-8");
        ex.getResponseHeaders().add("Content-Type", "application/xml");
        ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String answer(String name, Map<String, String> p, String session) throws Exception {
        if ("Connect".equals(name)) {
            return event("ConnectResponse", "StatusCode", "0", "protocolVer", protocolVersion, "user_login", "1");
        }
        String login = session == null ? null : sessions.get(session);
        if (login == null) {
            // unknown or ended session: the client connects again and resends
            return event("Error", "StatusCode", "1000", "error_detail", "Session expired");
        }
        if ("Authenticate".equals(name)) {
            User u = users.get(p.get("USER_ID"));
            if (u == null || !u.password.equals(p.get("USER_PASSWORD"))) {
                return event("AuthenticateResponse", "StatusCode", "4001", "error_detail", "Invalid user id or password.");
            }
            String user = p.get("USER_ID");
            sessions.put(session, user);
            if ("false".equals(p.get("multiUser"))) {
                singleUserSessions.add(session);
            }
            String token = user + "." + token();
            long expiry = System.currentTimeMillis() + u.tokenLifetime;
            tokens.put(token, expiry);
            Device d = devices.get(p.get("deviceIdentifier"));
            return event("AuthenticateResponse", "StatusCode", "0", "USER_ID", user, "DM_USER_ID", u.dmUserId,
                    "PROFILE_NAME", user, "DEVICE_NAME", d != null ? d.name : p.get("DEVICE_NAME"),
                    "WorkbenchKey", u.workbenchKey,
                    "AuthToken", "{\"Token\":\"" + token + "\",\"ExpiryDate\":\"" + expiry + "\"}");
        }
        if ("".equals(login)) {
            return event(name + "Response", "StatusCode", "4012", "error_detail", "Not authenticated");
        }
        User u = users.get(login);
        String deviceId = p.get("deviceIdentifier");
        Device device = devices.get(deviceId);
        if (u.wipe && device != null && login.equals(device.user)) {
            u.wipe = false;
            devices.remove(deviceId);
            return event(name + "Response", "StatusCode", "0", "wipeDevice", "y");
        }
        if ("Register".equals(name)) {
            if (u.workbenchKey == null) {
                u.workbenchKey = p.get("WorkbenchKey");
                u.offlineResourceKey = p.get("OfflineResourceKey");
            }
            if (device != null && device.user != null && !login.equals(device.user) && singleUserSessions.contains(session)) {
                // single-user device held by another user: its user must deregister it first
                return event("OnRegisterResponse", "StatusCode", "4002", "error_detail",
                        "This device is registered to another user.", "USER_ID", device.user, "loggedInUserId", device.user);
            }
            if (device == null) {
                device = new Device(token());
                device.name = p.get("DEVICE_NAME");
                devices.put(deviceId, device);
            }
            device.user = login;
            return event("OnRegisterResponse", "StatusCode", "0", "deviceIdentifier", deviceId,
                    "DEVICE_NAME", device.name, "enabled", "true", "WorkbenchKey", u.workbenchKey,
                    "DeviceEncryptionKey", device.key, "UserEncryptionKey", u.userKey,
                    "OfflineResourceKey", u.offlineResourceKey, "UserOfflineEncryptionKey", u.offlineKey,
                    "UpdateInfo", updateInfo != null ? updateInfo : Integer.toHexString(updateXml().hashCode()),
                    "notifications", String.valueOf(u.messages.size()), "dmId", dmId);
        }
        if ("UpdateKey".equals(name)) {
            u.offlineCode = p.get("OfflineAccessCode") != null;
            return event("UpdateKeyResponse", "StatusCode", "0");
        }
        if ("ValidateToken".equals(name)) {
            Long expiry = tokens.get(p.get("Token"));
            boolean valid = expiry != null && expiry.longValue() > System.currentTimeMillis()
                    && p.get("Token").startsWith(login + ".");
            return event("ValidateTokenResponse", "StatusCode", "0",
                    "ValidateTokenResponse", "{\"Status\":\"" + (valid ? "SUCCESS" : "FAILED") + "\"}");
        }
        if ("GetUpdateXml".equals(name)) {
            return event("GetUpdateXmlResponse", "StatusCode", "0", "update_xml", updateXml());
        }
        if ("GetNotifications".equals(name)) {
            String messages = "{\"messages\":" + u.messages + "}";
            u.messages.clear();
            return event("GetNotificationsResponse", "StatusCode", "0", "EventData", messages);
        }
        if ("Deregister".equals(name)) {
            boolean had = device != null && device.user != null;
            if (had) {
                device.user = null;
            }
            return event("DeregisterResponse", "StatusCode", had ? "0" : "4003",
                    "update_status", had ? "Deregistered" : "Device not registered");
        }
        if ("UpdateDeviceName".equals(name) && device != null) {
            String holder = userDevice(login, p.get("DEVICE_NAME"));
            if (holder != null && !holder.equals(deviceId)) {
                return event("UpdateDeviceNameResponse", "StatusCode", "4004", "error_detail", "Device name already in use.");
            }
            device.name = p.get("DEVICE_NAME");
            return event("UpdateDeviceNameResponse", "StatusCode", "0", "PROFILE_NAME", login, "DEVICE_NAME", device.name);
        }
        if ("RecordEvents".equals(name)) {
            // events the workbench kept while it could not send them
            JSONArray kept = new JSONArray(p.get("eventData"));
            for (int i = 0; i < kept.length(); i++) {
                Element e = xml(kept.getString(i).getBytes("UTF-8"));
                if ("AppEvent".equals(e.getAttribute("name"))) {
                    appEvents.add(appEvent(params(e)));
                }
            }
        }
        if ("AppEvent".equals(name)) {
            String appEvent = appEvent(p);
            appEvents.add(appEvent);
            return event("AppEventResponse", "StatusCode", "0", "update_status", "{\"recorded\":\"" + appEvent.trim() + "\"}");
        }
        if ("GetUserDevices".equals(name)) {
            StringBuilder list = new StringBuilder();
            for (Map.Entry<String, Device> d : devices.entrySet()) {
                if (login.equals(d.getValue().user)) {
                    list.append(list.length() == 0 ? "" : ",").append("{\"deviceIdentifier\":\"").append(d.getKey())
                            .append("\",\"deviceName\":\"").append(d.getValue().name).append("\"}");
                }
            }
            return event("GetUserDevicesResponse", "StatusCode", "0", "EventData", "{\"devices\":[" + list + "]}");
        }
        if ("RemoveDevice".equals(name)) {
            String id = userDevice(login, p.get("DeleteDeviceName"));
            if (id == null) {
                return event("RemoveDeviceResponse", "StatusCode", "4003", "error_detail", "No such device.");
            }
            devices.remove(id);
            return event("RemoveDeviceResponse", "StatusCode", "0", "update_status", "Removed " + p.get("DeleteDeviceName"));
        }
        if ("UpdateDeviceParams".equals(name) && device != null) {
            device.notifyToken = p.get("notifyToken");
        }
        if ("NotificationStatusUpdate".equals(name)) {
            notificationUpdates.add(p.get("Action") + " " + p.get("NotificationIds"));
        }
        if ("Logout".equals(name)) {
            sessions.remove(session);
            singleUserSessions.remove(session);
        }
        return event(name + "Response", "StatusCode", "0");
    }

    private static Element xml(byte[] text) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(text))
                .getDocumentElement();
    }

    private static String appEvent(Map<String, String> p) {
        return p.get("ApplicationName") + " " + p.get("EventName") + " " + p.get("EventData");
    }

    /** The identifier of the user's device of that name (ignoring case), or null. */
    private String userDevice(String user, String deviceName) {
        for (Map.Entry<String, Device> d : devices.entrySet()) {
            if (user.equals(d.getValue().user) && d.getValue().name != null && d.getValue().name.equalsIgnoreCase(deviceName)) {
                return d.getKey();
            }
        }
        return null;
    }

    /** update.xml: the catalogue and the package folders' entries; (re)builds the payloads they name. */
    private String updateXml() {
        StringBuilder xml = new StringBuilder("<cuemeUpdates>");
        for (String entry : catalogue) {
            xml.append(entry);
        }
        payloads.clear();
        File[] modules = packages == null ? null : packages.listFiles(File::isDirectory);
        if (modules != null) {
            Arrays.sort(modules);
            for (File module : modules) {
                try {
                    xml.append(entry(module));
                } catch (IOException e) {
                    throw new IllegalStateException("package folder " + module, e);
                }
            }
        }
        return xml.append("</cuemeUpdates>").toString();
    }

    /**
     * One module's update.xml entry: its package.xml with the url and size of its payload
     * (application.xml, or files/ zipped) and a CompPatch entry per folder under patches/ (named by
     * its patch version, zipped). Each payload's address names the module's version, as a DM server
     * names each version's payload by an address of its own.
     */
    private String entry(File module) throws IOException {
        String entry = new String(Files.readAllBytes(new File(module, "package.xml").toPath()), "UTF-8").trim();
        String close = entry.substring(entry.lastIndexOf("</"));
        Matcher version = Pattern.compile("<version>\\s*([^<]*?)\\s*</version>").matcher(entry);
        String folder = "/packages/" + module.getName() + "/" + (version.find() ? version.group(1) : "");
        StringBuilder added = new StringBuilder();
        File app = new File(module, "application.xml");
        File files = new File(module, "files");
        if (app.isFile() || files.isDirectory()) {
            String path = folder + (app.isFile() ? "/application.xml" : ".zip");
            byte[] payload = app.isFile() ? Files.readAllBytes(app.toPath()) : zip(files);
            payloads.put(path, payload);
            added.append("<url>").append(base()).append(path).append("</url><size>").append(payload.length).append("</size>");
        }
        File[] patches = new File(module, "patches").listFiles(File::isDirectory);
        if (patches != null && patches.length > 0) {
            Arrays.sort(patches);
            added.append("<CompPatch>");
            for (File patch : patches) {
                String path = folder + "/patches/" + patch.getName() + ".zip";
                byte[] payload = zip(patch);
                payloads.put(path, payload);
                added.append("<patch><patchVersion>").append(patch.getName()).append("</patchVersion><patchUrl>")
                        .append(base()).append(path).append("</patchUrl><size>").append(payload.length).append("</size></patch>");
            }
            added.append("</CompPatch>");
        }
        return entry.substring(0, entry.length() - close.length()) + added + close;
    }

    private String base() {
        return "http://127.0.0.1:" + port;
    }

    /** The folder's files as a zip, entries named by their paths under it (no directory entries). */
    private static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(folder.toPath())) {
            for (Path f : walk.filter(Files::isRegularFile).sorted().toArray(Path[]::new)) {
                out.putNextEntry(new ZipEntry(folder.toPath().relativize(f).toString().replace(File.separatorChar, '/')));
                out.write(Files.readAllBytes(f));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static Map<String, String> params(Element event) {
        Map<String, String> p = new HashMap<String, String>();
        NodeList nodes = event.getElementsByTagName("param");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            p.put(e.getAttribute("name"), e.hasAttribute("value") ? e.getAttribute("value") : e.getTextContent());
        }
        return p;
    }

    /** One reply event, no XML declaration (the workbench wants the text to begin with "<events>"). */
    private static String event(String name, String... kv) {
        StringBuilder sb = new StringBuilder("<events><event name=\"").append(name).append("\">");
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                sb.append("<param name=\"").append(kv[i]).append("\"><![CDATA[").append(kv[i + 1]).append("]]></param>");
            }
        }
        return sb.append("</event></events>").toString();
    }

    private static String cookie(String header) {
        if (header != null) {
            for (String part : header.split(";")) {
                if (part.trim().startsWith("JSESSIONID=")) {
                    return part.trim().substring("JSESSIONID=".length());
                }
            }
        }
        return null;
    }

    private static String zipEntries(byte[] zip) {
        StringBuilder names = new StringBuilder();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                names.append(names.length() == 0 ? "" : ",").append(e.getName());
            }
        } catch (IOException e) {
            names.append("!").append(e.getMessage());
        }
        return names.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private String token() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }
}
