package com.ericsson.axceldatareader;

/**
 * A position in world coordinates, as read from an axcel export.
 */
public class AxcelDataPosition {

    private final double x;
    private final double y;
    private final double z;

    public AxcelDataPosition(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final double getX() {
        return x;
    }

    public final double getY() {
        return y;
    }

    public final double getZ() {
        return z;
    }
}
