/*
 * Extends the per-bin gain matrix with per-ray path attributes decoded by the version-1 reader.
 * These are base and user elevation and azimuth angles, ray gains, delays, line-of-sight flags and
 * link types. Arrays are stored as passed and returned by the getters as the same arrays. The
 * nested LinkTypes enum turns the file's numeric link codes into constants through a lookup map
 * built on first use.
 */
package com.ericsson.axceldatareader;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AxcelPathDataXyz extends AxcelPropagationDataXy {

    private final double[][] thetaBs;
    private final double[][] thetaUe;
    private final double[][] phiBs;
    private final double[][] phiUe;
    private final double[][] rayGain;
    private final double[][] tau;
    private final boolean[][] isLos;
    private final LinkTypes[][] linkType;

    public AxcelPathDataXyz(double[][] gainPerAntenna,
                            double[][] thetaBs, double[][] thetaUe,
                            double[][] phiBs, double[][] phiUe,
                            double[][] rayGain, double[][] tau,
                            boolean[][] isLos, LinkTypes[][] linkType) {
        super(gainPerAntenna);
        // The gain matrix must have at most one row in any mode, not just user mode. A 1×k matrix
        // is accepted, while a 2×k matrix throws.
        if (gainPerAntenna.length > 1) {
            throw new RuntimeException("Incorrect format in user mode import: should be single-column");
        }
        this.thetaBs = thetaBs;
        this.thetaUe = thetaUe;
        this.phiBs = phiBs;
        this.phiUe = phiUe;
        this.rayGain = rayGain;
        this.tau = tau;
        this.isLos = isLos;
        this.linkType = linkType;
    }

    @Override
    public String toString() {
        return "AxcelPathDataXy [thetaBs=" + Arrays.toString(thetaBs) + ", thetaUe=" + Arrays.toString(thetaUe) + ", phiBs=" + Arrays.toString(phiBs) + ", phiUe=" + Arrays.toString(phiUe) + ", gain=" + Arrays.toString(rayGain) + ", tau=" + Arrays.toString(tau) + ", isLos=" + Arrays.toString(isLos) + ", channelType=" + Arrays.toString(linkType) + "]";
    }

    public double[][] getThetaBs() {
        return thetaBs;
    }

    public double[][] getThetaUe() {
        return thetaUe;
    }

    public double[][] getPhiBs() {
        return phiBs;
    }

    public double[][] getPhiUe() {
        return phiUe;
    }

    public double[][] getRayGain() {
        return rayGain;
    }

    public double[][] getTau() {
        return tau;
    }

    public boolean[][] getIsLos() {
        return isLos;
    }

    public LinkTypes[][] getLinkType() {
        return linkType;
    }

    public enum LinkTypes {

        /**
         * The number in each constant is the code stored in the link type matrix.
         */
        ITUUMA(1), ITUUMI(2), ITUINH(3);
        private int axcelValue;
        private static Map<Integer, LinkTypes> axcelValueToLinkTypeMapping;

        private LinkTypes(int axcelValue) {
            this.axcelValue = axcelValue;
        }

        /**
         * The lookup map is built on the first call. A code with no constant, for example 0 or 4,
         * returns null.
         */
        public static LinkTypes getLinkType(int axcelValue) {
            if (axcelValueToLinkTypeMapping == null) {
                initMapping();
            }
            return axcelValueToLinkTypeMapping.get(axcelValue);
        }

        private static void initMapping() {
            axcelValueToLinkTypeMapping = new HashMap<Integer, LinkTypes>();
            for (LinkTypes lt : values()) {
                axcelValueToLinkTypeMapping.put(lt.axcelValue, lt);
            }
        }
    }
}
