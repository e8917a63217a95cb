package com.cydara.cueme.extension;

import android.content.Context;

import com.cydara.mmi.log.Logger;

/**
 * Plugin lifecycle driven by the container: init, then invoke any number of times, then uninit;
 * results go back through the listener.
 */
public interface IContainerPlugin {

    /**
     * <b> call by container to initialize the plugin  </b>
     * 
     * @param ctx - context of the application
     * @param logger - logger associated with application.
     * @param im - IM of the application.
     */
    public void init(Context ctx, Logger logger, String im);

    /**
     * <b> call by container to release the plugin   </b>
     */
    public void uninit();

    /**
     * <b> call by container to invoke the plugin method by passing method-name and input data   </b> 
     * 
     * @param methodName            -   Name of the method on plugin
     * @param inputData             -   input data
     */
    public void invoke(String methodName, String inputData);

    /**
     *
     * <b> sets the listener instance to container plugin  </b>
     * 
     * @param listener  -   Listener implemented in the container
     */
    public void setListener(IContainerPluginListener listener);

}
