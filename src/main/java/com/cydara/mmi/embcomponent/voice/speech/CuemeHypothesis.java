package com.cydara.mmi.embcomponent.voice.speech;

import edu.cmu.pocketsphinx.Hypothesis;

/**
 * A decoder hypothesis together with the id of the search (grammar) that produced it.
 */
public class CuemeHypothesis {

	/**
	 * This is null when the decoder had no hypothesis; toString shows null then.
	 */
	private final Hypothesis hypothesis;
	/**
	 * This is the id of the search that was active when the hypothesis was made.
	 */
	private final String grammarId;

	public CuemeHypothesis(Hypothesis hypothesis, String grammarId) {
		this.hypothesis = hypothesis;
		this.grammarId = grammarId;
	}

	public Hypothesis getHypothesis() {
		return hypothesis;
	}

	public String getGrammarId() {
		return grammarId;
	}

	@Override
	public String toString() {
		return "CuemeHypothesis[" + grammarId + ": " + (hypothesis != null ? hypothesis.getHypstr() : null) + "]";
	}
}
