/*
 * Stand-in for pocketsphinx's Java Config (edu.cmu.pocketsphinx, SWIG over the C library; not
 * served): the decoder's command-line options, handed to Debian's libpocketsphinx by Decoder.
 */
package edu.cmu.pocketsphinx;

import java.util.ArrayList;
import java.util.List;

public class Config {

    final List<String> args = new ArrayList<String>();

    Config() {
        // The library's own log would go to stderr.
        setString("-logfn", "/dev/null");
    }

    public void setString(String key, String value) {
        int at = args.indexOf(key);
        if (at != -1 && at % 2 == 0) {
            args.set(at + 1, value);
        } else {
            args.add(key);
            args.add(value);
        }
    }

    public void setBoolean(String key, boolean value) {
        setString(key, value ? "yes" : "no");
    }

    public void setFloat(String key, double value) {
        setString(key, Double.toString(value));
    }
}
