/*
 * Background thread that waits one configured poll interval, then asks the service to fetch
 * notifications if the connection is up. It repeats until the service stops or stopPolling is
 * called.
 */
package com.cydara.cueme.workbench.service;

final class NotificationPollingThread extends Thread {

	private WorkbenchService session;
	
	/** set to false when we want to stop */
	private boolean running = true;

	NotificationPollingThread(WorkbenchService service)
	{
		super();
		session = service;
	}

	NotificationPollingThread(WorkbenchService service, byte dummy)
	{
		this(service);
	}

	/**
	 * wake up from sleep and stop polling
	 * 
	 */
	final synchronized void 
	stopPolling ()
	{
		running = false;
		session.logger.debug ("Service : NotifThread() : stopping. . . ");
		// Wakes run() from its timed wait so the thread exits at once instead of after the rest of
		// the interval; the method is synchronized because notify requires holding this object's
		// monitor.
		notify ();
	}

    /**
     * check for notifications
     */
	@Override
	public final void
	run()
    {
    	long pollInterval = WorkbenchSettings.getNotificationsPollInterval();
    	
        session.logger.debug("Service : pollNotifications() : started , sleep.interval = %d", pollInterval);

		int attempt = 1;
        while (session.running && running) 
        {
           session.logger.debug ("Trying to pollNotifications : attempt # %d", attempt);
    	   try 
           {
        	   synchronized (this)
        	   {
        		   wait (pollInterval);
        	   }
        	   
        	   // running is checked again after the wait, so a stop during the sleep does not
        	   // trigger one last fetch.
        	   if (session.connectionOk && running) session.fetchNotifications ();
           }
        	catch (Exception ex)
        	{
         	  session.logger.error (ex);
        	}
        	
        	++attempt;
        }
    }
}
