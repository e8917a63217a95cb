/*
 * Wipes an InkCanvas by dropping the current path, stored paths, pending points, trace start,
 * source bitmap and image, then asks the view to redraw.
 */
package com.cydara.mmi.ink.gui;

final class ClearCanvasTask implements Runnable {

    private InkCanvas canvas = null;
    
    
    /**
     * 
     * @param canvasComponent
     *            Target InkCanvas instance
     */
    ClearCanvasTask(InkCanvas canvasComponent) {
        this.canvas = canvasComponent;
    }

    @Override
    public final void run() {
        
        this.canvas.logger.debug("clearing canvas...");
        this.canvas.mPath.reset();
        
        this.canvas.pathList.clear();
        
        // A fresh buffer replaces the old one rather than emptying it in place.
        this.canvas.pendingPoints = new StringBuffer();
       
        InkCanvas.resetTraceStart(this.canvas, null);
        
        InkCanvas.resetSourceBitmap(this.canvas, null);
        
        InkCanvas.resetImage(this.canvas, null);
        
        this.canvas.invalidate();
    }
}
