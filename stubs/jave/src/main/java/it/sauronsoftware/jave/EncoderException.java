/*
 * Stand-in for JAVE 1.0.2 (it.sauronsoftware.jave), which no registry serves.
 * Thrown by Encoder.getInfo when ws.schild:jave-core cannot read the file.
 */
package it.sauronsoftware.jave;

public class EncoderException extends Exception {

    public EncoderException(Throwable cause) {
        super(cause);
    }
}
