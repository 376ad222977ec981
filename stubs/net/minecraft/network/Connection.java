// Stand-in for Minecraft's class of this name: it hands each sent packet to the host's consumer.
package net.minecraft.network;

import java.util.function.Consumer;
import net.minecraft.network.protocol.Packet;

public class Connection {
    private final Consumer<Packet> sent;

    public Connection(Consumer<Packet> sent) {
        this.sent = sent;
    }

    public void send(Packet packet) {
        sent.accept(packet);
    }
}
