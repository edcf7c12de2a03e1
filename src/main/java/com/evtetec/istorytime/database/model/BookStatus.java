package com.evtetec.istorytime.database.model;

public enum  BookStatus {
    /**
     * Declaration order fixes each constant's ordinal, so reordering shifts the ordinal of every
     * later constant.
     */
    CHANGE_PENDING,
    /** Book is available and in library */
    AVAILABLE,
    /** Book is installed and needs to be updated */
    UPDATE_AVAILABLE,
    /** Book is currently downloading */
    DOWNLOADING,
    /** Book is installed and in library */
    INSTALLED,
    /** Book is installed, but assets need to be downloaded */
    NEEDS_ASSETS,
    /** Invalid book state */
    INVALID
}
