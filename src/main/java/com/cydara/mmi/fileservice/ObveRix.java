/*
 * Receives file-service events, queues them, and handles three operations: saving a file, saving a
 * base64 image into the component's folder, and deleting a file from app storage. handleEvent only
 * enqueues the event, and the queue calls processMessage, which runs doProcessEvent. Saves are
 * posted to the UI thread as a SaveFileTask, which checks the storage permission before calling
 * saveFile. saveFile validates a JSON target and loads the bytes from base64, a byte array or an
 * app-storage URL. It can turn an image into a PDF, then writes to app storage or to a public
 * external folder. Every outcome is reported back through addFileEvent, so both setIMHandler and
 * init must have run first.
 */
package com.cydara.mmi.fileservice;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.view.Gravity;
import android.widget.Toast;

import com.cydara.cueme.im.IIMComponent;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.queue.MessageProcessor;
import com.cydara.cueme.queue.MessageQueue;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

public class ObveRix implements IIMComponent,MessageProcessor {
    /**
     * SaveFileTask passes this code to requestRuntimePermissions. A failed request raises saveFail
     * only when the code equals this value.
     */
    static int permissionRequestCode=1001;
    /**
     * The three destination keywords are compared case-insensitively in saveFile and SaveFileTask.
     * Any of them selects a public external-storage folder and the WRITE_EXTERNAL_STORAGE check.
     */
    static String downloadsDestination = "DOWNLOADS";
    static String documentsDestination = "DOCUMENTS";
    static String picturesDestination = "PICTURES";
    /**
     * Content types for which a saveAs to a .pdf name turns the image into a one-page PDF. The
     * match is exact, so "image/jpg" or "IMAGE/PNG" is not converted.
     */
    private static List<String> imageMimeTypes = new ArrayList<>();

    /**
     * The saveBase64 operation writes into the folder of this name under app storage. setBase
     * replaces it.
     */
    private String base = "fileService";
    /**
     * Set by setIMHandler. addFileEvent needs it to report every result.
     */
    private IM im = null;
    /**
     * Assigned only in init. Every method logs through it, so init must run before any event is
     * processed.
     */
    Logger logger = null;
    private IApplicationContext appContext;
    /**
     * Hands each IMEvent back to processMessage, so event delivery is separate from the file work.
     */
    private MessageQueue messageQueue = new MessageQueue(this);

    static {
        imageMimeTypes.add("image/png");
        imageMimeTypes.add("image/gif");
        imageMimeTypes.add("image/jpeg");
        imageMimeTypes.add("image/bmp");
    }

    public ObveRix(){
        // The queue starts at construction, before init has supplied logger and appContext.
        messageQueue.startRunning();
    }

