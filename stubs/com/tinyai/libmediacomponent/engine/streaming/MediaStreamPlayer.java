package com.tinyai.libmediacomponent.engine.streaming;

/**
 * Stand-in for the vendor's stream engine (a renderer, not to be had): it only holds the address
 * of the stream it would play.
 */
public class MediaStreamPlayer {
    private final String streamUrl;

    public MediaStreamPlayer(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    @Override
    public String toString() {
        return streamUrl;
    }
}
