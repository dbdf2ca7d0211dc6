// Small replacement written for this project for the Fetch2 download library, which no registry
// serves.
package com.tonyodev.fetch2core;

/** A byte range of a download. This replacement downloads in one piece and reports no blocks. */
public interface DownloadBlock {
}
