// The start: the host's part. main points the paths at the game directory and runs run() on
// this class as the stand-in loader's game layer defines it, where the game classes are woven.
package com.fenraren.example;

import com.fenraren.FenraRen;
import io.netty.buffer.Unpooled;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.login.ClientboundCustomQueryPacket;
import net.minecraft.network.protocol.login.ServerboundCustomQueryAnswerPacket;
import net.minecraft.network.protocol.login.custom.CustomQueryPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.GameLayer;

public class ExampleLogin {

    public static void main(String[] args) throws Exception {
        FMLPaths.loadAbsolutePaths(Path.of(args[0]));
        new GameLayer().loadClass(ExampleLogin.class.getName()).getMethod("run").invoke(null);
    }

    /** Constructs the mod and, as the proxy, sends two queries; prints the answers and settings. */
    public static void run() {
        new FenraRen(BusBuilder.builder().build());
        for (ServerboundCustomQueryAnswerPacket answer : login("fenraren:version_check", "example:other_query")) {
            // Read as the server reads it.
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            if (answer.payload() != null) {
                answer.payload().write(buf);
            }
            System.out.println("answer to transaction " + answer.transactionId() + ": "
                    + (answer.payload() == null ? "no payload" : "version " + buf.readUtf()));
        }
        System.out.println("server name: " + FenraRen.getServerName());
        System.out.println("website: " + FenraRen.getWebsiteLabel() + " -> " + FenraRen.getWebsiteUrl());
        System.out.println("discord: " + FenraRen.getDiscordLabel() + " -> " + FenraRen.getDiscordUrl());
        System.out.println("shouldShowEnhancedOutdatedUi: " + FenraRen.shouldShowEnhancedOutdatedUi()
                + ", then " + FenraRen.shouldShowEnhancedOutdatedUi());
    }

    /** Queries on "namespace:path" channels, transaction ids 1, 2, ...; returns the client's answers. */
    public static List<ServerboundCustomQueryAnswerPacket> login(String... channels) {
        List<ServerboundCustomQueryAnswerPacket> sent = new ArrayList<>();
        ClientHandshakePacketListenerImpl listener = new ClientHandshakePacketListenerImpl(
                new Connection(packet -> sent.add((ServerboundCustomQueryAnswerPacket) packet)));
        for (int i = 0; i < channels.length; i++) {
            String[] id = channels[i].split(":");
            listener.handleCustomQuery(new ClientboundCustomQueryPacket(i + 1, new CustomQueryPayload() {
                @Override
                public ResourceLocation id() {
                    return ResourceLocation.fromNamespaceAndPath(id[0], id[1]);
                }

                @Override
                public void write(FriendlyByteBuf buf) {
                }
            }));
        }
        return sent;
    }
}
