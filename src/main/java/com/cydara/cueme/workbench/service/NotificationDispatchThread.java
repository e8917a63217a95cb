/*
 * Drains the service's pending event queue on its own thread and hands each event to processEvent,
 * until the service's running flag turns false.
 */
package com.cydara.cueme.workbench.service;

final class NotificationDispatchThread extends Thread {

	private WorkbenchService session;
	
	NotificationDispatchThread(WorkbenchService service) 
	{
		super();
		session = service;
	}

    /**
     * dispatch queued service events
     */
	@Override
	public final void
	run()
    {
        while (session.running) 
        {
    	   try 
           {
               ServiceEvent event = session.pollPendingEvent ();

               if (event != null)
               {
                   session.processEvent (event);
               }
               else 
               {
               	synchronized (session.eventLock)
               	{
                       // With no event waiting, it sleeps up to one second on eventLock, so a
                       // notify on that lock wakes it early and a missed notify delays work by at
                       // most a second.
                       session.eventLock.wait (1000);
                   }
               }
           }
        	catch (Exception ex)
        	{
          	  session.logger.error (ex);
        	}
        }
    }
}
