/*
 * Declares a single download method that returns a boolean result to its callers.
 */
package net.daum.android.air.domain;

public interface IDownloadable {
    public boolean download();
}
