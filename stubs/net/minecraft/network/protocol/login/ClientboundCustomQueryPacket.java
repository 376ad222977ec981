// Stand-in for Minecraft's class of this name.
package net.minecraft.network.protocol.login;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.login.custom.CustomQueryPayload;

public record ClientboundCustomQueryPacket(int transactionId, CustomQueryPayload payload) implements Packet {
}
