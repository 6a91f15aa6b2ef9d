package com.bravovex.rainmusic.listener;

public interface PlaybackControl {

    /**
     * Called when a volume fade-out has finished
     */
    void start();

    /**
     * Called when a volume fade-in has finished
     */
    void stop();
}
