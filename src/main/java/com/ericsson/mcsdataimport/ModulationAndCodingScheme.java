/*
 * Reads MCS definitions from MAT files and answers queries about them: it lists the combinations
 * in a file, gives BLER at a SINR by linear interpolation over the file's snr and bler table,
 * reads the symbol rate, computes peak rate and picks the best combination for a SINR. Three
 * static maps cache parsed readers and rates per file path and interpolators per combination key;
 * they fill lazily on first use and are never cleared. Callers first obtain combinations from
 * getMcsCombinationsFromFile, whose stored index and path drive every later lookup.
 */
package com.ericsson.mcsdataimport;

import com.jmatio.io.MatFileReader;
import com.jmatio.types.MLDouble;
import com.jmatio.types.MLStructure;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.analysis.interpolation.LinearInterpolator;
import org.apache.commons.math3.analysis.interpolation.UnivariateInterpolator;
import org.apache.commons.math3.exception.OutOfRangeException;

// Exposes an "interface"/"internal access point" for handling of MCS definitions.
public class ModulationAndCodingScheme {

    /**
     * Keyed by getMapKey, so each combination's interpolator is built once, on its first BLER
     * query.
     */
    private static HashMap<String, UnivariateFunction> functionsMap;
    /**
     * Keyed by file path, so each file is parsed once and the reader is reused by all lookups on
     * it.
     */
    private static HashMap<String, MatFileReader>      readersMap;
    /**
     * Keyed by file path only, because every combination of one file shares that file's symbol
     * rate.
     */
    private static HashMap<String, Long>               ratesMap;

    // Just static methods
    private ModulationAndCodingScheme(){

    };
    static {
        functionsMap = new HashMap<String, UnivariateFunction>();
        readersMap = new HashMap<String, MatFileReader>();
        ratesMap   = new HashMap<String, Long>();
    }

    /**
     * If parsing fails the exception is rethrown with the path and nothing is cached, so a later
     * call tries the file again.
     */
    private static MatFileReader getReaderFromFile(String filePath) throws IOException {
        MatFileReader reader = readersMap.get(filePath);
        if (reader == null) {
            File file = new File(filePath);
            try {
                reader = new MatFileReader(file);
            } catch (IOException e) {
                throw new IOException("Could not read specified MCS definition file : " + filePath, e);
            }
            readersMap.put(filePath, reader);
        }
        return reader;
    }

