/*
 * Adapts an OSAudioByteArray to the OutputStream interface. Writes go straight into the buffer
 * until close, which marks the end of data on it; any write after close throws IOException.
 */
package com.cydara.mmi.util;

import java.io.IOException;
import java.io.OutputStream;

public class OSAudioByteArrayOutputStream extends OutputStream {
	
	private boolean closed = false;
	private OSAudioByteArray buffer = null;
	
	public OSAudioByteArrayOutputStream(OSAudioByteArray buffer) {
		this.buffer = buffer;
	}
	
	@Override
	public void close() throws IOException {
		super.close();
		
		// The flag is set before endOfData, so every later write fails instead of adding to a
		// buffer that has already been ended.
		closed = true;
		
		this.buffer.endOfData();
	}

	@Override
	public void write(int b) throws IOException {
		if (closed)
			throw new IOException("Stream already closed.");

		if (buffer != null)
			buffer.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (closed)
			throw new IOException("Stream already closed.");

		if (buffer != null)
			buffer.write(b, off, len);
	}

}