    /**
     * Returns the app-storage URL or the absolute public path of the saved file. It returns null
     * when the destination matches neither branch. Invalid input throws an exception, which
     * SaveFileTask turns into a saveFail event.
     */
    String saveFile(String target,Object fileData)throws Exception{
        logger.debug("ObveRix : saveFile() : begin");
        JSONObject targetJosn = new JSONObject(target);

        String destination  = targetJosn.optString("destination",null);
        String fileName  = targetJosn.optString("fileName",null);
        String contentType  = targetJosn.optString("contentType",null);
        String saveAsName  = targetJosn.optString("saveAs",null);

        // Defaults: data is not base64, the system notification is shown, there is no toast, the
        // file is not opened afterwards, and encryption is on. The encryption flag only reaches
        // the app-storage branch.
        boolean isBase64 = targetJosn.optBoolean("isBase64Data",false);
        boolean showLocalNotification = targetJosn.optBoolean("showLocalNotification",true);
        boolean showToastNotification = targetJosn.optBoolean("showToastNotification",false);
        boolean openAfterSaveComplete = targetJosn.optBoolean("openAfterSaveComplete",false);
        boolean encrypt = targetJosn.optBoolean("encryptCuemeDataFile",true);

        // The destination is trimmed here. fileName is only checked for blanks and is reduced to
        // its last segment later.
        if(destination==null || destination.trim().equals("")){
            throw new Exception("Invalid destination path null/emptry.");
        }else{
            destination = destination.trim();
        }

        if(fileName==null || fileName.trim().equals("")){
            throw new Exception("Invalid fileName null/emptry.");
        }

        if(fileData==null){
            throw new Exception("Invalid file data null.");
        }


        // saveAs needs a contentType because that type decides the image-to-PDF step below. The
        // saveAs value replaces fileName; for example, fileName "scan.png" with saveAs "scan.pdf"
        // is saved as "scan.pdf".
        if(saveAsName!=null && saveAsName.trim().length()>0){
            if(contentType == null || contentType.trim().equals("")){
                throw new Exception("Contenty Type is missing in saveAs request.");
            }
            fileName  = saveAsName; //override with new extn and type conversions.
        }


        byte[] data = null;


        // The isBase64 flag wins over the type checks below, so fileData must be a String here or
        // the cast throws.
        if(isBase64){
            logger.debug("ObveRix : saveFile() : decoding base64 data...");
            //base64 decode data using android framework
            String base64Data = (String)fileData;
            // Keeps only the text after the last comma, so "data:image/png;base64,<payload>"
            // becomes "<payload>". A plain base64 string has no comma and is decoded whole.
            int index = base64Data.lastIndexOf(',');
            if(index!=-1){
                base64Data = base64Data.substring(index+1);
            }

            data = Base64.decode(base64Data, Base64.DEFAULT);
            logger.debug("ObveRix : saveFile() : decoding base64 data...done");
        }
        else if(fileData instanceof byte[]){
            logger.debug("ObveRix : saveFile() : file input is byte[].");
            data  = (byte[])fileData;
        }
        else if(fileData instanceof String){//cuemedata path of the file.
            String src  = (String)fileData;
            logger.debug("ObveRix : saveFile() : inputn src : "+src);
            // Only the all-lower and all-upper spellings of the scheme prefix are accepted. Any
            // other source string goes to the invalid-path exception.
            if(src.startsWith("cuemedata://") || src.startsWith("CUEMEDATA://")){
                InputStream is = appContext.readFile(src,null,logger);
                // A null stream from readFile is treated as a missing or unreadable source.
                if(is==null){

                    throw new Exception("Unable to find/read file source. "+src);
                }else{//OK.
                    byte[] buff = new byte[1024];
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Copies in 1 KB chunks until read returns 0 or -1. The source stream is not
                    // closed here.
                    while (true) {
                        int nBytes = is.read(buff);
                        if (nBytes <= 0) break;
                        baos.write(buff, 0, nBytes);
                    }
                    baos.flush();
                    data = baos.toByteArray();
                    baos.close();
                }
            }else{//invalid path

                throw new Exception("Invalid input file path. "+src);
            }

        }


        // The conversion runs only when the saveAs name ends in .pdf or .PDF and contentType is
        // one of the listed image types. For example, "image/png" saved as "x.pdf" is converted,
        // while "application/pdf" saved as "x.pdf" keeps its bytes.
        if(saveAsName!=null && saveAsName.trim().length()>0){
            //convet if pdf and input is content/type image/*
            fileName  = fileNameFromPath(saveAsName);
            logger.debug("ObveRix : saveFile() : saveAs=%s  input.contentType=%s",fileName,contentType);
            if(fileName.trim().endsWith(".pdf") || fileName.trim().endsWith(".PDF")){
                if(contentType!=null && imageMimeTypes.contains(contentType)){
                    logger.debug("ObveRix : saveFile() :  converting image to pdf file...");
                    Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                    // decodeByteArray yields null for bytes that are not a decodable image, and
                    // this is reported as an invalid image.
                    if(bm==null){
                        throw new Exception("Invalid image file. Unable to decode the file.");
                    }
                    Application.getContext();
                    data = convertImageToPdf(bm);
                    logger.debug("ObveRix : saveFile() :  converting image to pdf file...done");
                }else{
                    logger.debug("ObveRix : saveFile() :  saving original pdf file as is.");
                }
            }
        }

        String savedFileName = null;

        // A path-like name keeps only its last segment, for example "a/b/report.pdf" becomes
        // "report.pdf".
        fileName  = fileNameFromPath(fileName);

        logger.debug("ObveRix : saveFile() : fileName="+fileName+" destination="+destination);

        // The lower-case test matches any destination that begins with the scheme name, even
        // without "://". The upper-case test needs the full prefix.
        if(destination.startsWith("cuemedata") || destination.startsWith("CUEMEDATA://")){// save to componbent folder.
            // This local base shadows the field. The join uses exactly one slash: "<dest>/docs" or
            // "<dest>/docs/" with "a.pdf" both give "<dest>/docs/a.pdf".
            String base = destination.trim();
            if(base.trim().endsWith("/")){
                savedFileName = base+fileName;
            }else {
                savedFileName = base+"/"+fileName;
            }
            ByteArrayInputStream is = new ByteArrayInputStream(data);
            logger.debug("ObveRix : saveFile() : saving file onto %s  ...",savedFileName);
            // The stored path returned to the caller is the joined URL built above.
            appContext.saveFile(is,savedFileName,null,encrypt,false,logger);
            logger.debug("ObveRix : checkPermission() : saving file onto %s  ...done",savedFileName);
            is.close();
        }

        else if(destination.equalsIgnoreCase(downloadsDestination) || destination.equalsIgnoreCase(documentsDestination) || destination.equalsIgnoreCase(picturesDestination)){
            //request run time permissions
            logger.error("ObveRix : saveFile() : Saving file to : "+destination);
            // Starts empty and is resolved after the write, because only the toast and the viewer
            // need an Activity.
            Activity activity = null;
            Context context  = Application.getContext();
            logger.debug("ObveRix : checkPermission() : begin");
            boolean hasPermission = true;

            // From API 23, a missing WRITE_EXTERNAL_STORAGE grant starts a request through the
            // context cast to Activity and fails this save with an exception, so the user has to
            // retry after granting. Below 23 the permission is granted at install.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    hasPermission = true;
                    logger.debug("ObveRix : checkPermission() : External storage permission is granted!");
                } else {
                    //                request run time permissions
                    hasPermission = false;
                    logger.debug("ObveRix : checkPermission() : External storage permission is revoked. Requesting for permission.");
                    ((Activity) context).requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            } else { //permission is automatically granted on sdk<23 upon installation
                logger.debug("ObveRix : checkPermission() : end");
            }

            if(!hasPermission){
                logger.error("ObveRix : saveFile() : Writing external storage permission is not granted. Please enable the settings and try agan.");
                throw new Exception("Application permission 'android.Manifest.permission.WRITE_EXTERNAL_STORAGE' not granted. Unable to save the file.");
            }

            File folder = null;
            // The same keyword picks the matching public directory: Downloads, Documents or
            // Pictures.
            if(destination.equalsIgnoreCase(downloadsDestination)){
                folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            }
            else if(destination.equalsIgnoreCase(documentsDestination)){
                folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            }
            else if(destination.equalsIgnoreCase(picturesDestination)){
                folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            }


            logger.debug("ObveRix : saveFile() : saving file=%s onto folder=%s  ...done",fileName,folder.getAbsolutePath());


            //save to disk
            File destFile = createUniqueFile(folder,fileName);
            // Writes all the bytes to the file reserved by createUniqueFile, so an existing file
            // with the same name is not overwritten.
            FileOutputStream fs = new FileOutputStream(destFile);
            fs.write(data);
            fs.close();
            logger.debug("ObveRix : saveFile() : saved file path : %s  ...done",destFile.getAbsolutePath());
            savedFileName = destFile.getAbsolutePath();

            String path = destFile.getAbsolutePath();
            long length = data.length;

            logger.debug("ObveRix : saveFile() : preparing download manager...");
            // Registers the written file as a completed download so that it shows in the system
            // downloads list. showLocalNotification decides whether the completion notification is
            // visible.
            DownloadManager downloadManager = (DownloadManager) Application.getContext().getSystemService(Context.DOWNLOAD_SERVICE);

            // The MIME type is guessed from the extension; for example, "report.pdf" gives
            // application/pdf. An unknown extension falls back to application/octet-stream.
            String mimeType = URLConnection.guessContentTypeFromName(fileName);
            if(mimeType==null){
                mimeType = "application/octet-stream";
            }
            // The returned id is used later to get the content URI for opening the file.
            long id = downloadManager.addCompletedDownload(fileName, "Download Complete", true, mimeType, path, length, showLocalNotification);

            logger.debug("ObveRix : saveFile() : preparing download manager...done");

            String msg = "Saved "+fileName+".";

            // Prefers the delegate context and falls back to the application context when it is
            // null.
            if(activity==null){
                activity  = Application.getDelegateContext();
            }
            if(activity==null){
                activity  = Application.getContext();
            }

            if(showToastNotification) {
                Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
                // The toast is centred, then shifted 25 px horizontally and 400 px vertically.
                toast.setGravity(Gravity.CENTER, 25, 400);
                toast.show();
            }
            // Opens a viewer with ACTION_VIEW on the download's content URI and grants it read
            // access. Any failure, such as no app handling the type, is only logged and the save
            // still counts as successful.
            if(openAfterSaveComplete){
                try {
                    logger.debug("ObveRix : saveFile() : trying to open file after save complete : reference.id="+id+"...");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(downloadManager.getUriForDownloadedFile(id), mimeType);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(intent);
                    logger.debug("ObveRix : saveFile() : trying to open file after save complete : reference.id="+id+"...done");
                }catch (Exception e){
                    logger.debug("ObveRix : saveFile() : trying to open file after save complete : reference.id="+id+"...exception "+e.toString());
                }
            }
        }



