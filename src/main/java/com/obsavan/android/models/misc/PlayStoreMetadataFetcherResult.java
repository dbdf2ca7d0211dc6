package com.obsavan.android.models.misc;

/**
 * The Class PlayStoreMetadataFetcherResult.
 */
public class PlayStoreMetadataFetcherResult {
}
