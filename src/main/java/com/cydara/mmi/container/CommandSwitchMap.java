/*
 * Holds a fixed lookup table from each CommandType ordinal to a number from 1 to 19. The numbers
 * do not follow the declaration order of the enum. Ordinals are read at class initialization, so
 * the numbers stay the same even if the enum is reordered. Each entry sits in its own try that
 * ignores NoSuchFieldError, so a constant that no longer exists only leaves its slot at 0.
 * activeApplications, appConfiguration and NONE have no entry and keep the default 0.
 */
package com.cydara.mmi.container;

final class CommandSwitchMap {

    /**
     * Sized to the number of constants (22) and indexed by ordinal. Any slot not assigned below
     * reads 0.
     */
    static final int[] $SwitchMap$com$openstream$mmi$container$CommandType = new int[CommandType.values().length];

    static {
        try {
            // cuemeBroadcast has ordinal 0 and maps to 1.
            $SwitchMap$com$openstream$mmi$container$CommandType[CommandType.cuemeBroadcast.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$openstream$mmi$container$CommandType[CommandType.launchApplication.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$openstream$mmi$container$CommandType[CommandType.getAllApplications.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$openstream$mmi$container$CommandType[CommandType.getActiveApplications.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {}
        try {
            // showWorkbench has ordinal 5 and maps to 5, even though ordinal 4
            // (activeApplications) has no entry.
            $SwitchMap$com$openstream$mmi$container$CommandType[CommandType.showWorkbench.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$openstream$mmi$container$CommandType[CommandType.exitApplication.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$openstream$mmi$container$CommandType[CommandType.getAppConfiguration.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {}
        try {
            // getForegroundApplication has ordinal 9 but maps to 8, because appConfiguration at
            // ordinal 8 is skipped.
            $SwitchMap$com$openstream$mmi$container$CommandType[CommandType.getForegroundApplication.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {}
        try {
            // startSplash has ordinal 12 but maps to 9, because the launch result constants are
            // numbered last here.
            $SwitchMap$com$openstream$mmi$container$CommandType[CommandType.startSplash.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$openstream$mmi$container$CommandType[CommandType.stopSplash.ordinal()] = 10;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$openstream$mmi$container$CommandType[CommandType.enableSecureScreen.ordinal()] = 11;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$openstream$mmi$container$CommandType[CommandType.disableSecureScreen.ordinal()] = 12;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$openstream$mmi$container$CommandType[CommandType.setBadgeCount.ordinal()] = 13;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$openstream$mmi$container$CommandType[CommandType.getBadgeCount.ordinal()] = 14;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$openstream$mmi$container$CommandType[CommandType.clearBadgeCount.ordinal()] = 15;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$openstream$mmi$container$CommandType[CommandType.incrementBadgeCountBy.ordinal()] = 16;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$openstream$mmi$container$CommandType[CommandType.decrementBadgeCountBy.ordinal()] = 17;
        } catch (NoSuchFieldError ignored) {}
        try {
            // launchApplicationSuccess has ordinal 10 but maps to 18.
            $SwitchMap$com$openstream$mmi$container$CommandType[CommandType.launchApplicationSuccess.ordinal()] = 18;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$openstream$mmi$container$CommandType[CommandType.launchApplicationFail.ordinal()] = 19;
        } catch (NoSuchFieldError ignored) {}
    }
}
