package com.cydara.cueme.queue;

/**
 * This is the interface that should be implemented by the process operating on the given queue
 */
public interface MessageProcessor {
	
	/**
	 * Process the given message. The message is guaranteed to be non-null
	 * @param message the message to be processed
	 * @return the processing result
	 */
	public int processMessage(Object message);

}
