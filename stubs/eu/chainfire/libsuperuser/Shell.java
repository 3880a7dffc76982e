/*
 * Stand-in for the libsuperuser library (not served by any registry here): only the members
 * that CEServerService uses. SU.run runs a command in a root shell through su.
 */
package eu.chainfire.libsuperuser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Shell {

    public static class SU {
        /**
         * Writes the command to su's standard input, waits for su to end and returns the lines
         * it printed, or null when su can't be run or fails.
         */
        public static List<String> run(String command) {
            try {
                // Unlike libsuperuser's SU.run, which leaves su's error output out, this stub
                // merges standard error into the returned lines.
                Process process = new ProcessBuilder("su").redirectErrorStream(true).start();
                OutputStream stdin = process.getOutputStream();
                stdin.write((command + "\nexit\n").getBytes("UTF-8"));
                stdin.close();

                List<String> lines = new ArrayList<String>();
                BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
                for (String line = stdout.readLine(); line != null; line = stdout.readLine())
                    lines.add(line);

                return process.waitFor() == 0 ? lines : null;
            } catch (IOException e) {
                return null;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    /** A root shell kept open; CEServerService only declares a field of this type. */
    public static class Interactive {
    }
}
