/*
 * Stand-in for JAVE 1.0.2 (it.sauronsoftware.jave), which no registry serves.
 * Only the members DurationUtil calls; the work is handed to ws.schild:jave-core.
 */
package it.sauronsoftware.jave;

import java.io.File;

import ws.schild.jave.MultimediaObject;

public class Encoder {

    /**
     * Reads the media information of a file.
     *
     * @throws EncoderException when the file cannot be read as audio or video
     */
    public MultimediaInfo getInfo(File source) throws EncoderException {
        try {
            return new MultimediaInfo(new MultimediaObject(source).getInfo().getDuration());
        } catch (ws.schild.jave.EncoderException e) {
            throw new EncoderException(e);
        }
    }
}
