/*
 * Names of container commands, plus NONE as the fallback value.
 */
package com.cydara.mmi.container;

enum CommandType {
    cuemeBroadcast, launchApplication, getAllApplications, getActiveApplications, activeApplications, showWorkbench, exitApplication, getAppConfiguration, appConfiguration, getForegroundApplication, launchApplicationSuccess, launchApplicationFail, startSplash, stopSplash, enableSecureScreen, disableSecureScreen, setBadgeCount, getBadgeCount, clearBadgeCount, incrementBadgeCountBy, decrementBadgeCountBy, NONE;

    /**
     * Matching is case sensitive. valueOf throws on an unknown name or on null, and the catch
     * turns both cases into NONE.
     */
    public static CommandType get( String name ){
        CommandType ret = CommandType.NONE;
        try{
        	ret = CommandType.valueOf(name);
        }catch ( Exception noImplement ){
        	ret = CommandType.NONE;
        }
        return ret;
    }
}
