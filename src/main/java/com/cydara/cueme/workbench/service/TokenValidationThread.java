/*
 * Background thread that checks the session token once per configured validation interval:
 * validateToken while the connection is up, validateOfflineToken otherwise. It loops until the
 * service stops or stopValidation is called.
 */
package com.cydara.cueme.workbench.service;

final class TokenValidationThread extends Thread {

	private WorkbenchService session;
	
	/** set to false when we want to stop */
	private boolean running = true;

	TokenValidationThread(WorkbenchService service)
	{
		super();
		session = service;
	}

	TokenValidationThread(WorkbenchService service, byte dummy)
	{
		this(service);
	}

	/**
	 * wake up from sleep and stop polling
	 * 
	 */
	final synchronized void 
	stopValidation ()
	{
		running = false;
		session.logger.debug ("Service : TokenThread() : stopping. . . ");
		// Wakes run() from its timed wait so the thread ends without sleeping out the interval;
		// notify requires holding this object's monitor, hence synchronized.
		notify ();
	}

    /**
     * check token at the server
     */
	@Override
	public final void
	run()
    {
    	long validityInterval = WorkbenchSettings.getTokenValidationInterval();
    	
        session.logger.debug("Service : TokenThread() : started , sleep.interval = %d", validityInterval);

		int attempt = 1;
        while (session.running && running) 
        {
           session.logger.debug ("Trying to validateToken : attempt # %d", attempt);
    	   try 
           {
           		synchronized (this)
           		{
           			wait (validityInterval);
           		}
           		
        	   // Rechecked after the wait, so a stop during the sleep skips the final validation.
        	   if (running)
        	   {
        		   if (session.connectionOk)
        		   {
        			   session.validateToken ();
        		   }
        		   else
        		   {
        			   session.validateOfflineToken ();
        		   }
        	   }
           }
        	catch (Exception ex)
        	{
         	  // An exception from either validation is logged, and the loop goes on to wait for
         	  // the next interval.
         	  session.logger.error (ex);
        	}
        	
        	++attempt;
        }
    }
}
