package com.cydara.mmi.ink.gui;

/**
 * Clears any animation running on the shell's canvas; meant to be posted to the UI thread.
 */
final class ClearAnimationTask implements Runnable {

    private InkShell shell = null;

    /**
     * (Parameterized) Constructor.
     * @param inkShell
     *            the shell whose canvas animation is cleared.
     */
    ClearAnimationTask(InkShell inkShell) {
        
        this.shell = inkShell;
    }

    @Override
    public final void run() {
        
        this.shell.canvas.clearAnimation();
    }
}
