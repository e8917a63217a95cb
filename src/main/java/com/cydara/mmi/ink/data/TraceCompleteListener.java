package com.cydara.mmi.ink.data;

/*
 * It Acts as a listener for Trace complete callback.
 */
final class TraceCompleteListener implements TracePlayerThread.TraceCompleteCallback {
	private InkHandler inkHandler;
	
	TraceCompleteListener(InkHandler handler) {
		inkHandler = handler;
	}
	
	@Override
	public final void onPlayComplete() {
		inkHandler.logger.debug("trace play complete ");
		inkHandler.onTaskComplete();
	}
}
