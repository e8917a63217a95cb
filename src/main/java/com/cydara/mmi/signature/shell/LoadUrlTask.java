/*
 * Runnable that logs a URL and loads it into the shell's web view; a load exception is logged
 * instead of escaping run.
 */
package com.cydara.mmi.signature.shell;

final class LoadUrlTask implements Runnable {

	private String url;
	private SignShell shell;

	LoadUrlTask(SignShell shell, String url) {
		this.shell = shell;
		this.url = url;
	}

	@Override
	public final void run() {
		shell.mLogger_.debug("LanriNia : Loading url : %s",url);
		try {
			shell.browserView.loadUrl(this.url);
		} catch (Exception e) {
			shell.mLogger_.error(e);
		}
	}
}
