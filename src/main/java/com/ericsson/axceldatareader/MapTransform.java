package com.ericsson.axceldatareader;

/**
 * MapTransform provides the transformation between world coordinates and
 * bin-indices. Any attempt to set an out-of-range world coordinate or a
 * bin-index which is out of the grid will result in an IllegalArgumentException.
 */
public class MapTransform {

    /**
     * MapDataAccessor interface defined by {@link MapTransform} for validation
     * and transformation purpose.
     */
    public interface MapDataAccessor {

        /**
         * @return number of x-bins
         */
        int getNrofBinsX();

        /**
         * @return number of y-bins
         */
        int getNrofBinsY();

        /**
         * @param xBinIndex index of x-bin
         * @param yBinIndex index of y-bin
         * @return number of z-bins (depends on xy-indices)
         */
        int getNrofZBins(int xBinIndex, int yBinIndex);

    }

    /**
     * Bin-index checks ask the accessor on every call. The coordinate limits below are fixed at
     * construction from the counts the accessor had at that time.
     */
    private final MapDataAccessor mapDataAccessor;
    private final MapBinInfo binInfo;

    private final double minX;
    private final double maxX;
    private final double minY;
    private final double maxY;

    private final double minZ;

    /**
     * Creates a MapTransform instance for given {@link MapDataAccessor} and
     * {@link MapBinInfo}
     * 
     * @param aMapDataAccessor instance in charge of the map data access for validation and transformations
     * @param aBinInfo         instance with map grid information
     */
    public MapTransform(final MapDataAccessor aMapDataAccessor, final MapBinInfo aBinInfo) {
        if (aMapDataAccessor == null) {
            throw new NullPointerException("aMapDataAccessor cannot be null");
        }
        if (aBinInfo == null) {
            throw new NullPointerException("aBinInfo cannot be null");
        }
        this.mapDataAccessor = aMapDataAccessor;
        this.binInfo = aBinInfo;

        // The grid edge lies half a step outside the first and last bin centres. For example,
        // offset 100, step 10 and 5 bins give minX 95 and maxX 145.
        this.minX = binInfo.getXOffset() - binInfo.getXStep() / 2.0d;
        this.maxX = (mapDataAccessor.getNrofBinsX() - 1) * binInfo.getXStep() + binInfo.getXOffset() + binInfo.getXStep() / 2.0d;
        this.minY = binInfo.getYOffset() - binInfo.getYStep() / 2.0d;
        this.maxY = (mapDataAccessor.getNrofBinsY() - 1) * binInfo.getYStep() + binInfo.getYOffset() + binInfo.getYStep() / 2.0d;

        // Only the lower z limit is fixed. The upper limit depends on the xy column, so getMaxZ
        // computes it per call.
        this.minZ = binInfo.getZOffset() - binInfo.getZStep() / 2.0d;
    }

    /**
     * @param xBinIndex the bin index to get the x coordinate for
     * @return x world coordinate for given bin-index
     * @throws IllegalArgumentException if xBinIndex out of grid range
     */
    public double toXCoordinate(final int xBinIndex) {
        if (!isValidBinX(xBinIndex)) {
            throw new IllegalArgumentException("xBinIndex=" + xBinIndex + " is not within range [0, " + (mapDataAccessor.getNrofBinsX() - 1) + "]");
        }
        // This equals xOffset + index * step, so with offset 100 and step 10, index 2 gives 120.
        return minX + binInfo.getXStep() / 2.0d + xBinIndex * binInfo.getXStep();
    }

    /**
     * @param xCoordinate the world coordinate to get the bin index for
     * @return x bin index for given world coordinate
     * @throws IllegalArgumentException if xCoordinate out of grid range
     */
    public int toXBinIndex(final double xCoordinate) {
        if (!isValidXCoordinate(xCoordinate)) {
            throw new IllegalArgumentException("aXCoordinate=" + xCoordinate + " is not within range [" + getMinX() + ", " + getMaxX() + "]");
        }

        // Rounds to the nearest bin centre, and a boundary rounds up: 115 gives bin 2. The clamp
        // is needed at the top edge: 145 gives 4.5, which rounds to 5 and is pulled back to 4.
        return clamp(0, (int) Math.round((xCoordinate - binInfo.getXOffset()) / binInfo.getXStep()), mapDataAccessor.getNrofBinsX() - 1);
    }

