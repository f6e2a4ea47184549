// Stand-in server part: `java -jar paper-standin-<version>-server.jar --dir run [--with Name,Name] plugin.jar ...` starts the
// stand-in server with the plugins and runs each stdin line until "stop" (or ":stop") or the end of input.
package io.papermc.standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        Path dir = Path.of("run");
        List<Path> plugins = new ArrayList<>();
        List<String> standIns = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--dir") && i + 1 < args.length) {
                dir = Path.of(args[++i]);
            } else if (args[i].equals("--with") && i + 1 < args.length) {
                standIns.addAll(List.of(args[++i].split(",")));
            } else {
                plugins.add(Path.of(args[i]));
            }
        }
        StandInServer server = StandInServer.start(dir, plugins, false, standIns);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String command = line.strip();
            if (command.equals("stop") || command.equals(":stop")) {
                break;
            }
            try {
                server.run(line);
            } catch (RuntimeException failure) {
                server.getLogger().log(Level.SEVERE, "Console line failed: " + line, failure);
            }
        }
        server.stop();
        System.exit(0);
    }
}
