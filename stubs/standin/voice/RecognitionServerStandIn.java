/*
 * The constructor loads one pocketsphinx decoder and starts the HTTP server on a free loopback
 * port, so uri() works only after construction, and stop() both halts the server and frees the
 * native decoder. Every session shares that single decoder. Grammar searches are registered under
 * names made unique by a counter, and each decode runs inside synchronized(decoder), so concurrent
 * requests are recognized one at a time.
 */
package standin.voice;

import com.sun.jna.Function;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import edu.cmu.pocketsphinx.Config;
import edu.cmu.pocketsphinx.Decoder;
import edu.cmu.pocketsphinx.Hypothesis;

/**
 * STAND-IN, not the real recognition server of x-voice's RemoteRecognizer: a small HTTP server on
 * 127.0.0.1 speaking the client's protocol under {@link #uri()}. "/SH" takes form posts
 * (Type=1001 prepare with the recorder.* audio format, opening a session kept in the ASRSESSION
 * cookie; 1004/1006 add/remove Grammar=url; 1007 remove all; 1002 unprepare; 1008 recording
 * started; 1093 keepalive) and answers MMIVoiceEventResult, Status -1 when the session is unknown.
 * "/RH" takes the recorded audio (a 3GPP or .amr file of AMR-NB, decoded by Debian's
 * libopencore-amrnb through JNA; a WAV file; or raw PCM in the session's format) and recognizes
 * it: pocketsphinx (edu.cmu.pocketsphinx.Decoder, Debian's libpocketsphinx with the
 * pocketsphinx-en-us model) decodes it with each JSGF grammar the session was given (fetched from
 * its url) and the best-scoring one wins; the MMIVoiceRecoResult has Status 0 with Name = the
 * grammar's name and Value = the recognized words, 2 when there was no speech, 3 when no grammar
 * matched.
 */
public final class RecognitionServerStandIn {

    private static final String MODEL_DIR = System.getProperty("pocketsphinx.model", "/usr/share/pocketsphinx/model/en-us");
    private static final String COOKIE = "ASRSESSION";
    private static final int RATE = 16000;

    private final HttpServer server;
    private final Decoder decoder;
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private final SecureRandom random = new SecureRandom();
    private int searches;

    private static final class Session {
        String encoding = "PCM";
        int rate = RATE;
        int channels = 1;
        int bits = 16;
        final Map<String, String[]> grammars = new LinkedHashMap<String, String[]>(); // url -> {search, name}
    }

    public RecognitionServerStandIn() throws IOException {
        Config config = Decoder.defaultConfig();
        config.setString("-hmm", MODEL_DIR + "/en-us");
        config.setString("-dict", MODEL_DIR + "/cmudict-en-us.dict");
        decoder = new Decoder(config);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/asr/SH", this::event);
        server.createContext("/asr/RH", this::audio);
        server.start();
    }

