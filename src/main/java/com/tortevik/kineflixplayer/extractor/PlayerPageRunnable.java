/*
 * A Runnable posted to the extractor's main-thread handler. Index 0, posted with the delay by
 * setupWebView, runs the timeout check. Any other index, posted as 1 by start, loads the page.
 */
package com.tortevik.kineflixplayer.extractor;

public final class PlayerPageRunnable implements Runnable {
    public final int index;
    public final PlayerPageExtractor extractor;

    public PlayerPageRunnable(PlayerPageExtractor extractor, int index) {
        this.index = index;
        this.extractor = extractor;
    }

    @Override
    public final void run() {
        switch (index) {
            case 0:
                PlayerPageExtractor.onTimeout(extractor);
                break;
            default:
                PlayerPageExtractor.startLoadingPage(extractor);
                break;
        }
    }
}