    /**
     * @param yBinIndex the bin index to get the y coordinate for
     * @return y world coordinate for given bin-index
     * @throws IllegalArgumentException if yBinIndex out of grid range
     */
    public double toYCoordinate(final int yBinIndex) {
        if (!isValidBinY(yBinIndex)) {
            throw new IllegalArgumentException("yBinIndex=" + yBinIndex + " is not within range [0, " + (mapDataAccessor.getNrofBinsY() - 1) + "]");
        }
        return minY + binInfo.getYStep() / 2.0d + yBinIndex * binInfo.getYStep();
    }

    /**
     * @param yCoordinate the world coordinate to get the bin index for
     * @return y bin index for given world coordinate
     * @throws IllegalArgumentException if yCoordinate out of grid range
     */
    public int toYBinIndex(final double yCoordinate) {
        if (!isValidYCoordinate(yCoordinate)) {
            throw new IllegalArgumentException("aYCoordinate=" + yCoordinate + " is not within range [" + getMinY() + ", " + getMaxY() + "]");
        }
        return clamp(0, (int) Math.round((yCoordinate - binInfo.getYOffset()) / binInfo.getYStep()), mapDataAccessor.getNrofBinsY() - 1);
    }

    /**
     * @param xBinIndex the bin index to get the x coordinate for
     * @param yBinIndex the bin index to get the y coordinate for
     * @param zBinIndex the bin index to get the z coordinate for
     * @return z world coordinate for given bin-index
     * @throws IllegalArgumentException if zBinIndex is out of grid range for given x/y indices
     */
    public double toZCoordinate(final int xBinIndex, final int yBinIndex, final int zBinIndex) {
        if (!isValidBinX(xBinIndex)) {
            throw new IllegalArgumentException("xBinIndex=" + xBinIndex + " is not within range [0, " + (mapDataAccessor.getNrofBinsX() - 1) + "]");
        }
        if (!isValidBinY(yBinIndex)) {
            throw new IllegalArgumentException("yBinIndex=" + yBinIndex + " is not within range [0, " + (mapDataAccessor.getNrofBinsY() - 1) + "]");
        }

        // Read before the check only so the message can show the column's range.
        int nrofZBins = mapDataAccessor.getNrofZBins(xBinIndex, yBinIndex);
        if (!isValidBinZ(xBinIndex, yBinIndex, zBinIndex)) {
            throw new IllegalArgumentException("zBinIndex=" + zBinIndex + " is not within range [0, " + (nrofZBins - 1) + "]");
        }
        // The per-column z count only bounds the index. The coordinate formula is the same for
        // every column.
        return minZ + binInfo.getZStep() / 2.0d + zBinIndex * binInfo.getZStep();
    }

    /**
     * @param xCoordinate the world coordinate to get the bin index for
     * @param yCoordinate the world coordinate to get the bin index for
     * @param zCoordinate the world coordinate to get the bin index for
     * @return z bin index for given world coordinate
     * @throws IllegalArgumentException if zCoordinate out of grid range for given x/y coordinates
     */
    public int toZBinIndex(final double xCoordinate, final double yCoordinate, final double zCoordinate) {
        // Also validates x and y, and throws if any of the three is out of range.
        return toBinIndices(xCoordinate, yCoordinate, zCoordinate)[2];
    }

