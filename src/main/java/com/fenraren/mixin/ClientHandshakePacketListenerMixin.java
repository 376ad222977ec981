package com.fenraren.mixin;

import com.fenraren.FenraRen;

import io.netty.buffer.Unpooled;

import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.login.ClientboundCustomQueryPacket;
import net.minecraft.network.protocol.login.ServerboundCustomQueryAnswerPacket;
import net.minecraft.network.protocol.login.custom.CustomQueryAnswerPayload;
import net.minecraft.network.protocol.login.custom.CustomQueryPayload;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Intercepts login custom query packets on the client side to detect
 * the proxy version check and respond with the set modpack version.
 * 
 * Channel: fenraren:version_check
 * Response: custom query answer containing the configured modpack/client version.
 */
@Mixin(ClientHandshakePacketListenerImpl.class)
public class ClientHandshakePacketListenerMixin {

    private static final Logger LOGGER = LoggerFactory.getLogger("FenraRen/Mixin");

    /**
     * Must equal the channel the server sends its query on, or the query falls through to normal
     * handling.
     */
    private static final ResourceLocation FENRAREN_CHANNEL = ResourceLocation.fromNamespaceAndPath(
            FenraRen.CHANNEL_NAMESPACE,
            FenraRen.CHANNEL_PATH);

    @Shadow
    @Final
    private Connection connection;

    /**
     * Injected at HEAD and cancellable so this query is answered here, and the default handling
     * never also answers the same transaction.
     */
    @Inject(method = "handleCustomQuery", at = @At("HEAD"), cancellable = true)
    private void fenraren$onHandleCustomQuery(ClientboundCustomQueryPacket packet, CallbackInfo ci) {
        CustomQueryPayload payload = packet.payload();
        ResourceLocation channelId = payload.id();

        // Queries on any other channel continue to the normal handler unchanged.
        if (!FENRAREN_CHANNEL.equals(channelId)) {
            return;
        }

        // Mark that we received a proxy handshake (triggers custom outdated UI)
        FenraRen.recordProxyHandshake();

        String version = FenraRen.getModpackVersion();
        LOGGER.info("[FenraRen] Received version check from proxy, responding with version: {}", version);

        // Build the response payload with our version
        FriendlyByteBuf responseBuf = new FriendlyByteBuf(Unpooled.buffer());
        // Written as a length-prefixed UTF-8 string, and the server must read it the same way.
        responseBuf.writeUtf(version);

        // Custom payload wrapper for the response
        CustomQueryAnswerPayload answerPayload = new VersionAnswerPayload(responseBuf);

        // Send the custom query answer back to the server
        connection.send(new ServerboundCustomQueryAnswerPacket(packet.transactionId(), answerPayload));

        // Cancel further processing - this is a version check, not a real login query
        ci.cancel();
    }

    /**
     * Custom payload record for sending the version back to the server.
     */
    private record VersionAnswerPayload(FriendlyByteBuf data) implements CustomQueryAnswerPayload {
        @Override
        public void write(FriendlyByteBuf buf) {
            // Copies by index without moving the reader index of data, so writing the payload
            // again yields the same bytes.
            buf.writeBytes(data, data.readerIndex(), data.readableBytes());
        }
    }
}
