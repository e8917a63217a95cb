/*
 * Builds a table indexed by FileOperation ordinal that gives save the case number 1, delete 2 and
 * saveBase64 3, while every other constant keeps the array default 0.
 */
package com.cydara.mmi.fileservice;

final class FileOperationSwitchMap {
    static final int[] $SwitchMap$com$openstream$mmi$fileservice$FileOperation;

    static {
        $SwitchMap$com$openstream$mmi$fileservice$FileOperation = new int[FileOperation.values().length];
        try {
            // Each assignment has its own try, so a constant missing at run time
            // (NoSuchFieldError) leaves only its own slot at 0 and the others are still filled.
            FileOperationSwitchMap.$SwitchMap$com$openstream$mmi$fileservice$FileOperation[FileOperation.save.ordinal()] = 1;
        } catch ( NoSuchFieldError noSuchFieldError) {}
        try {
            FileOperationSwitchMap.$SwitchMap$com$openstream$mmi$fileservice$FileOperation[FileOperation.delete.ordinal()] = 2;
        } catch ( NoSuchFieldError noSuchFieldError2) {}
        try {
            FileOperationSwitchMap.$SwitchMap$com$openstream$mmi$fileservice$FileOperation[FileOperation.saveBase64.ordinal()] = 3;
        } catch ( NoSuchFieldError noSuchFieldError3) {}
    }
}
