/*
 * Stand-in for pocketsphinx's Java Hypothesis (edu.cmu.pocketsphinx, SWIG over the C library; not
 * served): a plain holder of the recognized text and its score as the decoder reports them.
 */
package edu.cmu.pocketsphinx;

public class Hypothesis {

    private final String hypstr;
    private final int bestScore;

    public Hypothesis(String hypstr, int bestScore) {
        this.hypstr = hypstr;
        this.bestScore = bestScore;
    }

    public String getHypstr() {
        return hypstr;
    }

    public int getBestScore() {
        return bestScore;
    }
}
