package com.cydara.cueme.extension;

/**
 * Implemented by the container so a plugin can return data or errors asynchronously after invoke.
 */
public interface IContainerPluginListener {

    /**
     * <b> call by plugin to provide data back to container </b>
     * 
     * @param methodName            -   Name of the method on container
     * @param data                  -   Container data
     */
    void onPluginData(String methodName, String data);

    /**
     * <b> call by plugin to send error back to container </b>
     * 
     * @param errorMsg              -   Plugin error message
     */
    void onPluginError(String errorMsg);

}
