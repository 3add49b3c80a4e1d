package com.ericsson.mcsdataimport;

import java.io.IOException;

/**
 * One MCS entry read from a definition file. Its index selects that entry's column of BLER data in
 * the same file.
 */
public class McsParameterCombination {
    private long    nrParallellStreams;
    private long    modulationOrder;
    private double  codeRate;
    private int     indexInBlerData;
    private String  referringToFilePath;
    
    McsParameterCombination(long nrParallellStreams, long modulationOrder, double codeRate, int indexInBlerData, String referringToFilePath) {
        // Nr of sub-channels, not possible to have 0.5 sub-channels
        this.nrParallellStreams = nrParallellStreams;
        this.modulationOrder = modulationOrder;
        this.codeRate = codeRate;
        this.indexInBlerData = indexInBlerData;
        this.referringToFilePath = referringToFilePath;
    }
    public long getNrParallellStreams() {
        return nrParallellStreams;
    }
    public long getModulationOrder() {
        return modulationOrder;
    }
    public double getCodeRate() {
        return codeRate;
    }
    /**
     * For example, index 3 in "a.mat" gives "3:a.mat". This string keys the cached BLER
     * interpolation.
     */
    public String getMapKey(){
        // The index alone is not unique across definition files, so the file path is appended after
        // a separator; without it index 12 of "a.mat" and index 1 of "2a.mat" would share a key
        return Integer.toString(getIndexOfBlerData()) + ":" + getReferencedFilePath();
    }
    public String getReferencedFilePath() {
        return referringToFilePath;
    }
    
    @Override
    public String toString(){
        return "(Nr Parallel Streams, Modulation Order, Code Rate) = ("+nrParallellStreams+", "+modulationOrder+", "+codeRate+")";
    }
    public int getIndexOfBlerData() {
        return indexInBlerData;
    }
    /**
     * An IOException from loading the definition file is rethrown unchecked, as in the two methods
     * below.
     */
    public double getBlerAtSINR(double sinr){
        try {
            return ModulationAndCodingScheme.getBlerAtSINR(sinr, this);
        } catch (IOException e) {
            throw new RuntimeException("Error getting the BLER for specified MCS, error: ",e);
        }
    }
    public long getSymbolRate(){
        try {
            return ModulationAndCodingScheme.getSymbolRate(this);
        } catch (IOException e) {
            throw new RuntimeException("Error getting the symbol rate for specified MCS, error: ",e);
        }
    }
    /**
     * Streams × modulation order × code rate × symbol rate, e.g. 2 × 4 × 0.5 × 1000 = 4000.
     */
    public double getPeakDataRate(){
        try {
            return ModulationAndCodingScheme.getPeakDataRateForMcsCombination(this);
        } catch (IOException e) {
            throw new RuntimeException("Error getting the Peak Data rate for specified MCS, error: ",e);
        }

    }

}
