package com.ericsson.axceldatareader;

/**
 * Map structure that defines offset and steps for x/y/z according to:
 * 
 * <pre>
 * point (0,0,0) -> (xOffset, yOffset, zOffset)
 * x: xOffset + 0*xStep ... xOffset + nrofX*xStep
 * y: yOffset + 0*yStep ... yOffset + nrofY*yStep
 * z: zOffset + 0*zStep ... zOffset + nrofZ*zStep
 * </pre>
 */
public final class MapBinInfo {

    /**
     * Values are stored as given. A zero or negative step is not rejected here.
     */
    private final double xStep;
    private final double yStep;
    private final double zStep;
    /**
     * Offsets are the centre of bin 0. MapTransform maps index 0 back to exactly xOffset and puts
     * the grid edge half a step below it.
     */
    private final double xOffset;
    private final double yOffset;
    private final double zOffset;

    /**
     * Create a new MapBinInfo.
     * 
     * @param xStep x grid distance in units 
     * @param yStep y grid distance in units
     * @param zStep z grid distance in units
     * @param xOffset x corner position in units 
     * @param yOffset y corner position in units
     * @param zOffset z corner position in units
     */
    public MapBinInfo(final double xStep, final double yStep, final double zStep, final double xOffset, final double yOffset, final double zOffset) {
        this.xStep = xStep;
        this.yStep = yStep;
        this.zStep = zStep;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        this.zOffset = zOffset;
    }

    /**
     * @return x grid distance in units
     */
    public final double getXStep() {
        return xStep;
    }

    /**
     * @return y grid distance in units
     */
    public final double getYStep() {
        return yStep;
    }

    /**
     * @return x corner position in units
     */
    public final double getXOffset() {
        return xOffset;
    }

    /** 
     * @return y corner position in units
     */
    public final double getYOffset() {
        return yOffset;
    }

    /**
     * @return z grid distance in units
     */
    public final double getZStep() {
        return zStep;
    }

    /**
     * @return z corner position in units
     */
    public final double getZOffset() {
        return zOffset;
    }

    /**
     * Lists all six values, for logging only.
     */
    @Override
    public String toString() {
        return "MapBinInfo [xStep=" + xStep + ", yStep=" + yStep + ", zStep=" + zStep + ", xOffset=" + xOffset + ", yOffset=" + yOffset + ", zOffset=" + zOffset + "]";
    }

}