    public static ArrayList<McsParameterCombination> getMcsCombinationsFromFile(String filePath) throws IOException {
        MatFileReader reader = getReaderFromFile(filePath);
        // we may check the timestamp if it is updated - but this is
        // unlikely to be needed
        MLStructure mlArray = (MLStructure) reader.getMLArray("l2s");
        MLDouble snrField = (MLDouble) mlArray.getField("snr");
        int snrCount = snrField.getM();
        double[] snrValues = new double[snrCount];
        for (int i = 0; i < snrCount; i++) {
            snrValues[i] = snrField.get(i, 0); // 1..n or 0..n-1?
        }
        
        // OBS These values might be identical across all files, for now we will simply pick them from every file
        MLDouble streamsField = (MLDouble) mlArray.getField("s");
        MLDouble modulationOrderField = (MLDouble) mlArray.getField("m");
        MLDouble codeRateField = (MLDouble) mlArray.getField("c");
        
        // Each column of s, m and c is one combination; using the smallest column count keeps
        // every get(i) in range, e.g. 10, 10 and 8 columns give 8 combinations.
        int count = Math.min(Math.min(streamsField.getN(), modulationOrderField.getN()),codeRateField.getN());
        ArrayList<McsParameterCombination> combinations = new ArrayList<McsParameterCombination>();
        for (int i = 0; i < count; i++) {
            // Streams and modulation order are rounded to whole numbers, e.g. 3.9999 becomes 4,
            // while the code rate stays fractional; the column number i becomes the column read
            // from bler later.
            combinations.add(new McsParameterCombination(
                    Math.round(streamsField.get(i)), 
                    Math.round(modulationOrderField.get(i)), 
                    codeRateField.get(i), 
                    i, 
                    filePath));
        }
        return combinations;
    }

    
    private static UnivariateFunction getFunctionForParameters(McsParameterCombination combination) throws IOException {
        UnivariateFunction interpolationFunction = functionsMap.get(combination.getMapKey());
        if (interpolationFunction == null){
            MatFileReader reader = getReaderFromFile(combination.getReferencedFilePath());
            MLStructure mlArray = (MLStructure) reader.getMLArray("l2s");
            MLDouble snrField = (MLDouble) mlArray.getField("snr");
            int snrCount = snrField.getM();
            double[] snrValues = new double[snrCount];
            for (int i = 0; i < snrCount; i++) {
                snrValues[i] = snrField.get(i, 0); // 1..n or 0..n-1?
            }
            // Each row of bler lines up with the same row of snr, and the combination's column
            // gives its curve.
            MLDouble blerField = (MLDouble) mlArray.getField("bler");
            int blerDataLength = blerField.getM();
            double[] blerValues = new double[blerDataLength];
            int index = combination.getIndexOfBlerData();
            for (int i = 0; i < blerDataLength; i++) {
                blerValues[i] = blerField.get(i, index);
            }
            UnivariateInterpolator interpol = new LinearInterpolator();
            // LinearInterpolator needs at least two points, arrays of equal length and strictly
            // increasing snr values, and throws otherwise.
            interpolationFunction = interpol.interpolate(snrValues, blerValues);
            functionsMap.put(combination.getMapKey(), interpolationFunction);
        }
        return interpolationFunction;
    }
    protected static double getBlerAtSINR(double sinr, McsParameterCombination combination) throws IOException{
        try {
            UnivariateFunction function = getFunctionForParameters(combination);
            // The interpolator throws OutOfRangeException for any sinr outside the first and last
            // snr values.
            return function.value(sinr);
        } catch (OutOfRangeException e){
            // Below the data range everything is lost, above it nothing is
            double lo = e.getLo().doubleValue();
            // With snr data from -5 to 20, a sinr of -8 returns BLER 1 and a sinr of 25 returns 0.
            if (sinr < lo){
                return 1;
            } else {
                double hi = e.getHi().doubleValue();
                if (sinr > hi){
                    return 0;
                } else {
                    throw new RuntimeException("Real problem with the OutOfRangeExeption");
                }
            }
        }
    }
    protected static long getSymbolRate(McsParameterCombination combination) throws IOException {
        String fileMapKey = combination.getReferencedFilePath();
        Long symbolRate = ratesMap.get(fileMapKey);
        if (symbolRate == null){
            MatFileReader reader = getReaderFromFile(combination.getReferencedFilePath());
            MLStructure mlArray = (MLStructure) reader.getMLArray("l2s");
            MLDouble rateField = (MLDouble) mlArray.getField("r");
            // Only the first element of r is read, and it is rounded, e.g. 15000.4 becomes 15000.
            Double value = rateField.get(0);
            symbolRate = Math.round(value);
            ratesMap.put(fileMapKey, symbolRate);
        }
        return symbolRate;
    }
    protected static double getPeakDataRateForMcsCombination(McsParameterCombination combination) throws IOException {
        // For example 2 streams, order 4, code rate 0.5 and symbol rate 15000 give 60000.
        return combination.getNrParallellStreams() * combination.getModulationOrder() * combination.getCodeRate() * getSymbolRate(combination);
    }
    /**
     * Expected rate is peak rate times the success share 1 - BLER; only a strictly higher rate
     * replaces the pick, so ties keep the earlier option and, if every option yields 0, the first
     * is returned. An empty list throws from get(0).
     */
    public static McsParameterCombination getOptimalMcsForSINRFromArray(double sinr, ArrayList<McsParameterCombination> options){
        McsParameterCombination selectedOptimalCombo = options.get(0);
        double optimalPeakRate = 0;
        for (McsParameterCombination mcs : options){
            double bler = mcs.getBlerAtSINR(sinr);
            double peakRate = mcs.getPeakDataRate()*(1-bler);
            if (peakRate > optimalPeakRate){
                optimalPeakRate = peakRate;
                selectedOptimalCombo = mcs;
            }
        }
        return selectedOptimalCombo;
    }
}
