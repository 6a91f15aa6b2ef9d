/*
 * Maps each kind of track to the integer code stored on tracks, and back again.
 */
package com.bravovex.rainmusic.type;

public enum TrackType {
    GROUP(0),
    AUDIO_RES(1),
    PLAYLIST(2),
    OWN_AUDIO(3);

    private final int code;

    TrackType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Linear search over the constants: fromCode(3) gives OWN_AUDIO, and a code no constant has,
     * such as 7, gives null.
     */
    public static TrackType fromCode(int code) {
        for (TrackType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }
}
