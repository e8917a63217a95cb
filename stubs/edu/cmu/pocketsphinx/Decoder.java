/*
 * Stand-in for pocketsphinx's Java Decoder (edu.cmu.pocketsphinx, SWIG over the C library; not
 * served for a desktop JVM): each call is handed on through JNA to Debian's libpocketsphinx
 * (0.8+5prealpha; packages libpocketsphinx3 / libpocketsphinx-dev, model pocketsphinx-en-us), which
 * does the decoding. Not thread-safe: one thread at a time, as with the library.
 */
package edu.cmu.pocketsphinx;

import com.sun.jna.Function;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.StringArray;
import com.sun.jna.ptr.IntByReference;

public class Decoder {

    private static NativeLibrary sphinxbase;
    private static NativeLibrary pocketsphinx;

    private Pointer ps;

    public static Config defaultConfig() {
        return new Config();
    }

    public Decoder(Config config) {
        String[] argv = config.args.toArray(new String[0]);
        Pointer defn = function("ps_args").invokePointer(new Object[0]);
        Pointer cmdln = library(true).getFunction("cmd_ln_parse_r")
                .invokePointer(new Object[] { null, defn, argv.length, new StringArray(argv), 1 });
        if (cmdln != null) {
            ps = function("ps_init").invokePointer(new Object[] { cmdln });
            // The decoder keeps its own reference.
            library(true).getFunction("cmd_ln_free_r").invokeInt(new Object[] { cmdln });
        }
        if (ps == null) {
            throw new RuntimeException("pocketsphinx: cannot make a decoder from " + config.args);
        }
    }

    private static synchronized NativeLibrary library(boolean base) {
        if (pocketsphinx == null) {
            sphinxbase = NativeLibrary.getInstance("sphinxbase");
            pocketsphinx = NativeLibrary.getInstance("pocketsphinx");
        }
        return base ? sphinxbase : pocketsphinx;
    }

    private static Function function(String name) {
        return library(false).getFunction(name);
    }

    private void check(String name, int rv) {
        if (rv < 0) {
            throw new RuntimeException("pocketsphinx: " + name + " failed: " + rv);
        }
    }

    public void setKws(String name, String keyfile) {
        check("ps_set_kws", function("ps_set_kws").invokeInt(new Object[] { ps, name, keyfile }));
    }

    public void setJsgfFile(String name, String path) {
        check("ps_set_jsgf_file", function("ps_set_jsgf_file").invokeInt(new Object[] { ps, name, path }));
    }

    public void setSearch(String name) {
        check("ps_set_search", function("ps_set_search").invokeInt(new Object[] { ps, name }));
    }

    public void startUtt() {
        check("ps_start_utt", function("ps_start_utt").invokeInt(new Object[] { ps }));
    }

    public int processRaw(short[] data, long size, boolean noSearch, boolean fullUtt) {
        int frames = function("ps_process_raw").invokeInt(
                new Object[] { ps, data, size, noSearch ? 1 : 0, fullUtt ? 1 : 0 });
        check("ps_process_raw", frames);
        return frames;
    }

    public boolean getInSpeech() {
        return (function("ps_get_in_speech").invokeInt(new Object[] { ps }) & 0xff) != 0;
    }

    public void endUtt() {
        check("ps_end_utt", function("ps_end_utt").invokeInt(new Object[] { ps }));
    }

    /** The current hypothesis, or null when there is none. */
    public Hypothesis hyp() {
        IntByReference score = new IntByReference();
        String text = function("ps_get_hyp").invokeString(new Object[] { ps, score }, false);
        return text == null ? null : new Hypothesis(text, score.getValue());
    }

    public synchronized void delete() {
        if (ps != null) {
            function("ps_free").invokeInt(new Object[] { ps });
            ps = null;
        }
    }
}
