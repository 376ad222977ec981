/*
 * Resolves a modpack version string and a few display settings (website and Discord links, their
 * labels, a server name) when the mod is constructed, and keeps them in volatile static fields
 * that other client code reads through static getters. The version comes from a properties file in
 * the config directory, which is created on first run using the version from the bundled resource.
 * A blank or unreadable external value falls back to the bundled one. Separately, a flag plus a
 * timestamp records a login handshake, and the outdated-UI check consumes that flag at most once,
 * within thirty seconds.
 */
package com.fenraren;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FenraRen Client Mod
 * 
 * Responds to server version checks during login with the configured
 * modpack version.
 */
@Mod(FenraRen.MOD_ID)
public class FenraRen {

    public static final String MOD_ID = "fenraren";
    public static final String CHANNEL_NAMESPACE = "fenraren";
    public static final String CHANNEL_PATH = "version_check";
    public static final String VERSION_KEY = "fenraren.version";
    public static final String WEBSITE_URL_KEY = "fenraren.website.url";
    public static final String WEBSITE_LABEL_KEY = "fenraren.website.label";
    public static final String DISCORD_URL_KEY = "fenraren.discord.url";
    public static final String DISCORD_LABEL_KEY = "fenraren.discord.label";
    public static final String SERVER_NAME_KEY = "fenraren.server.name";
    private static final Logger LOGGER = LoggerFactory.getLogger(FenraRen.class);
    private static final String BUNDLED_VERSION_RESOURCE = "fenraren_version.properties";
    private static final String EXTERNAL_VERSION_FILE = "fenraren-client.properties";
    /**
     * Sentinel value: while the field holds "unknown", getModpackVersion retries resolution on
     * every call.
     */
    private static volatile String modpackVersion = "unknown";
    /**
     * Defaults for the display settings; each one is kept when its config key is absent or blank.
     */
    private static volatile String websiteUrl = "https://modpack.example";
    private static volatile String websiteLabel = "Open Modpack Download";
    private static volatile String discordUrl = "https://discord.gg/INVITE_CODE";
    private static volatile String discordLabel = "Join Discord";
    private static volatile String serverName = "ExampleServer";

    // Tracks whether we just received a proxy handshake (for showing custom UI)
    private static volatile long lastHandshakeMillis = 0;
    /**
     * Set by recordProxyHandshake and cleared either when shouldShowEnhancedOutdatedUi consumes it
     * or when it is found to be expired.
     */
    private static final AtomicBoolean showEnhancedOutdatedUi = new AtomicBoolean(false);

    public FenraRen(IEventBus modEventBus) {
        // Resolving here also runs loadClientConfig, so the display fields are filled in as a side
        // effect of this call.
        modpackVersion = resolveModpackVersion();
        LOGGER.info("[FenraRen] Loaded modpack version: {}", modpackVersion);
    }

    public static String getModpackVersion() {
        // Resolve again if the version is still unknown.
        if ("unknown".equals(modpackVersion)) {
            // Each retry reads the files again and may recreate the default config; if neither
            // source yields a version, the value stays "unknown".
            modpackVersion = resolveModpackVersion();
        }
        return modpackVersion;
    }

    public static String getWebsiteUrl() {
        return websiteUrl;
    }

    public static String getDiscordUrl() {
        return discordUrl;
    }

    public static String getWebsiteLabel() {
        return websiteLabel;
    }

    public static String getDiscordLabel() {
        return discordLabel;
    }

    public static String getServerName() {
        return serverName;
    }

    /**
     * Called when we respond to a proxy handshake. Sets the flag for custom UI.
     */
    public static void recordProxyHandshake() {
        // The timestamp is written before the flag is raised, so a reader that sees the flag as
        // true reads this time or a later one.
        lastHandshakeMillis = System.currentTimeMillis();
        showEnhancedOutdatedUi.set(true);
    }

    /**
     * Checks if we should show the enhanced outdated version UI.
     * Returns true if we recently received a proxy handshake (within 30 seconds).
     */
    public static boolean shouldShowEnhancedOutdatedUi() {
        if (!showEnhancedOutdatedUi.get()) {
            return false;
        }
        // For example, a handshake at 10,000 ms checked at 45,000 ms gives 35,000, which exceeds
        // the window, so the flag is cleared and false is returned; exactly 30,000 still passes.
        long ageMs = System.currentTimeMillis() - lastHandshakeMillis;
        // Only show for a reasonable time window (30 seconds)
        if (ageMs > 30_000) {
            showEnhancedOutdatedUi.set(false);
            return false;
        }
        // Reset after first retrieval so UI only shows once per connection attempt
        return showEnhancedOutdatedUi.compareAndSet(true, false);
    }

