// Stand-in for the game server's API (Bukkit/Paper), written for the console host in stubs/consolehost.
package org.bukkit;

public class Location {

    private final double x;
    private final double y;
    private final double z;

    public Location(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Straight-line distance in blocks. */
    public double distance(Location other) {
        // No world check here; Bukkit throws for locations in different worlds.
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
