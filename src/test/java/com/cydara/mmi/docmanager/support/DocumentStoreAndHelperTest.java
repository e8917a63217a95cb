/*
 * Tests DocumentStore against a real documentStore.db file in a temporary folder, together with
 * DocumentHelper's static metadata and file-type rules and the /pdfviewer.zip resource. store()
 * opens the database in the test's folder and wraps it in a proxy context, so stores created for
 * different app names in one test use the same database file. The first test uses this to show
 * that rows, lookups and lists are kept per application name.
 */
package com.cydara.mmi.docmanager.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.db.DBManager;
import com.cydara.mmi.db.Database;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;

import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The document store (documentStore.db with /documentQueries.xml), the metadata rules and the PDF viewer package x-docmanager's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class DocumentStoreAndHelperTest {

    /**
     * JUnit creates a new folder for each test and deletes it afterwards, so each test starts
     * without a database file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Logger logger = CuemeLogger.getLogger();

    /**
     * Every call in a test passes the same folder and file name, so the "Mail" and "Maps" stores
     * open the same database.
     */
    private DocumentStore store(String appName) throws Exception {
        final Database db = DBManager.getInstance().getDatabase(tmp.getRoot().getAbsolutePath(), "documentStore.db", null, logger);
        // The dynamic proxy answers only getDataBase with the opened db. Every other
        // IApplicationContext method returns null, and one with a primitive return type would
        // throw, so DocumentStore can use nothing else from the context here.
        IApplicationContext ctx = (IApplicationContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IApplicationContext.class }, (p, m, a) -> m.getName().equals("getDataBase") ? db : null);
        DocumentStore store = new DocumentStore(appName, ctx, logger);
        // initialize runs before the store is handed out; the tests call no other method first.
        store.initialize();
        return store;
    }

    /** download adds or updates a row, show/getContent read it back by column, delete and the list stay per application. */
    @Test
    public void storeKeepsDocumentRowsPerApplication() throws Exception {
        DocumentStore mail = store("Mail");
        DocumentStore maps = store("Maps");
        JSONObject doc = DocumentHelper.createDocument("Mail", "d1", "http://127.0.0.1/a.pdf", "cuemedata://DocStore/a.pdf",
                "a.pdf", "application/pdf", 120, false, new JSONObject("{\"docId\":\"d1\"}"), "", "");
        assertFalse(mail.isDocumentExist("d1"));
        assertTrue(mail.addDocument(doc));
        assertTrue(mail.isDocumentExist("d1"));
        // The same docId under another application name is not found, so existence is checked per
        // application.
        assertFalse(maps.isDocumentExist("d1"));

        // Changes the original location and the size, then updates. The row is overwritten rather
        // than added, since getAllDocuments later still returns 1.
        doc.put("originalFileLocation", "cuemedata://DocStore/b.pdf").put("fileSize", 7);
        assertTrue(mail.updateDocument(doc));
        JSONObject read = mail.getDocumentDetails("d1");
        assertEquals("d1", read.getString("docId"));
        assertEquals("a.pdf", read.getString("fileName"));
        // The remote location set at creation survives the update, because the update did not
        // change it.
        assertEquals("http://127.0.0.1/a.pdf", DocumentHelper.readDocumentRemoteLocation(read, null));
        assertEquals("cuemedata://DocStore/b.pdf", DocumentHelper.readOriginalFileLocation(read, null));
        assertEquals("7", read.getString("fileSize"));
        assertEquals("application/pdf", read.getString("mimeType"));
        assertFalse(read.getString("timeOfDownload").isEmpty());

        assertTrue(mail.setAppMetadata("d1", "{\"tag\":\"x\"}"));
        // An unknown docId returns false and adds no row.
        assertFalse(mail.setAppMetadata("nope", "{}"));
        assertEquals("{\"tag\":\"x\"}", mail.getDocumentDetails("d1").getString("appMetadata"));
        assertEquals(1, mail.getAllDocuments().length());
        assertEquals(0, maps.getAllDocuments().length());

        // After deletion, getDocumentDetails returns null for that id rather than an empty object.
        assertTrue(mail.deleteDocument("d1"));
        assertNull(mail.getDocumentDetails("d1"));
    }

    /** download's forcedownload flag and loadUrl's PDF / office document tests. */
    @Test
    public void metadataAndTypeRules() throws Exception {
        // The flag is read from "forcedownload"; when that key is absent, the default passed in
        // (false) is returned.
        assertTrue(DocumentHelper.readForceDownload(new JSONObject("{\"forcedownload\":true}"), false));
        assertFalse(DocumentHelper.readForceDownload(new JSONObject("{\"mimeType\":true}"), false));

        // Runs before every type check below.
        DocumentHelper.populateExension(logger);
        // A PDF is recognised from its mime type alone, or from the extension of a URL in any case
        // (".PDF"), with the other arguments null.
        assertTrue(DocumentHelper.isPdfFile("application/pdf", "report", null, logger));
        assertTrue(DocumentHelper.isPdfFile(null, null, "http://127.0.0.1/x/report.PDF", logger));
        // With only a file name, the extension decides: ".docx" is a Word file and not a PDF.
        assertFalse(DocumentHelper.isPdfFile(null, "report.docx", null, logger));
        assertTrue(DocumentHelper.isDocFile(null, "report.docx", null, logger));
        assertTrue(DocumentHelper.isPPTFile(null, null, "deck.ppt", logger));
        assertTrue(DocumentHelper.isExcelFile(null, "sheet.xlsx", null, logger));
        assertFalse(DocumentHelper.isExcelFile(null, "report.pdf", null, logger));
    }

    /** resource://pdfviewer/viewer.html comes out of /pdfviewer.zip: the page, its glue and every script and style it loads are there. */
    @Test
    public void pdfViewerZipHoldsThePageAndWhatItLoads() throws Exception {
        Set<String> names = new HashSet<>();
        String page = null;
        // Records every entry name and keeps the text of viewer.html. readAllBytes on a
        // ZipInputStream reads only the current entry.
        try (ZipInputStream zip = new ZipInputStream(PDFJsResources.class.getResourceAsStream("/pdfviewer.zip"))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
                names.add(e.getName());
                if (e.getName().equals("viewer.html")) {
                    page = new String(zip.readAllBytes(), "UTF-8");
                }
            }
        }
        // Every src or href value in viewer.html must be an entry in the zip; the failure message
        // is the reference that is not there.
        Matcher m = Pattern.compile("(?:src|href)=\"([^\"]+)\"").matcher(page);
        int refs = 0;
        for (; m.find(); refs++) {
            assertTrue(m.group(1), names.contains(m.group(1)));
        }
        // Exactly four references are counted, so adding or removing a script or style in the page
        // changes this number.
        assertEquals(4, refs);
        // These entries are checked by name, apart from the page's own src and href references.
        assertTrue(names.contains("build/pdf.worker.min.js"));
        assertTrue(names.contains("cmaps/78-EUC-H.bcmap") && names.contains("standard_fonts/FoxitFixed.pfb"));
    }
}
