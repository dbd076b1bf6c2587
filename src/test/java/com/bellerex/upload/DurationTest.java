/*
 * Checks the duration returned for uploads sent with durationFlag 1. A one-second WAV must measure
 * about 1000 ms for both disk and database storage, with upper- or lower-case extensions. A
 * supplied duration is returned as given, and a text file gets an empty duration.
 */
package com.bellerex.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** durationFlag=1: the media length in milliseconds, measured through the JAVE stand-in. */
class DurationTest extends UploadTestSupport {

    /** One second of silence as a WAV file. */
    private static byte[] oneSecondWav() throws IOException {
        // 8000 samples per second, 16-bit, mono, signed, little-endian, so each frame is 2 bytes.
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        // 16000 zero bytes make 8000 frames of 2 bytes, which is exactly one second at 8000 frames
        // per second.
        AudioInputStream audio = new AudioInputStream(new ByteArrayInputStream(new byte[16000]), format, 8000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AudioSystem.write(audio, AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    private JSONObject uploadWithDuration(String fileName, byte[] content, String saveType, String... duration) {
        // Form fields are given as alternating names and values; the duration field is added only
        // when one is passed.
        List<String> fields = new ArrayList<>(List.of("saveType", saveType, "folder", uniqueFolder(), "plicyType", "uuid",
                "folderPolicy", "0", "durationFlag", "1"));
        if (duration.length > 0) {
            fields.addAll(List.of("duration", duration[0]));
        }
        return new JSONObject(post(fileName, content, fields.toArray(new String[0])).getBody());
    }

    private static void assertAboutOneSecond(JSONObject att) {
        long duration = Long.parseLong(att.getString("duration"));
        // Allows 50 ms either way, so 960 passes and 940 fails, and prints the response when the
        // check fails.
        assertTrue(Math.abs(duration - 1000) <= 50, att.toString());
    }

    @Test
    void durationIsMeasuredOnDiskAndInTheDatabase() throws Exception {
        assertAboutOneSecond(uploadWithDuration("one.wav", oneSecondWav(), "1"));
        assertAboutOneSecond(uploadWithDuration("one.wav", oneSecondWav(), "0"));
        assertAboutOneSecond(uploadWithDuration("ONE.WAV", oneSecondWav(), "1"));
        assertAboutOneSecond(uploadWithDuration("ONE.WAV", oneSecondWav(), "0"));
    }

    @Test
    void givenDurationIsKeptAndOtherFilesHaveNone() throws Exception {
        // A supplied "4321" comes back unchanged rather than the measured value near 1000.
        assertEquals("4321", uploadWithDuration("one.wav", oneSecondWav(), "1", "4321").getString("duration"));
        assertEquals("", uploadWithDuration("note.txt", "text".getBytes(), "1").getString("duration"));
    }
}
