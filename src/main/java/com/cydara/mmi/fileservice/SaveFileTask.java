/*
 * Runs one save request on the UI thread. For a public destination it first checks the storage
 * permission; if that is missing, it hands off the permission request and returns without saving.
 * Otherwise it calls saveFile and turns the outcome into a saveSuccess or saveFail event.
 */
package com.cydara.mmi.fileservice;

import org.json.JSONObject;

final class SaveFileTask implements Runnable {
    private String target;
    private Object data;
    private ObveRix component;

    SaveFileTask(ObveRix component, String target, Object data){
        this.component = component;
        this.target = target;
        this.data = data;
    }

    @Override
    public final void run() {
        try {
            // The target must be JSON; a parse error reaches the catch as saveFail.
            JSONObject targetJosn = new JSONObject(this.target);
            String destination = targetJosn.optString("destination", null);

            // Only the three public keywords need the permission; app-storage destinations skip
            // this check.
            if(destination != null && (destination.equalsIgnoreCase(component.downloadsDestination) || destination.equalsIgnoreCase(component.documentsDestination) || destination.equalsIgnoreCase(component.picturesDestination))) {
                String permission[] = {"android.permission.WRITE_EXTERNAL_STORAGE"};
                if (component.shouldAskPermission(permission)) {
                    //request for permissions.
                    component.logger.error("ContinuousSpeechRecognitionComponent : doProcessEvent()#start : requires record audio permissions : " + permission);
                    component.requestRuntimePermissions(component.permissionRequestCode, permission, target, data);
                    return;
                }
            }

            component.logger.debug("ObveRix : doProcessEvent()#save  : target=%s  : saving file...", target);
            String filePath  = component.saveFile(target,data);
            component.logger.debug("ObveRix : doProcessEvent()#save  : target=%s  : saving file...done", target);
            // A null path means the destination matched neither branch in saveFile.
            if(filePath!=null){
                component.addFileEvent("saveSuccess",target,filePath);
            }else{
                component.addFileEvent("saveFail",target,"Failed to save file.");
            }

        }catch(Exception e){
            component.logger.error("ObveRix : doProcessEvent()#save  : target=%s  : saving file...exception %s", target, e);
            component.logger.error(e);
            // The exception message, such as a validation error from saveFile, becomes the event
            // payload.
            component.addFileEvent("saveFail",target,e.getMessage());
        }
    }
}
