/*
 * Loads the g_data structure from a MAT file once, then answers layer, location and gain-matrix
 * queries from it, filling each cached field on first request. Layer 0 is the user layer, and
 * layers 1..n are runs of equal consecutive bs_type values, so a type that appears again later
 * forms a new layer. generateSectorInformation builds the three sector lists, and every getter
 * that indexes them calls it first. Gain matrices exist only for pairs where one side is layer 0:
 * downlink when the transmit layer is 0, uplink otherwise.
 */
package com.ericsson.axceldatareader;

import com.jmatio.io.MatFileReader;
import com.jmatio.types.MLDouble;
import com.jmatio.types.MLStructure;
import com.jmatio.types.MLUInt8;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Data reader for obtaining information about the G-data in the Axcel data file.
 *
 * In order to obtain the information about the layers the function 
 * {@link #generateSectorInformation()} is used.
 * The file is opened by calling openAxcelData in the constructor. After the file is loaded it is never closed.
 */
class GDataReader extends AxcelDataReader {

    private AxcelDataPosition[] userLocations;
    private boolean[] userIndoor;
    private AxcelDataPosition[] sectorLocations;
    /**
     * Half-open [start, end) bin ranges, one per sector layer, indexed by layer - 1.
     */
    private List<int[]> sectorLayerInformation;
    /**
     * Indexed directly by layer: index 0 holds a placeholder 1 for the user layer.
     */
    private List<Integer> sectorPerSiteInformation;
    /**
     * Indexed directly by layer: index 0 holds null, and each later entry holds site numbers
     * rebased so the layer's lowest site is 0.
     */
    private List<int[]> sectorSiteInformation;
    /**
     * Per-layer caches indexed by layer - 1, allocated on first use and filled one layer at a
     * time.
     */
    private double[][][] downlinkGmatrix;
    private double[][][] uplinkGmatrix;
    private MLStructure axcelData;

    /**
     * Constructor for the GDataReader.
     * @param fileName Name of the file to open
     * @throws IOException in case of I/O error
     */
    protected GDataReader(final String fileName) throws IOException {
        // Every getter reads axcelData, so it must be loaded here before any query.
        openAxcelData(fileName);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ericsson.axceldatareader.AxcelDataReader#getGmatrix(int, int, int, int)
     */
    @Override
    public double[][] getGmatrix(final int rxNetwork, final int txNetwork, final int rxLayer, final int txLayer) throws IndexOutOfBoundsException {
        checkNetworkAndLayerIndex(txNetwork, txLayer);
        checkNetworkAndLayerIndex(rxNetwork, rxLayer);
        // When neither side is the user layer there is no matrix, so an empty array is returned.
        if (rxLayer != 0 && txLayer != 0) {
            return new double[0][];
        }
        // Must run before sectorLayerInformation is sized or indexed below.
        generateSectorInformation();
        if (txLayer == 0) {
            if (downlinkGmatrix == null) {
                downlinkGmatrix = new double[sectorLayerInformation.size()][][];
            }
            if (downlinkGmatrix[rxLayer - 1] == null) {
                // The full dlgdb matrix is generated again on each layer's first request; only the
                // layer's slice is kept.
                double[][] gmatrix = generateGmatrix((MLDouble) axcelData.getField("dlgdb"), true);
                int[] layerRange = sectorLayerInformation.get(rxLayer - 1);
                // Transposes the layer's columns into rows. For range {3,5} and a 4-row gmatrix,
                // the result is 2x4 with result[b - 3][r] = gmatrix[r][b].
                downlinkGmatrix[rxLayer - 1] = new double[layerRange[1] - layerRange[0]][gmatrix.length];
                for (int sector = 0; sector < gmatrix.length; sector++) {
                    for (int bin = layerRange[0]; bin < layerRange[1]; bin++) {
                        downlinkGmatrix[rxLayer - 1][bin - layerRange[0]][sector] = gmatrix[sector][bin];
                    }
                }
            }
            return downlinkGmatrix[rxLayer - 1];
        } else {
            if (uplinkGmatrix == null) {
                uplinkGmatrix = new double[sectorLayerInformation.size()][][];
            }
            if (uplinkGmatrix[txLayer - 1] == null) {
                double[][] gmatrix = generateGmatrix((MLDouble) axcelData.getField("ulgdb"), true);
                int[] layerRange = sectorLayerInformation.get(txLayer - 1);
                // Keeps all rows and cuts each to the layer's columns. For range {3,5} and 4 rows,
                // the result is 4 rows of 2 values.
                uplinkGmatrix[txLayer - 1] = new double[gmatrix.length][];
                for (int sector = 0; sector < gmatrix.length; sector++) {
                    uplinkGmatrix[txLayer - 1][sector] = Arrays.copyOfRange(gmatrix[sector], layerRange[0], layerRange[1]);
                }
            }
            return uplinkGmatrix[txLayer - 1];
        }
    }

    /**
     * The function determines the layers from the bs_type and bs_site fields in
     * the axcel data.
     */
    private void generateSectorInformation() {
        // Runs only once; later calls see the filled list and do nothing.
        if (sectorLayerInformation == null) {
            sectorLayerInformation = new ArrayList<int[]>();
            sectorPerSiteInformation = new ArrayList<Integer>();
            sectorPerSiteInformation.add(1);
            sectorSiteInformation = new ArrayList<int[]>();
            // The null entry makes index 0 line up with the user layer, so getSites(…, 0) returns
            // null.
            sectorSiteInformation.add(null);
            MLDouble binType = (MLDouble) axcelData.getField("bs_type");
            MLDouble binSite = (MLDouble) axcelData.getField("bs_site");
            // Assumes bs_site has the same length as bs_type and at least one entry, since index 0
            // is read unconditionally.
            int[] sites = new int[binSite.getSize()];
            int currentType = binType.get(0).intValue();
            int layerStart = 0;
            int minSite = binSite.get(0).intValue();
            int maxSite = minSite;
            sites[0] = minSite;
            for (int bin = 1; bin < binType.getSize(); bin++) {
                int type = binType.get(bin).intValue();
                // A change of bs_type closes the current layer at this bin. For bs_type
                // [1,1,1,2,2] and bs_site [0,0,1,5,5], the first layer is {0,3} with 3 / (1 - 0 +
                // 1) = 1 sector per site and sites [0,0,1].
                if (currentType != type) {
                    int[] layerRange = {layerStart, bin};
                    layerStart = bin;
                    currentType = type;
                    sectorLayerInformation.add(layerRange);
                    // Integer division of the layer's bin count by its number of sites. For
                    // example, 27 bins with sites 0..8 give 27 / 9 = 3.
                    sectorPerSiteInformation.add((layerRange[1] - layerRange[0]) / (maxSite - minSite + 1));
                    int[] siteRange = Arrays.copyOfRange(sites, layerRange[0], layerRange[1]);
                    for (int k = 0; k < siteRange.length; k++) {
                        siteRange[k] -= minSite; 
                    }
                    sectorSiteInformation.add(siteRange);
                    // Min and max restart from the first bin of the new layer, so each layer's
                    // site span is measured on its own.
                    minSite = binSite.get(bin).intValue();
                    maxSite = minSite;
                    sites[bin] = minSite;
                } else {
                    minSite = Math.min(minSite, binSite.get(bin).intValue());
                    maxSite = Math.max(maxSite, binSite.get(bin).intValue());
                    sites[bin] = binSite.get(bin).intValue();
                }
            }
            // The final run never meets a type change inside the loop, so it is closed here. In
            // the example above it becomes {3,5} with 2 / 1 = 2 sectors per site and sites [5,5]
            // rebased to [0,0].
            int[] layerRange = {layerStart, binType.getSize()};
            sectorLayerInformation.add(layerRange);
            sectorPerSiteInformation.add((layerRange[1] - layerRange[0]) / (maxSite - minSite + 1));
            int[] siteRange = Arrays.copyOfRange(sites, layerRange[0], layerRange[1]);
            for (int k = 0; k < siteRange.length; k++) {
                siteRange[k] -= minSite; 
            }
            sectorSiteInformation.add(siteRange);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ericsson.axceldatareader.AxcelDataReader#getNrofNetwork()
     */
    @Override
    public int getNrofNetwork() {
        // This reader always exposes a single network.
        return 1;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ericsson.axceldatareader.AxcelDataReader#getNrofLayers(int)
     */
    @Override
    public int getNrofLayers(final int network) throws IndexOutOfBoundsException {
        //bs_type indicates the layers
        checkNetworkIndex(network);
        generateSectorInformation();
        // Adds one for the user layer 0 in front of the sector layers.
        return sectorLayerInformation.size() + 1;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ericsson.axceldatareader.AxcelDataReader#getNrofSectors(int, int)
     */
    @Override
    public int getNrofSectors(final int network, final int layer) throws IndexOutOfBoundsException {
        checkNetworkAndLayerIndex(network, layer);
        // For layer 0 this is the user count, and for other layers the width of the layer's bin
        // range.
        return getLocations(network, layer).length;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ericsson.axceldatareader.AxcelDataReader#getNrofSectorsPerSite(int, int)
     */
    @Override
    public int getNrofSectorsPerSite(final int network, final int layer) throws IndexOutOfBoundsException {
        checkNetworkAndLayerIndex(network, layer);
        generateSectorInformation();
        // For layer 0 this returns the placeholder 1.
        return sectorPerSiteInformation.get(layer);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ericsson.axceldatareader.AxcelDataReader#getLocations(int, int)
     */
    @Override
    public AxcelDataPosition[] getLocations(final int network, final int layer) throws IndexOutOfBoundsException {
        checkNetworkAndLayerIndex(network, layer);
        if (layer == 0) {
            if (userLocations == null) {
                MLStructure field = (MLStructure) axcelData.getField("ue_pos");
                userLocations = getLocationsFromComplexPositions((MLDouble) field.getField("xy"), (MLDouble) field.getField("z"));
            }
            // Returns the cached array itself, so changes by the caller persist across calls.
            return userLocations;
        } else {
            // Needed before sectorLayerInformation is indexed below.
            generateSectorInformation();
            if (sectorLocations == null) {
                MLStructure field = (MLStructure) axcelData.getField("bs_pos");
                sectorLocations = getLocationsFromComplexPositions((MLDouble) field.getField("xy"), (MLDouble) field.getField("z"));
            }
            int[] layerRange = sectorLayerInformation.get(layer - 1);
            // Arrays.copyOfRange makes a new array on each call, while the position objects in it
            // stay shared with the cache.
            return Arrays.copyOfRange(sectorLocations, layerRange[0], layerRange[1]);
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ericsson.axceldatareader.AxcelDataReader#getIndoor(int, int)
     */
    @Override
    public boolean[] getIndoor(final int network, final int layer) throws IndexOutOfBoundsException {
        checkNetworkAndLayerIndex(network, layer);
        if (layer == 0) {
            if (userIndoor == null) {
                userIndoor = generateUserIndoor((MLUInt8) axcelData.getField("ue_isIndoor"));
            }
            return userIndoor;
        } else {
            // Sector layers have no indoor data, so a new all-false array of the layer's sector
            // count is returned.
            return new boolean[getNrofSectors(network, layer)];
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ericsson.axceldatareader.AxcelDataReader#getSites(int, int)
     */
    @Override
    public int[] getSites(final int network, final int layer) throws IndexOutOfBoundsException {
        checkNetworkAndLayerIndex(network, layer);
        generateSectorInformation();
        return sectorSiteInformation.get(layer);
    }

    /**
     * Loads the g_data structure from the axcel data file.
     * @param fileName name of the file
     * @throws IOException in case of I/O error
     */
    private void openAxcelData(final String fileName) throws IOException {
        File file = new File(fileName);
        // Only the g_data entry is kept, cast to a structure; every field lookup elsewhere goes
        // through it.
        axcelData = (MLStructure) new MatFileReader(file).getMLArray("g_data");
    }
}
