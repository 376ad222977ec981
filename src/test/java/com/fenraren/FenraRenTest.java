/*
 * Tests the mod's client config handling and its answer to the login version check. Each test runs
 * inside a fresh game layer, so the woven game classes and FenraRen's static settings start over.
 * The InGameLayer interceptor replaces the normal test call: it points FMLPaths at the test's
 * temporary directory, then runs the same-named method on a copy of this class defined by a new
 * GameLayer. Each test calls start first, which may write the config file and then constructs the
 * mod. It then reads settings through FenraRen's static getters or drives login queries through
 * ExampleLogin.
 */
package com.fenraren;

import static org.junit.jupiter.api.Assertions.*;

import com.fenraren.example.ExampleLogin;
import io.netty.buffer.Unpooled;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.login.ServerboundCustomQueryAnswerPacket;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.GameLayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.*;
import org.junit.jupiter.api.io.TempDir;

@ExtendWith(FenraRenTest.InGameLayer.class)
public class FenraRenTest {
    @TempDir
    Path gameDir;

    /** Runs each test in a new game layer: woven game classes, FenraRen's settings at their defaults. */
    public static class InGameLayer implements InvocationInterceptor {
        @Override
        public void interceptTestMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> test,
                ExtensionContext context) throws Throwable {
            // The host-loaded instance only supplies the injected temporary directory; running it
            // too would exercise classes loaded outside the game layer.
            invocation.skip();
            // FMLPaths is outside net.minecraft and com.fenraren, so the game layer hands it to
            // the host loader and the copy sees this same path, while the copy's own gameDir field
            // stays unset.
            FMLPaths.loadAbsolutePaths(((FenraRenTest) test.getTarget().orElseThrow()).gameDir);
            Class<?> copy = new GameLayer().loadClass(FenraRenTest.class.getName());
            try {
                // Test methods take no parameters, so looking up the name alone finds the copy's
                // method.
                copy.getMethod(test.getExecutable().getName()).invoke(copy.getConstructor().newInstance());
            } catch (InvocationTargetException e) {
                // Unwrapping lets an assertion failure in the copy report as that failure rather
                // than as a reflection error.
                throw e.getCause();
            }
        }
    }

    private static Path configFile() {
        return FMLPaths.CONFIGDIR.get().resolve("fenraren-client.properties");
    }

    /** Writes the config file when one is given, then constructs the mod as the loader does. */
    private static void start(String config) throws Exception {
        // Null leaves no file in place, which is the first-run case where the mod creates the file
        // itself.
        if (config != null) {
            Files.createDirectories(configFile().getParent());
            Files.writeString(configFile(), config);
        }
        new FenraRen(BusBuilder.builder().build());
    }

    private static String bundledVersion() throws Exception {
        Properties bundled = new Properties();
        try (InputStream in = FenraRen.class.getResourceAsStream("/fenraren_version.properties")) {
            bundled.load(in);
        }
        return bundled.getProperty(FenraRen.VERSION_KEY);
    }

    @Test
    public void firstRunCreatesConfigWithBundledVersionAndTheDefaultsInEffect() throws Exception {
        start(null);
        Properties file = new Properties();
        file.load(new StringReader(Files.readString(configFile())));
        assertEquals(bundledVersion(), file.getProperty(FenraRen.VERSION_KEY));
        assertEquals(bundledVersion(), FenraRen.getModpackVersion());
        assertEquals(file.getProperty(FenraRen.WEBSITE_URL_KEY), FenraRen.getWebsiteUrl());
        assertEquals(file.getProperty(FenraRen.DISCORD_LABEL_KEY), FenraRen.getDiscordLabel());
        assertEquals(file.getProperty(FenraRen.SERVER_NAME_KEY), FenraRen.getServerName());
    }

    @Test
    public void existingFileIsKeptAndItsEntriesAppliedWithBlankOnesFallingBack() throws Exception {
        // The blank version, the blank website label and a website URL with no scheme each take a
        // different fallback path.
        String config = "fenraren.version= \nfenraren.website.url=example.org/pack\nfenraren.website.label= \n"
                + "fenraren.discord.url=http://chat.example/x\nfenraren.server.name=Fenra\n";
        start(config);
        // The file is kept exactly as written; the fallbacks change only the values in effect.
        assertEquals(config, Files.readString(configFile()));
        assertEquals(bundledVersion(), FenraRen.getModpackVersion());
        assertEquals("https://example.org/pack", FenraRen.getWebsiteUrl());
        assertEquals("http://chat.example/x", FenraRen.getDiscordUrl());
        assertEquals("Open Modpack Download", FenraRen.getWebsiteLabel());
        assertEquals("Fenra", FenraRen.getServerName());
    }

    @Test
    public void versionCheckIsAnsweredOnceWithTheConfiguredVersionOverTheBundledOne() throws Exception {
        start("fenraren.version=2.5.0\n");
        List<ServerboundCustomQueryAnswerPacket> sent = ExampleLogin.login("fenraren:version_check");
        assertEquals(1, sent.size());
        assertEquals(1, sent.get(0).transactionId());
        // Written twice, the payload gives the same bytes twice.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        sent.get(0).payload().write(buf);
        sent.get(0).payload().write(buf);
        assertEquals("2.5.0", buf.readUtf());
        assertEquals("2.5.0", buf.readUtf());
        // Nothing remains after two strings, so each write adds exactly one length-prefixed string
        // and leaves the payload unchanged for the next write.
        assertEquals(0, buf.readableBytes());
    }

    @Test
    public void otherQueriesReachTheGameHandling() throws Exception {
        start(null);
        List<ServerboundCustomQueryAnswerPacket> sent = ExampleLogin.login("example:other_query");
        assertEquals(1, sent.size());
        assertEquals(1, sent.get(0).transactionId());
        // A null payload shows the query reached the game's own handler, which answers queries it
        // does not understand with no payload, and that the mod left the outdated-screen flag
        // unset.
        assertNull(sent.get(0).payload());
        assertFalse(FenraRen.shouldShowEnhancedOutdatedUi());
    }

    @Test
    public void versionCheckShowsTheOutdatedScreenOnce() throws Exception {
        start(null);
        ExampleLogin.login("fenraren:version_check");
        assertTrue(FenraRen.shouldShowEnhancedOutdatedUi());
        // Reading the flag clears it, so the second read gives false.
        assertFalse(FenraRen.shouldShowEnhancedOutdatedUi());
    }
}
