package com.cydara.cueme.platform.utils;

/**
 * Stateless helpers; only static methods.
 */
public class Utils {
    
    /**
     * This is a utility method which would compare two lock objects to ensure it refers to a single lock
     * and prevent possibility of creating multiple locks from multiple places for the same block of code.
     * 
     * Note: Not a useful method for runtime checks on locks.
     *       Returns false if both the arguments refer to null.
     *       Returns true only if both the arguments refer to a single lock object. 
     */
    public static final boolean isMatchingLock(Object lock1, Object lock2) {
        boolean isMatched = false;
        
        // Two nulls never count as a match, so an unset lock cannot pass as shared.
        if (lock1 != null && lock2 != null) {
            // Reference identity, not equals, is what proves a single lock object.
            if (lock1 == lock2) {
                isMatched = true;
            }
        }
        return isMatched;
    }
    
}
