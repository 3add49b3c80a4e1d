/*
 * Checks the version-1 export reader on files built by export. Each file holds a deployment cell
 * (a layer 0 followed by "macro" and "micro"), a propagationLayerCarrier cell of per-layer,
 * per-carrier data, a carrier list, a gain table, bin geometry and a 2 x 1 map. A layer 0 with
 * only a name gives gain mode. A layer 0 with user positions gives user mode, where per-ray path
 * data are looked up in the angle and gain tables. Further tests cover caching per path, the
 * mandatory matFileVersion of 1, rejected user-mode gain shapes, the coordinate-to-bin transform
 * and main.
 */
package com.ericsson.axceldatareader;

import static com.ericsson.MatFixtures.cell;
import static com.ericsson.MatFixtures.column;
import static com.ericsson.MatFixtures.concat;
import static com.ericsson.MatFixtures.ints;
import static com.ericsson.MatFixtures.row;
import static com.ericsson.MatFixtures.struct;
import static com.ericsson.MatFixtures.structArray;
import static com.ericsson.MatFixtures.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ericsson.axceldatareader.AxcelPathDataXyz.LinkTypes;

import us.hebi.matlab.mat.format.Mat5;
import us.hebi.matlab.mat.types.Array;
import us.hebi.matlab.mat.types.MatlabType;
import us.hebi.matlab.mat.types.Struct;

public class RedhawkVersionedFileReaderTest {

    private static final String GAIN = "gainIndices_z_b_uint8";
    /**
     * The per-ray field names come in the same order as the values of rays, so structArray can
     * assign them element by element.
     */
    private static final String[] PATH_FIELDS = {GAIN, "thetaBsIndices_ray_b_uint16", "thetaUeIndices_ray_b_uint16",
            "phiBsIndices_ray_b_uint16", "phiUeIndices_ray_b_uint16", "rayGainIndices_ray_b_uint8", "tau_ray_b_double",
            "isLoS_ray_b_boolean", "linkType_ray_b_uint8"};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The y positions are filled from the site indices, so each node's y equals its site number; z
     * is fixed at 30.
     */
    private static Struct layer(String name, double[] x, double... siteIndex) {
        double[] z = new double[x.length];
        Arrays.fill(z, 30);
        return struct("name", Mat5.newString(name), "xNodePosition", column(x), "yNodePosition", column(siteIndex),
                "zNodePosition", column(z), "siteIndex", column(siteIndex));
    }

    private static Array uint8(int... values) {
        return ints(MatlabType.UInt8, values.length, 1, values);
    }

    private static Array uint16(int... values) {
        return ints(MatlabType.UInt16, values.length, 1, values);
    }

    /** The per-ray fields of one user with two rays to one antenna. */
    private static Array[] rays(int gainIndex) {
        // The indices are one-based into the tables: theta uses elevationTable, phi uses
        // azimuthTable and rayGain uses gainTable, so thetaBs 1, 3 gives 0 and 90 and rayGain 3, 1
        // gives -80 and -100.
        return new Array[] {ints(MatlabType.UInt8, 1, 1, gainIndex), uint16(1, 3), uint16(2, 2), uint16(1, 2),
                uint16(3, 3), uint8(3, 1), column(1e-6, 2e-6), uint8(1, 0), uint8(2, 3)};
    }

    /**
     * A version-1 export: layer "macro" of three antennas on sites 1, 1, 2 with data on carrier 0,
     * layer "micro" of one antenna on site 5 with data on carrier 1, and a 2 x 1 map whose second
     * bin is a building 25 high.
     */
    private String export(String name, Array layer0, Array macroGain, Array microGain, Object... extra)
            throws IOException {
        // Values go element by element, three fields each: bin 0 has bin code 1 and no building,
        // and bin 1 has bin code 2 and building 7 of height 25.
        Struct map = structArray(2, 1, new String[] {"binCode_uint8", "buildingCode_uint16", "buildingHeight_uint16"},
                uint8(1), uint16(0), uint16(0), uint8(2), uint16(7), uint16(25));
        // The 3 x 2 cell is column-major, with rows for deployment entries 0..2 and columns for
        // carriers. Only (1, 0), macro on carrier 0, and (2, 1), micro on carrier 1, hold data;
        // the reader numbers macro 0 and micro 1.
        Object[] fields = {"deployment", cell(1, 3, layer0, layer("macro", new double[] {0, 10, 20}, 1, 1, 2),
                        layer("micro", new double[] {5}, 5)),
                "propagationLayerCarrier", cell(3, 2, null, struct("gainXy", macroGain), null, null, null,
                        struct("gainXy", microGain)),
                "carrierList", row(2.0e9, 3.5e9), "gainTable", row(-100, -90, -80),
                "bins", struct("xstep", row(10), "ystep", row(10), "zstep", row(3), "xoffset", row(100),
                        "yoffset", row(200), "zoffset", row(1)),
                "mapXy", map};
        return write(folder.newFile(name), concat(fields, extra));
    }

