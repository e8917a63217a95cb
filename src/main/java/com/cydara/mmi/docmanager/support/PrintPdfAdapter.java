/*
 * Feeds an already-produced PDF stream to the Android print framework. onLayout and onWrite each
 * check for cancellation and then queue a handler on one static single-thread executor, so layout
 * and write jobs from every adapter instance run one at a time in submission order. Layout reports
 * a document with an unknown page count; write copies the whole source stream into the print
 * descriptor and reports all pages, whatever ranges were asked for. The first write that runs
 * consumes and closes the source and clears the adapter's reference, so a write that starts later
 * finds no source and reports cancellation.
 */
package com.cydara.mmi.docmanager.support;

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

public class PrintPdfAdapter  extends PrintDocumentAdapter {

    private String documentName = "document";
    private InputStream documentSource = null;
    /**
     * Static, so a single worker thread is shared by all adapters and their jobs queue behind one
     * another.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(1);

    public PrintPdfAdapter(String documentName, InputStream documentSource) {
        this.documentName = documentName;
        this.documentSource = documentSource;
    }

    @Override
    public void onLayout(final PrintAttributes oldAttributes,
                         final  PrintAttributes newAttributes,
                         final  CancellationSignal cancellationSignal,
                         final  LayoutResultCallback layoutResultCallback,
                         final  Bundle bundle) {
        // Skips queuing work that is already cancelled; the handler checks again because
        // cancellation can arrive while the job waits in the queue.
        if (cancellationSignal.isCanceled()) {
            layoutResultCallback.onLayoutCancelled();
            return;
        } else {
            executor.submit(new PdfLayoutHandler(documentName,
                    oldAttributes,
                    newAttributes,
                    cancellationSignal,
                    layoutResultCallback,
                    bundle));
        }
    }

    @Override
    public void onWrite(final  PageRange[] pageRanges,
                        final  ParcelFileDescriptor parcelFileDescriptor,
                        final  CancellationSignal cancellationSignal,
                        final  WriteResultCallback writeResultCallback) {
        if (cancellationSignal.isCanceled()) {
            writeResultCallback.onWriteCancelled();
            return;
        } else {
            executor.submit(new PdfWriteHandler(documentSource,
                    pageRanges,
                    parcelFileDescriptor,
                    cancellationSignal,
                    writeResultCallback));
        }
    }

    private class PdfLayoutHandler implements Runnable {
        String documentName = null;
        PrintAttributes oldAttributes = null;
        PrintAttributes newAttributes = null;
        CancellationSignal cancellationSignal = null;
        LayoutResultCallback callback = null;
        Bundle extras = null;

        PdfLayoutHandler(String documentName,
                         PrintAttributes oldAttributes,
                         PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal,
                         LayoutResultCallback callback, Bundle extras) {
            this.documentName = documentName;
            this.oldAttributes = oldAttributes;
            this.newAttributes = newAttributes;
            this.cancellationSignal = cancellationSignal;
            this.callback = callback;
            this.extras = extras;
        }

        @Override
        public void run() {
            // Cancellation may have happened while this job sat in the executor queue.
            if (cancellationSignal.isCanceled()) {
                this.callback.onLayoutCancelled();
                return;
            }
            // The stream is never parsed here, so the page count is left unknown and only the name
            // and content type are supplied.
            PrintDocumentInfo.Builder pdfDocumentBuilder = new PrintDocumentInfo.Builder(documentName);
            pdfDocumentBuilder
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                    .build();
            PrintDocumentInfo info = pdfDocumentBuilder.build();
            // The flag tells the framework whether layout changed: a paper-size change gives true
            // and prompts a new write, while identical attributes give false.
            callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
        }
    }


    private class PdfWriteHandler implements Runnable {
        InputStream source = null;
        PageRange[] pages = null;
        ParcelFileDescriptor destination = null;
        CancellationSignal cancellationSignal = null;
        WriteResultCallback callback = null;

        PdfWriteHandler(InputStream source,
                        PageRange[] pages,
                        ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal,
                        WriteResultCallback callback) {
            this.source = source;
            this.pages = pages;
            this.destination = destination;
            this.cancellationSignal = cancellationSignal;
            this.callback = callback;
        }

        @Override
        public void run() {
            // A null source means an earlier write already consumed and cleared the stream.
            if (cancellationSignal.isCanceled() || source==null) {
                this.callback.onWriteCancelled();
                return;
            }

            FileOutputStream out = null;
            try{
                out = new FileOutputStream(destination.getFileDescriptor());
                byte[] buff = new byte[2*1024];
                int len = 0;
                // The loop stops when read returns 0 or -1; cancellation is checked before each
                // 2048-byte chunk is written.
                while((len=source.read(buff)) > 0) {
                    if (cancellationSignal.isCanceled()==true)
                        break;
                    else {
                        out.write(buff,0,len);
                    }
                }
                // Checked again after the loop so a cancel that broke out early is reported as
                // cancelled, not finished.
                if(cancellationSignal.isCanceled()) {
                    callback.onWriteCancelled();
                }
                else {
                    // The whole file is written, so all pages are reported and the requested page
                    // ranges are ignored.
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                }

             }
             catch (Exception ex) {
                callback.onWriteFailed(ex.getMessage());
             }
             catch(Error ex) {
                callback.onWriteFailed(ex.getMessage());
             }
             finally {
                // Clearing documentSource on the adapter as well means the stream serves a single
                // write only.
                if(source!=null) {
                    try {
                        source.close();
                        source = null;
                    } catch (Exception ex) {}
                    source = null;
                    documentSource = null;
                }
                if(out!=null) {
                    try {
                        out.close();
                    }
                    catch(Exception ex) {}
                }
            }
        }


    }

}