    private static String resolveModpackVersion() {
        String bundledVersion = readVersionFromBundledResource();

        try {
            Path configPath = FMLPaths.CONFIGDIR.get().resolve(EXTERNAL_VERSION_FILE);
            // Ensures the config directory exists before the existence check and the possible
            // write; this is a no-op if it is already present.
            Files.createDirectories(configPath.getParent());

            // The default file is written only when it is missing, so later user edits are never
            // overwritten; a failed write goes to the catch and the bundled version is used.
            if (!Files.exists(configPath)) {
                writeDefaultExternalConfig(configPath, bundledVersion);
                LOGGER.info("[FenraRen] Created {} with version {}", configPath, bundledVersion);
            }

            // loadClientConfig catches its own errors, so bad display settings do not stop the
            // version from being read below.
            loadClientConfig(configPath);

            String externalVersion = readVersionFromFile(configPath);
            // readVersionFromFile returns an empty trimmed string when the key is absent, so a
            // missing or whitespace-only value falls back to the bundled version.
            if (externalVersion == null || externalVersion.isBlank()) {
                return bundledVersion;
            }

            return externalVersion;
        } catch (Exception e) {
            // Any failure while creating directories, writing or reading lands here, and the
            // display fields keep whatever values they had.
            LOGGER.warn("[FenraRen] Failed reading external version file, using bundled default", e);
            return bundledVersion;
        }
    }

    private static String readVersionFromBundledResource() {
        try (InputStream is = FenraRen.class.getClassLoader()
                .getResourceAsStream(BUNDLED_VERSION_RESOURCE)) {
            if (is != null) {
                Properties props = new Properties();
                props.load(is);
                // A resource that exists but lacks the key gives the same "unknown" result as a
                // missing resource.
                return props.getProperty(VERSION_KEY, "unknown");
            }
        } catch (IOException e) {
            LOGGER.warn("[FenraRen] Failed reading bundled version resource", e);
        }

        return "unknown";
    }

    private static String readVersionFromFile(Path configPath) throws IOException {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(configPath)) {
            props.load(in);
        }

        return props.getProperty(VERSION_KEY, "").trim();
    }

    private static void loadClientConfig(Path configPath) {
        try {
            Properties props = new Properties();
            try (InputStream in = Files.newInputStream(configPath)) {
                props.load(in);
            }

            // Each key is read and trimmed independently; empty string is the default, so absent
            // keys are treated like blank ones.
            String configuredWebsite = props.getProperty(WEBSITE_URL_KEY, "").trim();
            String configuredWebsiteLabel = props.getProperty(WEBSITE_LABEL_KEY, "").trim();
            String configuredDiscord = props.getProperty(DISCORD_URL_KEY, "").trim();
            String configuredDiscordLabel = props.getProperty(DISCORD_LABEL_KEY, "").trim();
            String configuredServerName = props.getProperty(SERVER_NAME_KEY, "").trim();

            if (!configuredWebsite.isBlank()) {
                websiteUrl = normalizeUrl(configuredWebsite);
            }
            if (!configuredWebsiteLabel.isBlank()) {
                websiteLabel = configuredWebsiteLabel;
            }
            if (!configuredDiscord.isBlank()) {
                discordUrl = normalizeUrl(configuredDiscord);
            }
            if (!configuredDiscordLabel.isBlank()) {
                discordLabel = configuredDiscordLabel;
            }
            if (!configuredServerName.isBlank()) {
                serverName = configuredServerName;
            }
        } catch (Exception e) {
            // On failure, fields assigned before the exception keep their new values and the rest
            // keep their previous values.
            LOGGER.warn("[FenraRen] Failed reading client config from {}", configPath, e);
        }
    }

    private static void writeDefaultExternalConfig(Path configPath, String defaultVersion) throws IOException {
        try (BufferedWriter writer = Files.newBufferedWriter(configPath)) {
            writer.write("# FenraRen client version override");
            writer.newLine();
            writer.write("# Update this value in your modpack overrides to change required client version");
            writer.newLine();
            // defaultVersion is written literally, so it can be "unknown" if the bundled resource
            // was absent or lacked the key.
            writer.write(VERSION_KEY + "=" + defaultVersion);
            writer.newLine();
            writer.write(WEBSITE_URL_KEY + "=https://modpack.example");
            writer.newLine();
            writer.write(WEBSITE_LABEL_KEY + "=Open Modpack Download");
            writer.newLine();
            writer.write(DISCORD_URL_KEY + "=https://discord.gg/INVITE_CODE");
            writer.newLine();
            writer.write(DISCORD_LABEL_KEY + "=Join Discord");
            writer.newLine();
            writer.write(SERVER_NAME_KEY + "=ExampleServer");
            writer.newLine();
        }
    }

    private static String normalizeUrl(String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        return "https://" + url;
    }
}