        logger.debug("ObveRix : saveFile() : end : savedPath="+savedFileName);
        return savedFileName;
    }

    /**
     * Returns a file in folder whose name is not in use and creates it empty. If the plain name
     * exists, it adds " (n)" before the extension, counting n up from 1. For example, when
     * "report.pdf" and "report (1).pdf" exist, the result is "report (2).pdf"; "notes" becomes
     * "notes (1)".
     */
    private static File createUniqueFile(File folder, String fileName) throws Exception{

        File outfile  = new File(folder,fileName);

        if(outfile.exists()){
            //get extn.
            String first = fileName;
            String extn = "";
            int index = -1;
            // Splits at the last dot, so "a.tar.gz" gives the base "a.tar" and the extension
            // ".gz", which produces "a.tar (1).gz".
            index = fileName.lastIndexOf(".");
            if(index!=-1){
                first = fileName.substring(0,index);
                extn = fileName.substring(index);
            }
            boolean found = false;
            int in = 0;

            while(found == false){
                File file = new File(folder,first+" ("+(++in)+")"+extn);
                found = file.exists();
                if(!found){
                    outfile  = file;
                    break;
                }
            }
        }
        // Creating the empty file reserves the name before the caller writes to it.
        outfile.createNewFile();

        return outfile;
    }



    /**
     * True when any segment split on '/' or '\' equals ".." after trimming. For example,
     * "x/../y.jpg" and "x\ ..\y" are true, while "a..b.jpg" is false. saveBase64 uses it to refuse
     * names that point above the component folder.
     */
    private static boolean hasParentSegment(String path){
        for(String segment : path.split("[/\\\\]")){
            if(segment.trim().equals("..")){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the last '/'-separated segment after dropping one trailing slash: "dir/sub/" gives
     * "sub" and "a/b.png" gives "b.png". Null or blank input gives null, and backslashes are not
     * treated as separators.
     */
    private static String fileNameFromPath(String path){
        if(path!=null && path.trim().length()>0){
            if(path.endsWith("/")){
                path = path.substring(0,path.length()-1);
            }
            int index  = path.lastIndexOf('/');
            if(index!=-1){
                path = path.substring(index+1);
            }
        }else{
            path = null;
        }

        return path;
    }

    /**
     * Packs target and data into a map and passes it, with a PermissionResultHandler, to
     * Application.requestPermissions. The save does not run here. If the request itself throws, a
     * saveFail event with a permission error is raised, but only for the save request code.
     */
    void requestRuntimePermissions(int requestCode, String[] permissions, String target, Object data){
        try {
            HashMap<String, Object> map = new HashMap<>();
            map.put("target", target);
            map.put("data", data);
            Application.requestPermissions(requestCode, permissions, map, new PermissionResultHandler(this, data), logger);
        } catch (Exception e) {
            logger.error("ObveRix : requestRuntimePermissions() : requesting permission failed : exception : %s", e);
            logger.error(e);
            if (requestCode == permissionRequestCode) {
                addFileEvent("saveFail", target, FileServiceException.permissionError.toJsonWithDescription(e.toString()));
            }
        }
    }

    /**
     * Every result leaves as an event of source "x-file" with the given type, the original target
     * and a payload.
     */
    final void addFileEvent(String fileEventType,String target,Object data){
        im.addEvent("x-file",fileEventType,target,data);
    }


    /**
     * Listener registration is not tracked, so this and both remove methods always report success.
     */
    @Override
    public boolean addEventListener(String s, String s1) {
        return true;
    }

    @Override
    public void clearStateInfo() {

    }

    @Override
    public void handleEvent(IMEvent imEvent) {
        // Only enqueues the event, so the caller is not held up by file I/O.
        messageQueue.addMessageToQueue(imEvent);
    }

    @Override
    public void imReady() {
        logger.debug("ObveRix : imReady() : arrived");
        setCuemeReady(true);
        logger.debug("ObveRix : imReady() : setCuemeReady() raised.");
    }

    @Override
    public void init(Hashtable hashtable) throws Exception {
        // Expects the key "appContext" to hold an IApplicationContext. The logger is taken from
        // it, so a missing entry fails here.
        this.appContext = (IApplicationContext)hashtable.get("appContext");
        logger = this.appContext.getLogger("com.cydara.mmi.fileservice");
    }

    @Override
    public void onApplicationBackground() throws Exception {

    }

    @Override
    public void onApplicationForeground() throws Exception {

    }

    @Override
    public void onContainerBackground() throws Exception {

    }

    @Override
    public void onContainerForeground() throws Exception {

    }

    @Override
    public boolean onRestoreState(Hashtable hashtable, JSONObject jsonObject) throws Exception {
        return false;
    }

    @Override
    public JSONObject onSaveState() throws Exception {
        return null;
    }

    @Override
    public boolean removeEventListener(String s, String s1) {
        return true;
    }

    @Override
    public boolean removeEventListeners() {
        return true;
    }

    @Override
    public void setBase(String s) {this.base = s;}

    /**
     * Only logs the flag; no readiness state is stored.
     */
    public synchronized void setCuemeReady(boolean b){
        logger.debug("setCuemeReady() : isCuemeReady flag=%b",b);
    }

    @Override
    public void setIMHandler(IM im) {
        this.im = im;
    }

    @Override
    public void unInit() throws Exception {
        logger.debug("FilseServiceComponent : unInit()");
        // Stops the queue that the constructor started.
        messageQueue.stopQueue();
    }

    @Override
    public int processMessage(Object o) {
        doProcessEvent((IMEvent) o);
        return 0;
    }

    @Override
    public String getBase() {
        return base;
    }

    @Override
    public String getSourceId() {
        return "x-file";
    }

    /**
     * On API 23 and above, returns true as soon as one listed permission is not granted. It
     * returns false below API 23, and false for a null context or a null or empty array.
     */
    public boolean shouldAskPermission(String[] permission){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            boolean shouldAsk  =false;
            Context context = Application.getContext();
            if(context!=null){
                if(permission!=null && permission.length>0){
                    for(int i=0;i<permission.length;i++){
                        int result  = context.checkSelfPermission(permission[i]);
                        if(result!=PackageManager.PERMISSION_GRANTED){
                            shouldAsk = true;
                            break;
                        }
                    }
                }
            }

            return shouldAsk;

        }else{
            return false;
        }
    }

    /**
     * Maps the event type to a FileOperation. saveBase64 and delete run here, synchronously, and
     * raise their own events. save is posted to the UI thread because it can request permissions
     * and show UI.
     */
    public void doProcessEvent(IMEvent imEvent){

        logger.debug("ObveRix : doProcessEvent() :  begin : type = %s",imEvent.getTypeStr());
        String target = imEvent.getTarget();
        Object data = imEvent.getData();
        FileOperation op = FileOperation.get(imEvent.getTypeStr());


        switch (op){
            case saveBase64:{
                String video_ImageName = null;
                target = imEvent.getTarget();
                String imageData = (String) imEvent.getData();
                logger.debug("FilseServiceComponent :  saveBase64Image target=%s", target );

                if(imageData!=null){
                    // The target is the file name. A blank target gets "<current millis>.jpg", but
                    // events still carry the original target.
                    video_ImageName = (StringUtil.isBlank(target))?(new Date().getTime() + ".jpg"):target ;
                    // A name with a ".." segment is refused before anything is decoded or written.
                    if(hasParentSegment(video_ImageName)){
                        raiseSaveBase64ErrorEvent(target ,  "Invalid file name." );
                        logger.error("ERROR, FileService saveBase64 invalid file name." );
                        break;
                    }
                    byte[] originalByte = com.cydara.mmi.util.Base64.decode(imageData);
                    if(originalByte!=null){
                        try{
                            // Writes encrypted into the component's base folder in app storage. On
                            // success the event payload is the file name, not the full URL.
                            boolean isSaved = appContext.saveFile(new ByteArrayInputStream(originalByte), "cuemedata://" + getBase() + File.separator + video_ImageName, null, true, false, logger);
                            if(isSaved){
                                raiseSaveBase64CompleteEvent(target, video_ImageName);
                            }else{
                                raiseSaveBase64ErrorEvent(target ,  "Failed to save decoded Image. "  );
                            }
                        }catch (Throwable t){
                            raiseSaveBase64ErrorEvent(target ,  "Failed to save decoded Image. " + t.getMessage () );
                            logger.error("ERROR, FileService saveBase64 failed. ",t);
                        }

                    }else{
                        raiseSaveBase64ErrorEvent(target ,  "Invalid image data. Base64 Decode returned null." );
                        logger.error("ERROR, FileService failed to decode base64 data." );
                    }
                }else{
                    raiseSaveBase64ErrorEvent(target ,  "ImageData or target is null" );
                }

            }
            break;
            case save:{
                // The application context is used as the Activity that runs SaveFileTask. All save
                // events come from that task.
                Application.getContext().runOnUiThread(new SaveFileTask(this,target,data));
            }
            break;
            case delete:{
                try{
                    String path = target;
                    logger.debug("ObveRix : doProcessEvent()#delete  : target=%s",target);
                    // The target is either JSON with destination and fileName or a plain path. In
                    // the JSON form the path is built from those two fields.
                    if(JSONUtils.isJSON(target)) {
                        JSONObject targetJosn = JSONUtils.getJsonObject(target, logger);
                        String destination = targetJosn.optString("destination", null);
                        String fileName = targetJosn.optString("fileName", null);

                        if (destination == null || destination.trim().equals("")) {
                            throw new Exception("Invalid destination path null/emptry.");
                        } else {
                            // The check is case-insensitive. On failure it raises deleteFail and
                            // the break leaves the switch without throwing.
                            if (!destination.trim().toLowerCase().startsWith("cuemedata://")) {
                                addFileEvent("deleteFail", target, "Invalid 'destination' path must starts with 'cuemdata://'");
                                break;
                            }
                        }

                        if (fileName == null || fileName.trim().equals("")) {
                            throw new Exception("Invalid fileName null/empty.");
                        }
                        destination = destination.trim();
                        // Only the last segment of fileName is kept, so "sub/x.txt" deletes
                        // "<destination>/x.txt".
                        fileName = fileNameFromPath(fileName);//path may be as fileName.
                        String filePath = null;
                        if (destination.trim().endsWith("/")) {
                            filePath = destination + fileName;
                        } else {
                            filePath = destination + "/" + fileName;
                        }
                        path  = filePath;

                    }

                    logger.debug("ObveRix : doProcessEvent()#delete  : deleting file %s...",path);

                    logger.debug("ObveRix : deleteFile() : begin");
                    boolean isDeleted = false;
                    if (path==null || path.trim().equals("")) {
                        throw new Exception("Invali file path null/empty");
                    }

                    // Both target forms must pass this scheme check. Any thrown message becomes
                    // the deleteFail payload in the catch below.
                    if(!path.trim().toLowerCase().startsWith("cuemedata://")){
                        throw new Exception("Invalid file path. Support only cuemedata:// urls for deletion.");
                    }
                    logger.debug("ObveRix : deleteFile() : deleting %s ...",path);
                    isDeleted  = appContext.deleteFile(path.trim(),logger);
                    logger.debug("ObveRix : deleteFile() : deleting %s ...done : isDeleted=%s",path,""+isDeleted);
                    logger.debug("ObveRix : deleteFile() : end");

                    logger.debug("ObveRix : doProcessEvent()#delete  : deleting file %s...done",path);
                    // A false result from deleteFile is reported as a generic deleteFail.
                    if(isDeleted){
                        addFileEvent("deleteSuccess",target,"Success");
                    }else{
                        addFileEvent("deleteFail",target,"Failed to delete the file.");
                    }
                }catch(Exception e){
                    logger.error("ObveRix : doProcessEvent()#delete  : deleting file %s...exception %s",target,e);
                    logger.error(e);
                    addFileEvent("deleteFail",target,e.getMessage());
                }
            }
            break;
        }
    }


    public void raiseSaveBase64CompleteEvent(String target,String msg){
        addFileEvent("saveBase64Complete",target,msg);
    }

    public void raiseSaveBase64ErrorEvent(String target,String msg){
        // The error payload always starts with the fixed base64-failure text.
        addFileEvent("saveBase64Error",target,"Failed to save base64 image. "+msg);
    }

    /**
     * Builds a one-page PDF whose page is the bitmap's pixel width and height, fills it white and
     * draws the image at the origin. Returns the document bytes. The finally block recycles the
     * bitmap it drew and closes the document, even when an exception is rethrown.
     */
    private byte[] convertImageToPdf(Bitmap bm)throws Exception{

        PdfDocument document = null;
        byte[] data = null;
        Paint paint = null;
        try{
            // Create a new document
            document = new PdfDocument();
            // crate a page description
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(bm.getWidth(), bm.getHeight(), 1).create();
            // start a page
            PdfDocument.Page page = document.startPage(pageInfo);
            Canvas canvas = page.getCanvas();
            paint = new Paint();
            paint.setColor(Color.parseColor("#ffffff"));
            canvas.drawPaint(paint);
            // Scaling to the same size keeps the image one-to-one with the page.
            bm = Bitmap.createScaledBitmap(bm, bm.getWidth(), bm.getHeight(), true);
            paint.setColor(Color.BLACK);
            canvas.drawBitmap(bm, 0, 0 , null);
            document.finishPage(page);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            document.writeTo(baos);

            logger.debug("ObveRix : convertImageToPdf() : end");
            // write the document content
            data = baos.toByteArray();
        }catch(Exception e){
            logger.debug("ObveRix : convertImageToPdf() : exception "+e);
            throw e;
        }finally{
            //close the document
            try{
                if(bm!=null){
                    bm.recycle();
                }
            }catch(Exception e){}
            // This is guarded because paint is still null if the failure came before it was
            // created.
            try{
                paint.reset();
            }catch(Exception e){}
            try{
                if(document!=null){
                    document.close();
                }
            }catch(Exception e){}
            try{
                System.gc();
            }catch(Exception e){}
        }
        return  data;
    }
}
