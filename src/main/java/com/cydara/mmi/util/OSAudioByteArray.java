package com.cydara.mmi.util;

import java.io.ByteArrayOutputStream;

/**
 * Growing buffer of recorded audio bytes, filled through OSAudioByteArrayOutputStream; endOfData
 * marks that no more bytes will come.
 */
public class OSAudioByteArray {

	private final ByteArrayOutputStream data = new ByteArrayOutputStream();
	/**
	 * Set only by endOfData and never cleared by this class.
	 */
	private boolean endOfData = false;

	public synchronized void write(int b) {
		data.write(b);
		// Wakes every thread waiting on this object, so waiters see the new bytes.
		notifyAll();
	}

	public synchronized void write(byte[] b, int off, int len) {
		data.write(b, off, len);
		notifyAll();
	}

	public synchronized void endOfData() {
		endOfData = true;
		notifyAll();
	}
}
