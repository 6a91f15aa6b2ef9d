package com.bravovex.rainmusic.listener;

/**
 * VolumeFadeIn and VolumeFadeOut call this once, when their fade ends.
 */
public interface FadeListener {

    /**
     * Called when a volume fade-out has finished
     */
    void onFadeOutFinished();

    /**
     * Called when a volume fade-in has finished
     */
    void onFadeInFinished();
}
