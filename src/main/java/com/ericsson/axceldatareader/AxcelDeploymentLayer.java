/*
 * Holds one deployment layer: its name, antenna positions and per-antenna global site indices. The
 * constructor fixes the site count as the number of distinct indices. The carrier count starts at
 * 0 and is raised by the package-visible incrementNrofCarriers once per carrier that has
 * propagation data, so it is only complete after the reader finishes loading.
 */
package com.ericsson.axceldatareader;

import java.util.Set;
import java.util.TreeSet;

public class AxcelDeploymentLayer {

    private final int nrofAntennas;
    private final AxcelDataPosition[] siteLocations;
    private final String name;
    private final int[] siteIndices;
    private final int nrofSites;
    private int nrofCarriers;

    public AxcelDeploymentLayer(String name, int nrofAntennas, AxcelDataPosition[] siteLocations, int[] siteIndices) {
        this.name = name;
        this.nrofAntennas = nrofAntennas;
        this.siteLocations = siteLocations;
        this.siteIndices = siteIndices;
        //calculate nr of sites
        Set<Integer> result = new TreeSet<Integer>();
        for (int i : siteIndices) {
            result.add(i);
        }
        // Duplicates collapse in the set, so indices [0,0,1] give 2 sites.
        this.nrofSites = result.size();
    }

    public final int getNrofSites() {
        return this.nrofSites;
    }

    public final int getNrofAntennas() {
        return nrofAntennas;
    }

    public final AxcelDataPosition[] getSiteLocations() {
        return this.siteLocations;
    }

    public final String getName() {
        return this.name;
    }

    public final int getSiteIndex(int antennaIndex) {
        return this.siteIndices[antennaIndex];
    }

    public final int getNrofCarriers() {
        return nrofCarriers;
    }

    final void incrementNrofCarriers() {
        this.nrofCarriers++;

    }
}
