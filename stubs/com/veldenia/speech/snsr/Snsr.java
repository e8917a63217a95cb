/*
 * Stand-in for the phrase-spotting engine's library entry (com.veldenia.speech.snsr, a native SDK
 * that no registry serves): init keeps the application context, through which SnsrSession.load
 * opens "assets/..." models. See SnsrSession.
 */
package com.veldenia.speech.snsr;

import android.content.Context;

public final class Snsr {

    private static Context context;

    private Snsr() {
    }

    public static synchronized void init(Context appContext) {
        context = appContext;
    }

    static synchronized Context context() {
        return context;
    }
}
