/*
 * Stand-in for com.caldefen.android.internal.vguard.engine.NativeThreatsChecker, whose natives
 * the native library libchecks implements on a device. It looks at this machine for real:
 * listening sockets in /proc/net, SUID/SGID files by their mode bits, su files by existence,
 * and answers in the forms PortsCheck, SUCheck and SuperSUCheck parse.
 */
package stubs;

import android.content.Context;

import com.caldefen.android.internal.vguard.engine.NativeThreatsChecker;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = NativeThreatsChecker.class, isInAndroidSdk = false)
public class ShadowNativeThreatsChecker {

    /** Socket tables and the state that means listening (TCP LISTEN, UDP bound and unconnected). */
    private static final String[][] SOCKET_TABLES = {
            {"tcp", "0A"}, {"tcp6", "0A"}, {"udp", "07"}, {"udp6", "07"}};

    /** Where executables live: Android's system folders and this machine's. */
    private static final String[] BIN_DIRS = {
            "/system/bin", "/system/xbin", "/system/sbin", "/sbin", "/vendor/bin", "/su/bin",
            "/data/local/bin", "/data/local/xbin", "/bin", "/usr/bin", "/usr/sbin", "/usr/local/bin"};

    private static final int S_ISUID = 04000;
    private static final int S_ISGID = 02000;

    /**
     * One "protocol:port:uid" record per listening socket, joined by "@" (PortsCheck reads field 1
     * as the port); null when there are none.
     */
    @Implementation
    protected String listPortUsing(Context ctx) {
        Set<String> records = new LinkedHashSet<>();
        for (String[] table : SOCKET_TABLES) {
            List<String> lines;
            try {
                lines = Files.readAllLines(Paths.get("/proc/net", table[0]));
            } catch (IOException e) {
                continue;
            }
            for (String line : lines.subList(Math.min(1, lines.size()), lines.size())) {
                // sl local_address rem_address st tx:rx tr:when retrnsmt uid ...
                String[] f = line.trim().split("\\s+");
                if (f.length < 8 || !table[1].equals(f[3])) {
                    continue;
                }
                String local = f[1];
                int port = Integer.parseInt(local.substring(local.indexOf(':') + 1), 16);
                records.add(table[0] + ":" + port + ":" + f[7]);
            }
        }
        return records.isEmpty() ? null : String.join("@", records);
    }

    /** Paths of the regular files with the SUID or SGID bit in the executable folders; null when none. */
    @Implementation
    protected String[] findSuidSgidFiles() {
        List<String> found = new ArrayList<>();
        for (String dir : BIN_DIRS) {
            Path path = Paths.get(dir);
            if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                continue;
            }
            try (DirectoryStream<Path> files = Files.newDirectoryStream(path)) {
                for (Path file : files) {
                    if (Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) && (mode(file) & (S_ISUID | S_ISGID)) != 0) {
                        found.add(file.toString());
                    }
                }
            } catch (IOException e) {
                // an unreadable folder holds nothing we can see
            }
        }
        return found.isEmpty() ? null : found.toArray(new String[0]);
    }

    private static int mode(Path file) {
        try {
            return (Integer) Files.getAttribute(file, "unix:mode", LinkOption.NOFOLLOW_LINKS);
        } catch (IOException | UnsupportedOperationException | IllegalArgumentException e) {
            return 0;
        }
    }

    /** True when any of the first count paths exists (a dangling link counts too). */
    @Implementation
    protected boolean checkForSuFiles(String[] paths, int count) {
        if (paths == null) {
            return false;
        }
        for (int i = 0; i < Math.min(count, paths.length); i++) {
            if (paths[i] != null && Files.exists(Paths.get(paths[i]), LinkOption.NOFOLLOW_LINKS)) {
                return true;
            }
        }
        return false;
    }
}
