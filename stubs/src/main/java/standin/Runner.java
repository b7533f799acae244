// Part of the stand-in Paper server (host) for running and testing ServerBounties; not the real server.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * The console runner: java -jar runner.jar [--data DIR] [--plugins Vault,MultiBank,...] plugin.jar < script
 * Reads one action a line from standard input and prints what the players, the console and the
 * plugin's logger show.
 */
public final class Runner {

    private Runner() {
    }

    public static void main(String[] args) throws IOException {
        File data = new File("run/plugins/ServerBounties");
        List<String> plugins = List.of("Vault");
        File jar = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--data" -> data = new File(args[++i]);
                case "--plugins" -> {
                    String names = args[++i];
                    plugins = names.isBlank() ? List.of() : Arrays.asList(names.split(","));
                }
                default -> jar = new File(args[i]);
            }
        }
        if (jar == null || !jar.isFile()) {
            System.err.println("usage: java -jar runner.jar [--data DIR] [--plugins Vault,MultiBank,CombatLOG,ServerFactions,PlayerSettings] plugin.jar < script");
            System.exit(2);
        }
        URL jarUrl = jar.toURI().toURL();
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        StandinServer server = StandinServer.start(data, plugins, () -> new PluginClassLoader(jarUrl), out);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                server.run(line);
            }
        }
        server.stop();
    }

    /** Loads the plugin jar; its own resources come before any of the host's. */
    private static final class PluginClassLoader extends URLClassLoader {
        PluginClassLoader(URL jar) {
            super(new URL[]{jar}, Runner.class.getClassLoader());
        }

        @Override
        public URL getResource(String name) {
            URL own = findResource(name);
            return own != null ? own : super.getResource(name);
        }
    }
}
