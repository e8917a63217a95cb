package com.cydara.mmi.docmanager.support;

import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PDFJsResources {

    private static final String PDFJS_VIEWER_HTML = "resource://pdfviewer/viewer.html";

    private static final String PDF_JS_RESOURCES = "/pdfviewer.zip";

    /**
     * Computed once at class initialization; with a files dir of "/data/files" this yields
     * "/data/files/openstream/resources/pdfviewer/".
     */
    private static final String PDFJS_RESOURCE_DIR = Application.getContext().getFilesDir()+ "/openstream/resources/pdfviewer/";

    private Logger mLogger_ = null;
    private IApplicationContext mAppContext_ = null;

    public PDFJsResources(IApplicationContext appContext , Logger logger) {
        mAppContext_ = appContext;
        mLogger_ = logger;
    }

    public String getPdfJsViewerHtml() {
        return PDFJS_VIEWER_HTML;
    }

    /**
     * When it returns, the result is true: unzipFile either reaches the end of the archive or
     * throws. A missing resource is also reported by throwing, not by returning false.
     */
    public boolean extract() throws Exception {
        mLogger_.debug("PDFJsResources : extract() : begin");

        InputStream src = PDFJsResources.class.getResourceAsStream(PDF_JS_RESOURCES);

        if(src == null )
            throw new Exception("Unable to find " + PDF_JS_RESOURCES + " jar resources.");

        File destination = new File(PDFJS_RESOURCE_DIR);

        boolean success = unzipFile(src,destination);

        mLogger_.debug("PDFJsResources : extract() : end : ");

        return success;
    }


    /**
     * Takes ownership of the caller's stream and closes it in the finally block on every path. A
     * failing entry does not change the result, so true does not mean every file was written.
     */
    private boolean unzipFile(InputStream zipSourceStream, File destination) throws Exception {

        mLogger_.debug("PDFJsResources : unzipFile() : begin");

        ZipInputStream zipIs = null;
        boolean success = false;

        try {

            zipIs = new ZipInputStream(new BufferedInputStream(zipSourceStream));

            ZipEntry zEntry = null;

            while ((zEntry = zipIs.getNextEntry()) != null) {

                FileOutputStream fos = null;

                try {
                    // Entry names are resolved relative to the destination, e.g. "web/viewer.js"
                    // becomes destination/web/viewer.js.
                    File file = new File(destination, zEntry.getName());

                    // Folders are created only when the target is absent; an existing file is
                    // opened and overwritten below.
                    if (!file.exists()) {
                        if (zEntry.isDirectory()) {
                            file.mkdirs();
                            mLogger_.debug("PDFJsResources : unzipFile() : Extracting directory : " + file.getAbsolutePath());
                            continue;
                        } else {
                            if (!file.getParentFile().exists()) {
                                file.getParentFile().mkdirs();
                            }
                        }
                    }

                    mLogger_.debug("PDFJsResources : unzipFile() : Extracting file to : " + file.getAbsolutePath());

                    fos = new FileOutputStream(file);

                    byte[] buffer = new byte[4096];
                    int size;

                    // Read returns -1 at the end of the current entry, not the whole archive, so
                    // this loop copies exactly one entry.
                    while ((size = zipIs.read(buffer)) != -1) {
                        fos.write(buffer, 0, size);
                    }

                    fos.flush();
                } catch (Exception exp) {
                    // A failing entry is logged and skipped; extraction goes on with the next one
                    mLogger_.error("PDFJsResources : unzipFile() : extracting file : " + zEntry.getName() + " failed, exception " + exp.toString());
                    mLogger_.error(exp);
                } finally {
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (Exception exp) {

                    }
                }
            }

            // Reached only when getNextEntry ran out of entries without throwing.
            success = true;
        } catch (Exception exp) {
            mLogger_.error("PDFJsResources : unzipFile() : Exception : " + exp.toString());
            // Rethrown after logging; the finally block below still closes both streams.
            throw exp;
        } finally {
            if (zipIs != null) {
                try {
                    zipIs.close();
                } catch (Exception exp) {

                }
            }
            if (zipSourceStream != null) {
                try {
                    zipSourceStream.close();
                } catch (Exception exp) {

                }
            }
        }

        mLogger_.debug("PDFJsResources : unzipFile() : end");

        return success;
    }

}