    /**
     * Transforms world coordinates into bin-indices.
     * 
     * @param xCoordinate the world coordinate to get x bin index for
     * @param yCoordinate the world coordinate to get y bin index for
     * @param zCoordinate the world coordinate to get z bin index for
     * @return an integer array containing corresponding x, y and z indices.
     * @throws IllegalArgumentException if one of the world coordinates is out of grid range
     */
    public int[] toBinIndices(final double xCoordinate, final double yCoordinate, final double zCoordinate) {
        int[] binIndices = new int[3];
        binIndices[0] = toXBinIndex(xCoordinate);
        binIndices[1] = toYBinIndex(yCoordinate);
        // The number of z bins depends on the xy bin the coordinates fall in, so x and y must be
        // resolved first.
        int nrofZBins = mapDataAccessor.getNrofZBins(binIndices[0], binIndices[1]);
        if (!isValidZCoordinate(binIndices[0], binIndices[1], zCoordinate)) {
            double maxZ = getMaxZ(binIndices[0], binIndices[1]);
            throw new IllegalArgumentException("zCoordinate=" + zCoordinate + " is not within range [" + getMinZ() + ", " + maxZ + "]");
        }
        // Clamped for the same top-edge rounding as x and y.
        binIndices[2] = clamp(0, (int) Math.round((zCoordinate - binInfo.getZOffset()) / binInfo.getZStep()), nrofZBins - 1);
        return binIndices;
    }

    /**
     * @return smallest valid x coordinate
     */
    public double getMinX() {
        return minX;
    }

    /**
     * @return highest valid x coordinate
     */
    public double getMaxX() {
        return maxX;
    }

    /**
     * @return smallest valid y coordinate
     */
    public double getMinY() {
        return minY;
    }

    /**
     * @return highest valid y coordinate
     */
    public double getMaxY() {
        return maxY;
    }

    /**
     * @return smallest valid z coordinate
     */
    public double getMinZ() {
        return minZ;
    }

    /**
     * @param xBinIndex the bin index to get the max z coordinate for
     * @param yBinIndex the bin index to get the max z coordinate for
     * @return highest valid z coordinate for given arguments
     */
    public double getMaxZ(final int xBinIndex, final int yBinIndex) {
        // Computed as the last z-bin centre plus half a step. For example, 4 bins, step 3 and
        // offset 0 give 3 * 3 + 1.5 = 10.5.
        return (mapDataAccessor.getNrofZBins(xBinIndex, yBinIndex) - 1) * binInfo.getZStep() + binInfo.getZOffset() + binInfo.getZStep() / 2.0d;
    }

    /**
     * @param xCoordinate the world coordinate to check
     * @param yCoordinate the world coordinate to check
     * @return true if xCoordinate and yCoordinate are within valid range for x and y
     * @see #isValidXCoordinate(double)
     * @see #isValidYCoordinate(double)
     */
    public boolean isValidCoordinate(final double xCoordinate, final double yCoordinate) {
        return isValidXCoordinate(xCoordinate) && isValidYCoordinate(yCoordinate);
    }

    /**
     * @param xCoordinate the world coordinate to check
     * @param yCoordinate the world coordinate to check
     * @param zCoordinate the world coordinate to check
     * @return true if all coordinates are within valid range for x, y and z
     * @see #isValidXCoordinate(double)
     * @see #isValidYCoordinate(double)
     * @see #isValidZCoordinate(int, int, double)
     */
    public boolean isValidCoordinate(final double xCoordinate, final double yCoordinate, final double zCoordinate) {
        // The && short-circuits, so toXBinIndex and toYBinIndex, which throw out of range, are
        // only reached once x and y are valid.
        return isValidXCoordinate(xCoordinate) && isValidYCoordinate(yCoordinate) && isValidZCoordinate(toXBinIndex(xCoordinate), toYBinIndex(yCoordinate), zCoordinate);
    }

    /**
     * @param xCoordinate the world coordinate to check
     * @return true if xCoordinate is within valid range for x
     * @see #getMinX()
     * @see #getMaxX()
     */
    public boolean isValidXCoordinate(final double xCoordinate) {
        // Inclusive at both ends, so both grid edges are valid.
        return xCoordinate >= getMinX() && xCoordinate <= getMaxX();
    }

