package com.ericsson.axceldatareader;

import com.jmatio.io.MatFileReader;
import com.jmatio.types.MLDouble;
import com.jmatio.types.MLNumericArray;
import com.jmatio.types.MLStructure;

import java.io.File;
import java.io.IOException;

/**
 * Data reader for obtaining information about the RayTrace data in the Axcel data file.
 *
 * The file is opened by calling openAxcelData in the constructor. After the file is loaded it is never closed.
 */

public class RayTraceDataReader extends AxcelDataReader {

    /**
     * Caches filled on first use. Callers get the same arrays back on later calls.
     */
    private AxcelDataPosition[] ueLocations;
    private AxcelDataPosition[] apLocations;
    private double[][][][] rayTraceGmatrix;
    private MLStructure axcelData;

    /**
     * The file is read here, so an IOException surfaces at construction.
     */
    protected RayTraceDataReader(final String fileName) throws IOException {
        openAxcelData(fileName);
    }
    
    /**
     * 
     * @return the ray trace gmatrix read from the gdb field
     * @throws IndexOutOfBoundsException if the gdb field is smaller than expected
     */
    public double[][][][] getRayTraceGmatrix() throws IndexOutOfBoundsException {
        // The dimension is the UE count plus the AP count, so both location fields are loaded
        // first. Once the field below is set, generateGmatrix returns it unchanged, so later calls
        // return the first matrix built.
        rayTraceGmatrix = generateGmatrix((MLDouble) axcelData.getField("gdb"), true, getUeLocations().length + getApLocations().length);
        return rayTraceGmatrix;
    }

    /**
     * Generates access to the full gmatrix read from the file.
     * The function can convert between linear and logarithmic gmatrix.
     * The result of this conversion is cached in rayTraceGmatrix. If the requested
     * gmatrix is already present only it it returned.
     * @param array The original gmatrix from the axcel data file
     * @param linear Whether to return linear of logarithmic results
     * @param numberOfAllTargets number of UE and AP locations together
     * @return The full gmatrix
     */
    protected double[][][][] generateGmatrix(final MLNumericArray<?> array, final boolean linear, final int numberOfAllTargets) {
        if (rayTraceGmatrix == null) {
            // Every dimension equals the target count, so n targets take n^4 doubles. For example,
            // 100 targets take 10^8 doubles, about 800 MB.
            rayTraceGmatrix = new double[numberOfAllTargets][numberOfAllTargets][numberOfAllTargets][numberOfAllTargets];
            for (int part = 0; part < numberOfAllTargets; part++) {
                for (int frequency = 0; frequency < numberOfAllTargets; frequency++) {
                    for (int tx = 0; tx < numberOfAllTargets; tx++) {
                        for (int rx = 0; rx < numberOfAllTargets; rx++) {
                            if (linear) {
                                // The flat source uses row = frequency * n + part and column = rx
                                // * n + tx. For example, n = 3, part 1, frequency 2, tx 0 and rx 1
                                // read row 7, column 3.
                                rayTraceGmatrix[part][frequency][tx][rx] = array.get(frequency * numberOfAllTargets + part, rx * numberOfAllTargets + tx).doubleValue();
                            } else {
                                // Converts to dB: a value of 100 gives 20, and 0 gives negative
                                // infinity.
                                rayTraceGmatrix[part][frequency][tx][rx] = 10.0 * Math.log10(array.get(frequency * numberOfAllTargets + part, rx * numberOfAllTargets + tx)
                                        .doubleValue());
                            }
                        }
                    }
                }
            }
        }
        // The linear flag only matters when the cache is first built; after that the cached array
        // is returned whatever the flag is.
        return rayTraceGmatrix;
    }

    /**
     * Fetches the complete list of UE locations from the axcel data file
     * @return positions of all user locations in the axcel data file
     */
    public AxcelDataPosition[] getUeLocations() {
        if (ueLocations == null) {
            MLStructure field = (MLStructure) axcelData.getField("ue_pos");
            ueLocations = getLocationsFromComplexPositions((MLDouble) field.getField("xy"), (MLDouble) field.getField("z"));
        }
        return ueLocations;
    }
    /**
     * Returns all AP locations
     */
    public AxcelDataPosition[] getApLocations() {
        if (apLocations == null) {
            // Read from "ap_pos", which has the same xy/z layout as "ue_pos".
            MLStructure field = (MLStructure) axcelData.getField("ap_pos");
            apLocations = getLocationsFromComplexPositions((MLDouble) field.getField("xy"), (MLDouble) field.getField("z"));
        }
        return apLocations;
    }

    /**
     * Loads the rayTrace_data structure from the axcel data file.
     * @param fileName name of the file
     * @throws IOException in case of I/O error
     */
    private void openAxcelData(final String fileName) throws IOException {
        File file = new File(fileName);
        // Only the "rayTrace_data" structure is kept; the cast requires it to be a MATLAB struct.
        axcelData = (MLStructure) new MatFileReader(file).getMLArray("rayTrace_data");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ericsson.axceldatareader.AxcelDataReader#getGmatrix(int, int, int, int)
     */
    @Override
    public double[][] getGmatrix(final int rxNetwork, final int txNetwork, final int rxLayer, final int txLayer)
            throws IndexOutOfBoundsException {
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ericsson.axceldatareader.AxcelDataReader#getNrofNetwork()
     */
    @Override
    public int getNrofNetwork() {
        //Not applicable as we do however have to implement this function
        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ericsson.axceldatareader.AxcelDataReader#getNrofLayers(int)
     */
    @Override
    public int getNrofLayers(final int network) throws IndexOutOfBoundsException {
        //Not applicable as we do however have to implement this function
        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ericsson.axceldatareader.AxcelDataReader#getNrofSectors(int, int)
     */
    @Override
    public int getNrofSectors(final int network, final int layer) throws IndexOutOfBoundsException {
        //Not applicable as we do however have to implement this function
        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ericsson.axceldatareader.AxcelDataReader#getNrofSectorsPerSite(int, int)
     */
    @Override
    public int getNrofSectorsPerSite(final int network, final int layer) throws IndexOutOfBoundsException {
        //Not applicable as we do however have to implement this function
        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ericsson.axceldatareader.AxcelDataReader#getLocations(int, int)
     */
    @Override
    public AxcelDataPosition[] getLocations(final int network, final int layer) throws IndexOutOfBoundsException {
        //Not applicable as we do however have to implement this function
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ericsson.axceldatareader.AxcelDataReader#getIndoor(int, int)
     */
    @Override
    public boolean[] getIndoor(final int network, final int layer) throws IndexOutOfBoundsException {
        //Not applicable as we do however have to implement this function
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ericsson.axceldatareader.AxcelDataReader#getSites(int, int)
     */
    @Override
    public int[] getSites(final int network, final int layer) throws IndexOutOfBoundsException {
        //Not applicable as we do however have to implement this function
        return null;
    }
}
