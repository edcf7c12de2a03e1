/*
 * Reuses the shared library screen unchanged by subclassing it with an empty body.
 */
package com.evtetec.istorytime.fuhu.activity;

public class LibraryActivity extends com.evtetec.istorytime.activity.LibraryActivity {

}
