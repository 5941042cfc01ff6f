// A stand-in for the server's API (Spigot 1.12, CraftBukkit, ProtocolLib, authlib), written for this plug-in: not the server.
package net.minecraft.server.v1_12_R1;

/** The steering input a client sends while it rides: sideways, forward, jump and sneak (unmount). */
public class PacketPlayInSteerVehicle {
    private final float sideways;
    private final float forward;
    private final boolean jump;
    private final boolean sneak;

    public PacketPlayInSteerVehicle(float sideways, float forward, boolean jump, boolean sneak) {
        this.sideways = sideways;
        this.forward = forward;
        this.jump = jump;
        this.sneak = sneak;
    }

    public float a() { return sideways; }
    public float b() { return forward; }
    public boolean c() { return jump; }
    public boolean d() { return sneak; }
}
