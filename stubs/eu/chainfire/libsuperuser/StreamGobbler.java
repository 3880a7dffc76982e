/*
 * Stand-in for the libsuperuser library (not served by any registry here): only the listener
 * interface that CEServerService implements.
 */
package eu.chainfire.libsuperuser;

/**
 * Unlike libsuperuser's StreamGobbler, a Thread that reads a stream, this stub only holds the
 * listener.
 */
public class StreamGobbler {

    public interface OnLineListener {
        void onLine(String line);
    }
}
