/*
 * Feeds a ready-made document stream to the Android print framework as-is. Layout and write
 * requests are checked for cancellation, then handed to one static single-thread executor shared
 * by every adapter, so jobs run one at a time, in submission order, off the calling thread. Layout
 * reports a document with an unknown page count, and write copies the whole stream to the print
 * destination and reports all pages, whatever range was requested.
 */
package com.cydara.mmi.launchapp.support;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PrintPdfAdapter extends PrintDocumentAdapter{

    /**
     * Static, so all instances share one worker thread, and a slow write delays a later layout
     * from any adapter.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(1);
    private String                 documentName     = "document";
    private InputStream            documentSource   = null;

    public PrintPdfAdapter(String docName, InputStream docSrc) {
        this.documentName    = docName;
        this.documentSource  = docSrc;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
        // An already-cancelled request is answered directly instead of being queued.
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
        } else {
            executor.submit(new PdfLayoutHandler(this.documentName, oldAttributes,
                    newAttributes, cancellationSignal, callback, extras));
        }
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
        if (cancellationSignal.isCanceled()) {
            callback.onWriteCancelled();
        } else {
            executor.submit(new PdfWriteHandler(this.documentSource, pages, destination, cancellationSignal, callback));
         }
    }

    /**
     * Snapshot of one layout call's arguments for the worker thread.
     */
    private class PdfLayoutHandler implements Runnable {
        String                     documentName     = null;
        PrintAttributes            oldAttributes    = null;
        PrintAttributes            newAttributes    = null;
        CancellationSignal         cancellationSignal = null;
        LayoutResultCallback       callback           = null;
        Bundle                     extras             = null;

        PdfLayoutHandler(String docName, PrintAttributes oldAttr, PrintAttributes newAttr, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
            this.documentName        = docName;
            this.oldAttributes       = oldAttr;
            this.newAttributes       = newAttr;
            this.cancellationSignal  = cancellationSignal;
            this.callback            = callback;
            this.extras              = extras;
        }
        @Override
        public void run() {
            // Checked again because cancellation can arrive while the job waits in the queue.
            if (this.cancellationSignal.isCanceled()) {
                this.callback.onLayoutCancelled();
                return;
            }

            PrintDocumentInfo.Builder builder = new PrintDocumentInfo.Builder(this.documentName);
            builder.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN).build();

            // The layout counts as changed only when the new attributes differ from the old ones.
            this.callback.onLayoutFinished(builder.build(), !this.newAttributes.equals(this.oldAttributes));
        }
    }

    /**
     * Copies one write call's source stream to its destination descriptor on the worker thread.
     */
    private class PdfWriteHandler implements Runnable {
        InputStream           source = null;
        PageRange[]           pages  = null;
        ParcelFileDescriptor  destination  = null;
        CancellationSignal    cancellationSignal = null;
        WriteResultCallback   callback           = null;

        PdfWriteHandler(InputStream source, PageRange[] pagesRange, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
            this.source              = source;
            this.pages               = pagesRange;
            this.destination         = destination;
            this.cancellationSignal  = cancellationSignal;
            this.callback            = callback;
        }

        @Override
        public void run() {
            // A missing source is reported as a cancel, not a failure.
            if (this.cancellationSignal.isCanceled() || this.source == null) {
                this.callback.onWriteCancelled();
                return;
            }

            FileOutputStream out = null;
            InputStream      in  = this.source;

            try {
                out = new FileOutputStream(this.destination.getFileDescriptor());

                // Copies in 2048-byte chunks, so a 5000-byte document goes as 2048, 2048 and 904
                // bytes before read() returns -1.
                byte[] buf = new byte[2048];
                int bytesRead;

                // Cancellation is tested after each read, so at most one chunk is read and dropped
                // once a cancel arrives.
                while (((bytesRead = in.read(buf)) > 0) && (this.cancellationSignal.isCanceled() == false)) {
                    out.write(buf, 0, bytesRead);
                }

                if (this.cancellationSignal.isCanceled()) {
                    this.callback.onWriteCancelled();
                } else {
                    // The requested page ranges are not applied, and the whole file is reported as
                    // written.
                    this.callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                }
            } catch (Exception ex) {
                this.callback.onWriteFailed(ex.getMessage());
            } catch (Error err) {
                this.callback.onWriteFailed(err.getMessage());
            } finally {
                // Separate try blocks mean that a failure while closing the input still lets the
                // output close.
                try {
                    if (in != null) {
                        in.close();
                        this.source = null;
                    }
                } catch (Exception ex) { }

                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (Exception ex) { }
            }

            return;
        }
    }
}
