package standin.ink;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN, not the real ink server of x-ink (com.cydara.mmi.ink.store.InkStore): a small HTTP server on
 * 127.0.0.1 that keeps inks in memory. {@code <base>/upload} takes the store's upload (header "index" = ink
 * id; body {@code <files>} of {@code <filename>name</filename><data>...</data>} parts: inkml.xml and
 * smilfile.smil as text, the others base64) and stores each part under the ink id and file name; parts
 * sent as "null" are left out. {@code <base>/download} answers the part named by the headers "index" and
 * "filename" with its bytes, or 404 when it holds none.
 */
public final class InkServerStandIn {

    /** Ink id -> file name -> bytes. */
    private final Map<String, Map<String, byte[]>> inks = new ConcurrentHashMap<String, Map<String, byte[]>>();
    /** Every request received, as "upload ID" or "download ID FILENAME", in order. */
    public final List<String> received = new CopyOnWriteArrayList<String>();
    private HttpServer server;

    /** Starts on a free port of 127.0.0.1; returns the base URL the ink component's prepare event takes. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/ink/upload", this::upload);
        server.createContext("/ink/download", this::download);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ink";
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The part the server holds for an ink, or null. */
    public byte[] file(String inkId, String fileName) {
        Map<String, byte[]> files = inks.get(inkId);
        return files != null ? files.get(fileName) : null;
    }

    /** Stores a part as an upload would. */
    public void put(String inkId, String fileName, byte[] data) {
        inks.computeIfAbsent(inkId, k -> new ConcurrentHashMap<String, byte[]>()).put(fileName, data);
    }

    private void upload(HttpExchange exchange) throws IOException {
        String inkId = exchange.getRequestHeaders().getFirst("index");
        received.add("upload " + inkId);
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        int at = 0;
        while (inkId != null) {
            int nameStart = body.indexOf("<filename>", at);
            int nameEnd = body.indexOf("</filename>", nameStart + 1);
            int dataStart = body.indexOf("<data>", nameEnd + 1);
            int dataEnd = body.indexOf("</data>", dataStart + 1);
            if (nameStart < 0 || nameEnd < 0 || dataStart < 0 || dataEnd < 0) {
                break;
            }
            String name = body.substring(nameStart + "<filename>".length(), nameEnd);
            String data = body.substring(dataStart + "<data>".length(), dataEnd);
            if (!data.equals("null")) {
                boolean text = name.endsWith(".xml") || name.endsWith(".smil");
                put(inkId, name, text ? data.getBytes(StandardCharsets.UTF_8) : Base64.getMimeDecoder().decode(data));
            }
            at = dataEnd;
        }
        reply(exchange, inkId != null ? 200 : 400, new byte[0]);
    }

    private void download(HttpExchange exchange) throws IOException {
        String inkId = exchange.getRequestHeaders().getFirst("index");
        String fileName = exchange.getRequestHeaders().getFirst("filename");
        received.add("download " + inkId + " " + fileName);
        byte[] data = file(inkId, fileName);
        reply(exchange, data != null ? 200 : 404, data != null ? data : new byte[0]);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
