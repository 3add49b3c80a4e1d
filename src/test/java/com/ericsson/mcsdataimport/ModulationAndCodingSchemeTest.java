/*
 * Checks reading link-to-system combinations from an l2s struct, and the BLER, rate and optimum
 * queries on them. The BLER table has one row per SNR and one column per combination. Each
 * combination keeps its own column index as getIndexOfBlerData.
 */
package com.ericsson.mcsdataimport;

import static com.ericsson.MatFixtures.column;
import static com.ericsson.MatFixtures.doubles;
import static com.ericsson.MatFixtures.row;
import static com.ericsson.MatFixtures.struct;
import static com.ericsson.MatFixtures.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModulationAndCodingSchemeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Two combinations at symbol rate 1000: (1, 2, 0.5) with peak rate 1000 and BLER 0.5 -> 0 over
     * SNR 0..10 dB, and (2, 4, 0.5) with peak rate 4000 and BLER 1 -> 0.2.
     */
    private ArrayList<McsParameterCombination> combinations() throws IOException {
        // bler is column-major: the first combination's column is 0.5, 0 and the second's is 1,
        // 0.2.
        String file = write(folder.newFile("l2s.mat"), "l2s", struct("snr", column(0, 10), "s", row(1, 2),
                "m", row(2, 4), "c", row(0.5, 0.5), "bler", doubles(2, 2, 0.5, 0, 1, 0.2), "r", row(1000)));
        return ModulationAndCodingScheme.getMcsCombinationsFromFile(file);
    }

    @Test
    public void readsTheCombinationsOfAFile() throws IOException {
        ArrayList<McsParameterCombination> combinations = combinations();
        assertEquals(2, combinations.size());
        McsParameterCombination second = combinations.get(1);
        assertEquals(2, second.getNrParallellStreams());
        assertEquals(4, second.getModulationOrder());
        assertEquals(0.5, second.getCodeRate(), 0);
        assertEquals(1, second.getIndexOfBlerData());
        String missing = folder.getRoot() + "/missing.mat";
        assertTrue(assertThrows(IOException.class, () -> ModulationAndCodingScheme.getMcsCombinationsFromFile(missing))
                .getMessage().contains(missing));
    }

    @Test
    public void givesBlerAndRatesOfACombination() throws IOException {
        McsParameterCombination first = combinations().get(0);
        // Interpolating linearly between 0.5 at 0 dB and 0 at 10 dB gives 0.25 at 5 dB; outside
        // the SNR range the BLER is 1 below it and 0 above it.
        assertEquals(0.25, first.getBlerAtSINR(5), 1e-12);
        assertEquals(1, first.getBlerAtSINR(-0.1), 0);
        assertEquals(0, first.getBlerAtSINR(10.1), 0);
        assertEquals(1000, first.getSymbolRate());
        // The expected 1000 equals 1 stream x order 2 x code rate 0.5 x symbol rate 1000.
        assertEquals(1000, first.getPeakDataRate(), 0);
    }

    @Test
    public void choosesTheHighestExpectedThroughput() throws IOException {
        ArrayList<McsParameterCombination> combinations = combinations();
        // At 0 dB the expected rates are (1 - 0.5) x 1000 = 500 and 0 x 4000 = 0; at 10 dB they
        // are 1000 and 0.8 x 4000 = 3200.
        assertSame(combinations.get(0), ModulationAndCodingScheme.getOptimalMcsForSINRFromArray(0, combinations));
        assertSame(combinations.get(1), ModulationAndCodingScheme.getOptimalMcsForSINRFromArray(10, combinations));
    }
}