    private String gainExport(String name, Object... extra) throws IOException {
        // Layer 0 has a name but no positions, which the reader treats as gain mode; each macro
        // gain element is a 1 x 3 row of one-based gain-table indices.
        return export(name, struct("name", Mat5.newString("users")), structArray(2, 1, new String[] {GAIN},
                ints(MatlabType.UInt8, 1, 3, 1, 2, 3), ints(MatlabType.UInt8, 1, 3, 3, 1, 2)),
                structArray(2, 1, new String[] {GAIN}, uint8(2), uint8(3)), extra);
    }

    /**
     * User i sits at (i + 0.5, i + 0.5, i + 0.5), so user 1 has z = 1.5.
     */
    private static Struct users(int count) {
        double[] x = new double[count];
        for (int i = 0; i < count; i++) {
            x[i] = i + 0.5;
        }
        return struct("name", Mat5.newString("users"), "xNodePosition", column(x), "yNodePosition", column(x),
                "zNodePosition", column(x));
    }

    @Test
    public void opensVersionOneExportsAndCachesThem() throws IOException {
        // matFileVersion is appended after the fixed fields; the reader requires it and accepts
        // only 1.
        String file = gainExport("v1.mat", "matFileVersion", row(1));
        AxcelDataVersion1 data = RedhawkVersionedFileReader.readFile(file);
        // Reading the same path again returns the cached object.
        assertSame(data, RedhawkVersionedFileReader.readFile(file));
    }

    @Test
    public void rejectsFilesWithoutVersionOne() throws IOException {
        String noVersion = gainExport("none.mat");
        assertEquals(noVersion + " does not contain mandatory 'matFileVersion' field",
                assertThrows(RuntimeException.class, () -> RedhawkVersionedFileReader.readFile(noVersion)).getMessage());
        String version2 = gainExport("v2.mat", "matFileVersion", row(2));
        assertEquals("Unsupported mat-file with matFileVersion = 2",
                assertThrows(RuntimeException.class, () -> RedhawkVersionedFileReader.readFile(version2)).getMessage());
        String missing = folder.getRoot() + "/missing.mat";
        assertTrue(assertThrows(IOException.class, () -> RedhawkVersionedFileReader.readFile(missing))
                .getMessage().contains(missing));
    }

    @Test
    public void readsGainData() throws IOException {
        AxcelDataVersion1 data = RedhawkVersionedFileReader.readFile(gainExport("v1.mat", "matFileVersion", row(1)));
        assertFalse(data.isUserMode());
        assertEquals(2, data.getNrofLayers());
        AxcelDeploymentLayer macro = data.getDeployment(0);
        assertEquals("macro", macro.getName());
        assertEquals(3, macro.getNrofAntennas());
        assertEquals(2, macro.getNrofSites());
        // Sites are numbered from 0 across layers: macro's sites 1, 1, 2 become 0, 0, 1, and
        // micro's site 5 continues as 2, giving 3 sites and 3 + 1 = 4 antennas.
        assertEquals(1, macro.getSiteIndex(2));
        assertEquals(10, macro.getSiteLocations()[1].getX(), 0);
        assertEquals(2, data.getDeployment(1).getSiteIndex(0));
        assertArrayEquals(new double[] {2.0e9, 3.5e9}, data.getCarrierFrequencies(), 0);
        assertEquals(Arrays.asList(0), data.getCarriersForLayer(0));
        assertEquals(Arrays.asList(1), data.getCarriersForLayer(1));
        assertFalse(data.hasLayer(0, 1));
        // Element 1 holds indices 3, 1, 2, which gainTable (-100, -90, -80) turns into -80, -100,
        // -90.
        assertArrayEquals(new double[] {-80, -100, -90}, data.getLayer(0, 0)[1][0].getGainPerAntenna()[0], 0);
        // Micro's element 0 holds index 2, which is -90.
        assertEquals(-90, data.getLayer(1, 1)[0][0].getGainPerAntenna()[0][0], 0);
        assertEquals(3, data.getTotalNumberOfSites());
        assertEquals(4, data.getTotalNumberOfAntennas());
        assertEquals(200, data.getBinInfo().getYOffset(), 0);
        assertEquals(7, data.getMapData()[1][0].getBuildingCode());
        assertEquals(25, data.getMapData()[1][0].getBuildingHeight());
        assertEquals(2, data.getMapData()[1][0].getBinCode());
    }