    /** The base URI a page prepares the recognizer with. */
    public String uri() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/asr";
    }

    public void stop() {
        server.stop(0);
        decoder.delete();
    }

    private void event(HttpExchange exchange) throws IOException {
        Map<String, List<String>> form = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        String type = first(form, "Type");
        Session session = sessions.get(String.valueOf(sessionId(exchange)));
        int status = 0;
        int http = 200;
        if ("1001".equals(type)) {
            session = new Session();
            session.encoding = first(form, "recorder.encoding");
            session.rate = number(form, "recorder.rate");
            session.channels = number(form, "recorder.channel");
            session.bits = number(form, "recorder.bits");
            String id = Long.toHexString(random.nextLong());
            sessions.put(id, session);
            exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/");
        } else if (session == null) {
            status = -1;
        } else if ("1002".equals(type)) {
            sessions.values().remove(session);
        } else if ("1004".equals(type)) {
            for (String url : list(form, "Grammar")) {
                try {
                    session.grammars.put(url, addGrammar(url));
                } catch (Exception e) {
                    http = 400;
                }
            }
        } else if ("1006".equals(type)) {
            for (String url : list(form, "Grammar")) {
                if (session.grammars.remove(url) == null) {
                    http = 400;
                }
            }
        } else if ("1007".equals(type)) {
            session.grammars.clear();
        }
        reply(exchange, http, "<MMIVoiceEventResult><SrcEvent>" + type + "</SrcEvent><Status>" + status
                + "</Status><EventData></EventData></MMIVoiceEventResult>");
    }

    /** Fetches a JSGF grammar and gives it to the decoder as a search: {search, grammar name}. */
    private String[] addGrammar(String url) throws IOException {
        InputStream in = new URL(url).openStream();
        String text;
        try {
            text = new String(readAll(in), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
        Matcher name = Pattern.compile("grammar\\s+([^;\\s]+)\\s*;").matcher(text);
        if (!name.find()) {
            throw new IOException("not a JSGF grammar: " + url);
        }
        File file = File.createTempFile("grammar", ".gram");
        file.deleteOnExit();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        synchronized (decoder) {
            String search = "g" + (++searches);
            decoder.setJsgfFile(search, file.getPath());
            return new String[] { search, name.group(1) };
        }
    }

    private void audio(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        Session session = sessions.get(String.valueOf(sessionId(exchange)));
        if (session == null) {
            reply(exchange, 403, "");
            return;
        }
        short[] samples = samples(session, body);
        if (samples == null) {
            reply(exchange, 415, "");
            return;
        }
        boolean speech = false;
        Hypothesis best = null;
        String bestName = null;
        synchronized (decoder) {
            for (String[] grammar : new ArrayList<String[]>(session.grammars.values())) {
                decoder.setSearch(grammar[0]);
                decoder.startUtt();
                for (int at = 0; at < samples.length; at += RATE / 10) {
                    short[] block = Arrays.copyOfRange(samples, at, Math.min(samples.length, at + RATE / 10));
                    decoder.processRaw(block, block.length, false, false);
                    speech |= decoder.getInSpeech();
                }
                decoder.endUtt();
                Hypothesis hypothesis = decoder.hyp();
                if (hypothesis != null && hypothesis.getHypstr().trim().length() > 0
                        && (best == null || hypothesis.getBestScore() > best.getBestScore())) {
                    best = hypothesis;
                    bestName = grammar[1];
                }
            }
        }
        String result;
        if (best != null) {
            result = "<Status>0</Status><Name>" + bestName + "</Name><Value>" + best.getHypstr().trim() + "</Value>";
        } else {
            result = "<Status>" + (speech ? 3 : 2) + "</Status>";
        }
        reply(exchange, 200, "<MMIVoiceRecoResult>" + result + "</MMIVoiceRecoResult>");
    }

    /** The audio as 16 kHz mono 16-bit samples, or null for a format it does not read. */
    private static short[] samples(Session session, byte[] body) {
        String encoding = session.encoding;
        int rate = session.rate, channels = session.channels, bits = session.bits;
        int offset = 0, length = body.length;
        ByteBuffer wav = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        if (body.length > 8 && new String(body, 4, 4, StandardCharsets.US_ASCII).equals("ftyp")) {
            ByteBuffer boxes = ByteBuffer.wrap(body);
            for (int at = 0; at + 8 <= body.length && boxes.getInt(at) >= 8; at += boxes.getInt(at)) {
                if (new String(body, at + 4, 4, StandardCharsets.US_ASCII).equals("mdat")) {
                    body = amr(Arrays.copyOfRange(body, at + 8, Math.min(body.length, at + boxes.getInt(at))));
                    wav = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
                    encoding = "PCM";
                    rate = 8000;
                    channels = 1;
                    bits = 16;
                    length = body.length;
                    break;
                }
            }
        } else if (new String(body, 0, Math.min(6, body.length), StandardCharsets.US_ASCII).equals("#!AMR\n")) {
            body = amr(Arrays.copyOfRange(body, 6, body.length));
            wav = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
            encoding = "PCM";
            rate = 8000;
            channels = 1;
            bits = 16;
            length = body.length;
        } else if (body.length > 12 && new String(body, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) {
            encoding = null;
            for (int at = 12; at + 8 <= body.length; at += 8 + wav.getInt(at + 4) + (wav.getInt(at + 4) & 1)) {
                String chunk = new String(body, at, 4, StandardCharsets.US_ASCII);
                if (chunk.equals("fmt ")) {
                    encoding = wav.getShort(at + 8) == 1 ? "PCM" : null;
                    channels = wav.getShort(at + 10);
                    rate = wav.getInt(at + 12);
                    bits = wav.getShort(at + 22);
                } else if (chunk.equals("data")) {
                    offset = at + 8;
                    length = Math.min(wav.getInt(at + 4), body.length - offset);
                    break;
                }
            }
        }
        if (!"PCM".equalsIgnoreCase(encoding) || (bits != 8 && bits != 16) || channels < 1 || rate <= 0) {
            return null;
        }
        int frameBytes = bits / 8 * channels;
        int frames = length / frameBytes;
        double[] mono = new double[frames];
        for (int f = 0; f < frames; f++) {
            for (int c = 0; c < channels; c++) {
                int at = offset + f * frameBytes + c * bits / 8;
                mono[f] += bits == 16 ? wav.getShort(at) : ((body[at] & 0xff) - 128) << 8;
            }
            mono[f] /= channels;
        }
        short[] out = new short[(int) ((long) frames * RATE / rate)];
        for (int i = 0; i < out.length; i++) {
            double x = (double) i * rate / RATE;
            int a = (int) x;
            int b = Math.min(a + 1, frames - 1);
            out[i] = (short) Math.round(mono[a] + (mono[b] - mono[a]) * (x - a));
        }
        return out;
    }

    /** AMR-NB frames (storage format) decoded to 8 kHz 16-bit little-endian PCM. */
    private static byte[] amr(byte[] frames) {
        NativeLibrary amr = NativeLibrary.getInstance("opencore-amrnb");
        Function decode = amr.getFunction("Decoder_Interface_Decode");
        Pointer decoder = amr.getFunction("Decoder_Interface_init").invokePointer(new Object[0]);
        ByteBuffer out = ByteBuffer.allocate(frames.length / 6 * 320 + 320).order(ByteOrder.LITTLE_ENDIAN);
        short[] pcm = new short[160];
        for (int at = 0; at < frames.length && out.remaining() >= 320; ) {
            int size = 1 + AMR_FRAME_BYTES[(frames[at] >> 3) & 0x0f];
            byte[] frame = Arrays.copyOfRange(frames, at, at + Math.max(size, 32));
            decode.invokeVoid(new Object[] { decoder, frame, pcm, 0 });
            out.asShortBuffer().put(pcm);
            out.position(out.position() + 320);
            at += size;
        }
        amr.getFunction("Decoder_Interface_exit").invokeVoid(new Object[] { decoder });
        return Arrays.copyOf(out.array(), out.position());
    }

    /** Speech bytes of an AMR-NB frame by its type (0-7 modes, 8 SID, 15 no data). */
    private static final int[] AMR_FRAME_BYTES = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0 };

    private static String sessionId(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String cookie : header.split(";")) {
                    String[] pair = cookie.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].equals(COOKIE)) {
                        return pair[1];
                    }
                }
            }
        }
        return null;
    }

    private static Map<String, List<String>> parseForm(String body) throws IOException {
        Map<String, List<String>> form = new LinkedHashMap<String, List<String>>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].length() > 0) {
                form.computeIfAbsent(URLDecoder.decode(kv[0], "UTF-8"), k -> new ArrayList<String>())
                        .add(kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return form;
    }

    private static List<String> list(Map<String, List<String>> form, String key) {
        List<String> values = form.get(key);
        return values != null ? values : new ArrayList<String>();
    }

    private static String first(Map<String, List<String>> form, String key) {
        List<String> values = list(form, key);
        return values.isEmpty() ? "" : values.get(0);
    }

    private static int number(Map<String, List<String>> form, String key) {
        try {
            return Integer.parseInt(first(form, key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
