package co.altaria.cocoalink.utility;

/**
 * Called when more data should be loaded.
 */

public interface OnLoadMoreDataListener {
    /**
     * Takes no arguments, so any paging state stays with the implementer.
     */
    void onLoadData();
}
