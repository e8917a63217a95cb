package com.cydara.cueme.queue;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This is a generic message queue that will provide the infrastructure to 
 * Queue messages and consume messages. To do the actual processing of the messages
 * MessageProcessor needs to be implemented that in turn would be picked by the queue when
 * messages are available in Queue
 * API's :- 
 * addMessageToQueue(Object message)  :- Adds Message object to queue
 * getMessage()						  :- Retrieves the top most(older) Message from Queue
 * clearQueue()						  :- Clears the contents of the queue
 * stopQueue()						  :- Stops the queue and will no more consume contents from queue
 */
public class MessageQueue {
    
    /**
     * All access to messages and the wait/notify handshake goes through lock; running and finished
     * are read outside it.
     */
    private MessageProcessor processor;
    private boolean running;
    private Vector messages;
    private boolean finished;
    private Vector <Thread> threads;
    private Object lock;
    
    public MessageQueue(MessageProcessor processor) {
        // A single consumer thread keeps messages processed strictly in the order they were added.
        this(processor, 1);
    }
    
    /**
     * With more than one consumer, messages are taken in order but may finish out of order; no
     * threads run until startRunning is called.
     */
    public MessageQueue(MessageProcessor processor, int processors) {
        this.processor = processor;
        messages = new Vector(20);
        running = true;
        lock = new Object();
        threads = new Vector<Thread>();
        for (int index = 0; index < processors; index++) {
            threads.add(new Thread(new Runnable() {
                
                @Override
                public void run() {
                    processMessages();
                }
            }));
        }        
    }
    
    /**
     * Add the message to the queue. 
     * @param message the object to be queued
     */
    public void addMessageToQueue(Object message) {
        synchronized (lock) {
            messages.addElement(message);
            // notifyAll wakes every idle consumer; only the one that finds a message removes it,
            // the others return null and loop.
            lock.notifyAll();
        }
    }

    /**
     * Clear the queue of all the messages
     */
	public void clearQueue() {
		synchronized (lock) {
			messages.removeAllElements();
		}
	}

	/**
	 * This method will stop the queue once the messages are processed
	 */
	public void completeProcessAndExit() {
        // Set before notifying so a woken consumer sees finished and stops once the queue is
        // empty.
        finished = true;
        // note that we still need to process the messages in the queue
        // so lets make sure we execute the process messages method everytime
        synchronized (lock) {
            lock.notifyAll();
        }
	}
    
    /**
     * Get a message from the queue. 
     * @return returns a message from the top of the queue(oldest). Null if no
     * message on the queue
     */
    public Object getMessage() {
        Object message = null;
        synchronized(lock) {
            // Messages still queued are drained before finished takes effect.
            if (messages.size() > 0) {
                message = messages.elementAt(0);
                messages.remove(0);
            } else {
                if (finished) {
                    running = false;
                } else {
                    try {
                        // The 10 second timeout makes consumers recheck running and finished even
                        // without a notify, so stopQueue takes effect within that time.
                        lock.wait(10 * 1000);
                    } catch (Exception e) {
                    }
                }
            }
        }
        // dont want the lock held while we process the message
        return message;
    }
    
    /**
     * Is the Queue running?
     * @return true if it has not been stopped.
     */
    public boolean isRunning() {
        // Becomes false via stopQueue or when a finished queue runs empty.
        return running;
    }
    
    /**
     * The process method that will handle the processing of all messages 
     * in the queue
     */
    public void processMessages() {
        // get the message from the jobqueue
        while (running) {
            try {
                Object command = getMessage();
                // A null result from a timed-out or woken wait is skipped; a null processor drops
                // messages silently.
                if (command != null && processor != null) {
                    processor.processMessage(command);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Just start the Queue Thread
     */
    public void startRunning() {
        running = true;
        Enumeration e = threads.elements();
        while (e.hasMoreElements()) {
            Thread thread = (Thread) e.nextElement();
            // Thread.start throws if called twice, so startRunning can only be used once per
            // queue.
            thread.start();
        }
    }
    
    /**
     * This method will stop the message queue
     */
    public void stopQueue() {
    	// Stops consumers after their current message or wait; messages still queued are left
    	// unprocessed.
    	running = false;
    }
}