    /**
     * @param yCoordinate the world coordinate to check
     * @return true if yCoordinate is within valid range for y
     * @see #getMinY()
     * @see #getMaxY()
     */
    public boolean isValidYCoordinate(final double yCoordinate) {
        return yCoordinate >= getMinY() && yCoordinate <= getMaxY();
    }

    /**
     * @param xBinIndex the bin index of x to check for given zCoordinate
     * @param yBinIndex the bin index of y to check for given zCoordinate
     * @param zCoordinate the world coordinate to check
     * @return true if zCoordinate is within valid range for z for given x and y indices
     * @see #getMinZ()
     * @see #getMaxZ(int, int)
     */
    public boolean isValidZCoordinate(final int xBinIndex, final int yBinIndex, final double zCoordinate) {
        return zCoordinate >= getMinZ() && zCoordinate <= getMaxZ(xBinIndex, yBinIndex);
    }

    /**
     * @param xBinIndex the bin index to check
     * @param yBinIndex the bin index to check
     * @return true for valid bin-indices
     * @see #isValidBinX(int)
     * @see #isValidBinY(int)
     */
    public boolean isValidBin(final int xBinIndex, final int yBinIndex) {
        return isValidBinX(xBinIndex) && isValidBinY(yBinIndex);
    }

    /**
     * @param xBinIndex the bin index to check
     * @param yBinIndex the bin index to check
     * @param zBinIndex the bin index to check
     * @return true for valid bin-indices
     * @see #isValidBinZ(int, int, int)
     */
    public boolean isValidBin(final int xBinIndex, final int yBinIndex, final int zBinIndex) {
        // isValidBinZ checks x and y as well, so this tests all three indices.
        return isValidBinZ(xBinIndex, yBinIndex, zBinIndex);
    }

    /**
     * @param xBinIndex the bin index to check
     * @return true if bin-index is valid
     * @see #getNrofXBins()
     */
    public boolean isValidBinX(final int xBinIndex) {
        return xBinIndex >= 0 && xBinIndex < mapDataAccessor.getNrofBinsX();
    }

    /**
     * @param yBinIndex the bin index to check
     * @return true if bin-index is valid
     * @see #getNrofYBins()
     */
    public boolean isValidBinY(final int yBinIndex) {
        return yBinIndex >= 0 && yBinIndex < mapDataAccessor.getNrofBinsY();
    }

    /**
     * @param xBinIndex the bin index of x to check for given zBinIndex
     * @param yBinIndex the bin index of y to check for given zBinIndex
     * @param zBinIndex the bin index to check
     * @return true if bin-index is valid for given x/y indices
     * @see #getNrofZBins(int, int)
     */
    public boolean isValidBinZ(final int xBinIndex, final int yBinIndex, final int zBinIndex) {
        // x and y are checked first, so the accessor is never asked for the z count of a column
        // outside the grid.
        if (!isValidBinX(xBinIndex) || !isValidBinY(yBinIndex)) {
            return false;
        }
        final int nrofZBins = mapDataAccessor.getNrofZBins(xBinIndex, yBinIndex);
        return zBinIndex >= 0 && zBinIndex < nrofZBins;
    }

    /**
     * @return number of x-bins defined by the MapDataAccessor
     */
    public int getNrofXBins() {
        return mapDataAccessor.getNrofBinsX();
    }

    /**
     * @return number of y-bins defined by the MapDataAccessor
     */
    public int getNrofYBins() {
        return mapDataAccessor.getNrofBinsY();
    }

    /**
     * @param xBinIndex index of x-bin
     * @param yBinIndex index of y-bin
     * @return number of z-bins for given xy-indices defined by the MapDataAccessor
     */
    public int getNrofZBins(final int xBinIndex, final int yBinIndex) {
        return mapDataAccessor.getNrofZBins(xBinIndex, yBinIndex);
    }

    /**
     * Bounds are inclusive. The argument order is lower, value, upper.
     */
    private static int clamp(final int lower, final int value, final int upper) {
        return value < lower ? lower : value > upper ? upper : value;
    }

}
