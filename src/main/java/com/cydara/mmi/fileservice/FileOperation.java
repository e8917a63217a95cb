/*
 * Names the file operations; get maps a string to its constant, turning the exception valueOf
 * throws on a null or unknown name into NONE.
 */
package com.cydara.mmi.fileservice;

enum FileOperation {
    saveBase64,
    save,
    read,
    delete,
    email,
    print,
    cleanup,
    NONE;

    public static FileOperation get( final String name ) {
        FileOperation value;
        try {
            value = valueOf( name );
        } catch ( Exception ex ) {
            value = FileOperation.NONE;
        }
        return value;
    }
}
