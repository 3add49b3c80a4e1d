/*
 * Immutable record of one map bin: bin code, building code and building height. A building code
 * equal to OUTDOOR_BUILDINGCODE makes the transform count a single vertical bin regardless of
 * height.
 */
package com.ericsson.axceldatareader;

public class AxcelMapDataPoint {

    public static final int OUTDOOR_BUILDINGCODE = 0;
    private final int binCode;
    private final int buildingCode;
    private final int buildingHeight;

    public AxcelMapDataPoint(int binCode, int buildingCode, int buildingHeight) {
        this.binCode = binCode;
        this.buildingCode = buildingCode;
        this.buildingHeight = buildingHeight;
    }

    public final int getBinCode() {
        return binCode;
    }

    public final int getBuildingCode() {
        return buildingCode;
    }

    public final int getBuildingHeight() {
        return buildingHeight;
    }
}
