/*
 * Stand-in for JAVE 1.0.2 (it.sauronsoftware.jave), which no registry serves.
 * Holds what ws.schild:jave-core measured; only the duration is used.
 */
package it.sauronsoftware.jave;

public class MultimediaInfo {

    private final long duration;

    MultimediaInfo(long duration) {
        this.duration = duration;
    }

    /**
     * @return the duration in milliseconds
     */
    public long getDuration() {
        return duration;
    }
}
