/*
 * Runnable that stops any page load in the shell's web view, then shows the given HTML as UTF-8.
 */
package com.cydara.mmi.signature.shell;

final class LoadDataTask implements Runnable {

	private SignShell shell;
	private String html;

	LoadDataTask(SignShell shell, String html) {
		this.shell = shell;
		this.html = html;
	}

	@Override
	public final void run() {
		shell.browserView.stopLoading();
		shell.browserView.loadData(html,"text/html", "utf-8");
	}
}
