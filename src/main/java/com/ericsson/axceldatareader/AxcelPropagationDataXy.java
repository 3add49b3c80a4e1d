/*
 * Wraps the decoded gain matrix for one bin. It is built only inside the package because the
 * constructor is package-private, and getGainPerAntenna returns the matrix as stored.
 */
package com.ericsson.axceldatareader;

import java.util.Arrays;

/**
 *
 * Contains the gain per antenna for 1 bin (X,Y coordinate)
 */
public class AxcelPropagationDataXy {

    private final double[][] gainPerAntenna;

    AxcelPropagationDataXy(double[][] gainPerAntenna) {
        this.gainPerAntenna = gainPerAntenna;
    }

    @Override
    public String toString() {
        return "[gainPerCell=" + Arrays.toString(gainPerAntenna) + "]";
    }

    public final double[][] getGainPerAntenna() {
        return gainPerAntenna;
    }
}
