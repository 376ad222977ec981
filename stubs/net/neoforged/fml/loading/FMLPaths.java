// Stand-in for NeoForge's loader class of this name.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    private Path path;

    /** The host's part, as the loader does at start: every path hangs off the game directory. */
    public static void loadAbsolutePaths(Path gameDir) {
        CONFIGDIR.path = gameDir.resolve("config").toAbsolutePath();
    }

    public Path get() {
        return path;
    }
}
