/*
 * Stand-in for the phrase-spotting engine's return codes (com.veldenia.speech.snsr, a native SDK
 * that no registry serves): the codes the engine's callers use. See SnsrSession.
 */
package com.veldenia.speech.snsr;

public enum SnsrRC {
    OK,
    STOP,
    TIMED_OUT
}