    @Test
    public void readsPathDataOfUsers() throws IOException {
        // Two users, each with the nine per-ray fields of rays; user 0 has gain index 1 and user 1
        // has gain index 2.
        Struct pathData = structArray(2, 1, PATH_FIELDS, concat(rays(1), rays(2)));
        // A layer 0 with positions switches the reader to user mode, and the elevation and azimuth
        // tables translate the angle indices.
        AxcelDataVersion1 data = RedhawkVersionedFileReader.readFile(export("path.mat", users(2), pathData, pathData,
                "matFileVersion", row(1),
                "elevationTable", row(0, 45, 90), "azimuthTable", row(-90, 0, 90)));
        assertTrue(data.isUserMode());
        assertEquals(1, data.getUserLocations().get(1).getId());
        assertEquals(1.5, data.getUserLocations().get(1).getZ(), 0);
        AxcelPathDataXyz path = (AxcelPathDataXyz) data.getLayer(0, 0)[1][0];
        // User 1's gain index 2 gives -90 from gainTable.
        assertEquals(-90, path.getGainPerAntenna()[0][0], 0);
        assertArrayEquals(new double[][] {{0}, {90}}, path.getThetaBs());
        assertArrayEquals(new double[][] {{45}, {45}}, path.getThetaUe());
        assertArrayEquals(new double[][] {{-90}, {0}}, path.getPhiBs());
        assertArrayEquals(new double[][] {{90}, {90}}, path.getPhiUe());
        assertArrayEquals(new double[][] {{-80}, {-100}}, path.getRayGain());
        assertArrayEquals(new double[][] {{1e-6}, {2e-6}}, path.getTau());
        assertArrayEquals(new boolean[][] {{true}, {false}}, path.getIsLos());
        // The link type values 2 and 3 read back as ITUUMI and ITUINH.
        assertArrayEquals(new LinkTypes[][] {{LinkTypes.ITUUMI}, {LinkTypes.ITUINH}}, path.getLinkType());
    }

    @Test
    public void rejectsUserModeGainOfAnotherShape() throws IOException {
        String[] fields = {GAIN};
        Array gain = ints(MatlabType.UInt8, 1, 1, 1);
        // Three elements for two users, a 1 x 2 array, and a second element holding two values
        // instead of one each fail; only the end of each message is checked.
        assertUserModeRejected("rows.mat", structArray(3, 1, fields, gain, gain, gain),
                "length should be equal to the number of UE positions");
        assertUserModeRejected("columns.mat", structArray(1, 2, fields, gain, gain), "should be single-column");
        assertUserModeRejected("heights.mat", structArray(2, 1, fields, gain, uint8(1, 2)),
                "should be one vertical coordinate.");
    }

    private void assertUserModeRejected(String name, Struct macroGain, String message) throws IOException {
        String file = export(name, users(2), macroGain, macroGain, "matFileVersion", row(1));
        assertTrue(assertThrows(RuntimeException.class, () -> RedhawkVersionedFileReader.readFile(file))
                .getMessage().endsWith(message));
    }

    @Test
    public void transformsBetweenCoordinatesAndBins() throws IOException {
        // Bins are 10 x 10 x 3 with offsets 100, 200 and 1, and the map gives two x bins and one y
        // bin.
        MapTransform transform = RedhawkVersionedFileReader.readFile(gainExport("v1.mat", "matFileVersion", row(1)))
                .getTransform();
        // x bin i is centred on 100 + 10i, so 112 falls in bin 1 and 203 in y bin 0; z = 7 = 1 + 3
        // · 2 falls in z bin 2.
        assertArrayEquals(new int[] {1, 0, 2}, transform.toBinIndices(112, 203, 7));
        assertEquals(110, transform.toXCoordinate(1), 0);
        assertEquals(7, transform.toZCoordinate(1, 0, 2), 0);
        // the building bin holds ceil((25 - 1) / 3) = 8 z bins, the outdoor bin one
        assertEquals(8, transform.getNrofZBins(1, 0));
        assertEquals(1, transform.getNrofZBins(0, 0));
        // The two x bins, centred on 100 and 110, span [95, 115], so 116 is rejected.
        assertEquals("aXCoordinate=116.0 is not within range [95.0, 115.0]",
                assertThrows(IllegalArgumentException.class, () -> transform.toXBinIndex(116)).getMessage());
        // The outdoor bin has a single z bin, so only index 0 is valid.
        assertEquals("zBinIndex=1 is not within range [0, 0]",
                assertThrows(IllegalArgumentException.class, () -> transform.toZCoordinate(0, 0, 1)).getMessage());
    }

    @Test
    public void loadsTheFileNamedOnTheCommandLine() throws IOException {
        // With the path as its one argument, main loads the file without throwing; with no
        // argument it fails with a usage message.
        RedhawkVersionedFileReader.main(new String[] {gainExport("v1.mat", "matFileVersion", row(1))});
        assertEquals("main needs one string arg, the file name to load (with path)",
                assertThrows(RuntimeException.class, () -> RedhawkVersionedFileReader.main(new String[0])).getMessage());
    }
}
