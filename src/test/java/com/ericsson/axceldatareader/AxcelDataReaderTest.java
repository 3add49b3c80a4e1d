/*
 * Checks the legacy reader factory and its three readers against small .mat files written into a
 * temporary folder. The factory is expected to pick the reader from the top-level variable names
 * (g_data before aPar, aPar before rayTrace_data). It should return the same instance for a path
 * it has already opened, and fail with an IOException for unknown content or a missing file. gData
 * and aPar build the two network fixtures, and the read tests trace them: counts, zero-based site
 * numbers, positions, indoor flags and g-matrices. The last test checks the messages for a network
 * or layer that does not exist.
 */
package com.ericsson.axceldatareader;

import static com.ericsson.MatFixtures.cell;
import static com.ericsson.MatFixtures.column;
import static com.ericsson.MatFixtures.complex;
import static com.ericsson.MatFixtures.concat;
import static com.ericsson.MatFixtures.doubles;
import static com.ericsson.MatFixtures.ints;
import static com.ericsson.MatFixtures.row;
import static com.ericsson.MatFixtures.struct;
import static com.ericsson.MatFixtures.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import us.hebi.matlab.mat.types.MatlabType;
import us.hebi.matlab.mat.types.Struct;

public class AxcelDataReaderTest {

    /**
     * Each test gets a fresh folder; newFile throws if a name is used twice within one test, so
     * every fixture file gets its own name.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Two users; layer 1 holds sites 1 and 2 with three sectors each, layer 2 site 3 alone. */
    private Struct gData() {
        // The nine sectors get x coordinates 0..8 and zero y, so sector k of the file sits at x =
        // k; the first sector of layer 2 is the seventh, at x = 6.
        double[] sectorX = {0, 1, 2, 3, 4, 5, 6, 7, 8};
        double[] gain = new double[18];
        // The 2 x 9 gain matrix is filled column-major, so entry (user u, bs b) is element u + 2b;
        // for user 1 and bs 6 that is -13.
        for (int i = 0; i < gain.length; i++) {
            gain[i] = -i;
        }
        // bs_type gives the layer (the users are layer 0) and bs_site gives one-based sites; the
        // reader is expected to renumber sites from 0 within each layer, so layer 2's site 3 reads
        // back as 0.
        return struct("bs_type", row(1, 1, 1, 1, 1, 1, 2, 2, 2),
                "bs_site", row(1, 1, 1, 2, 2, 2, 3, 3, 3),
                "ue_pos", struct("xy", complex(new double[] {10, 20}, new double[] {11, 21}), "z", column(1.5, 2.5)),
                "bs_pos", struct("xy", complex(sectorX, new double[9]), "z", column(30, 30, 30, 30, 30, 30, 25, 25, 25)),
                "ue_isIndoor", ints(MatlabType.UInt8, 2, 1, 1, 0),
                "dlgdb", doubles(2, 9, gain),
                "ulgdb", doubles(2, 9, gain));
    }

    private Struct deployment(double[] x, Object... extraFields) {
        // Only the first node of each deployment is flagged indoor; xy takes x as both real and
        // imaginary part and z is x too, so a node reads back as (x, x, x).
        int[] indoor = new int[x.length];
        indoor[0] = 1;
        Object[] fields = {"xyPositions", complex(x, x), "zPositions", column(x),
                "isIndoor", ints(MatlabType.UInt8, x.length, 1, indoor)};
        return struct("Deployment", struct(concat(fields, extraFields)));
    }

    /**
     * Network 0: users (2) and sectors (3 on one site); network 1: one sector layer of 2 sectors.
     * The g-matrices are linear gains: a matrix within network 0, a ul/dl struct from network 0 to
     * network 1 and a column cell holding an empty element and one matrix from network 1 to network 0.
     * Within network 0, layer 1 to layer 1 is a cell holding only empty elements.
     */
    private Struct aPar() {
        // Layer 0 has neither nSectorsPerSite nor sites, which readsAPar expects to read as null
        // sites; network 1's layer lacks nSectorsPerSite, which reads as 0 per site.
        Struct network0 = struct("Layer", cell(1, 2, deployment(new double[] {1, 2}),
                deployment(new double[] {3, 4, 5}, "nSectorsPerSite", row(3), "sites", column(1, 1, 1))));
        Struct network1 = struct("Layer", cell(1, 1, deployment(new double[] {6, 7}, "sites", column(1, 2))));
        Struct crossNetwork = struct("ul", doubles(1, 1, 0.01), "dl", doubles(1, 1, 0.001));
        // The 2 x 2 gMatrices cell is column-major, so its arguments are entries {0,0}, {1,0},
        // {0,1} and {1,1} per network pair; inside each entry the same order runs per layer pair,
        // so {0,0}{0,1} holds network 0's 2 x 3 matrix from layer 0 to layer 1.
        return struct("Network", cell(1, 2, network0, network1),
                "gMatrices", cell(2, 2,
                        cell(2, 2, null, null, doubles(2, 3, 1, 0.1, 1e-2, 1e-3, 1e-4, 1e-5), cell(1, 2)),
                        cell(1, 2, crossNetwork, cell(2, 1, null, doubles(1, 1, 1e-9))),
                        cell(2, 1, crossNetwork, crossNetwork),
                        cell(1, 1, row(1))));
    }

    private String file(String name, Object... namesAndArrays) throws IOException {
        return write(folder.newFile(name), namesAndArrays);
    }

    @Test
    public void opensTheReaderOfTheStructureInTheFile() throws IOException {
        // Both g_data and aPar are present, and the g_data reader is expected to win.
        String gDataFile = file("g.mat", "aPar", aPar(), "g_data", gData());
        AxcelDataReader reader = AxcelDataReader.getAxcelDataReader(gDataFile);
        assertTrue(reader instanceof GDataReader);
        // A second open of the same path returns the cached instance rather than a new reader.
        assertSame(reader, AxcelDataReader.getAxcelDataReader(gDataFile));
        String aParFile = file("a.mat", "rayTrace_data", struct("gdb", row(0)), "aPar", aPar());
        assertTrue(AxcelDataReader.getAxcelDataReader(aParFile) instanceof AParReader);
        String rayFile = file("r.mat", "rayTrace_data", struct("gdb", row(0)));
        assertTrue(AxcelDataReader.getAxcelDataReader(rayFile) instanceof RayTraceDataReader);
    }

    @Test
    public void rejectsFilesWithoutAKnownStructure() throws IOException {
        String unknown = file("u.mat", "other", row(1));
        assertEquals("Unknown Matlab structure found in file",
                assertThrows(IOException.class, () -> AxcelDataReader.getAxcelDataReader(unknown)).getMessage());
        // The path is never created, and the IOException message is expected to name it.
        String missing = folder.getRoot() + "/missing.mat";
        assertTrue(assertThrows(IOException.class, () -> AxcelDataReader.getAxcelDataReader(missing))
                .getMessage().contains(missing));
    }

    @Test
    public void readsGData() throws IOException {
        AxcelDataReader reader = AxcelDataReader.getAxcelDataReader(file("g.mat", "g_data", gData()));
        assertEquals(1, reader.getNrofNetwork());
        // One network of three layers: the users plus bs_type 1 and bs_type 2.
        assertEquals(3, reader.getNrofLayers(0));
        assertEquals(6, reader.getNrofSectors(0, 1));
        assertEquals(3, reader.getNrofSectors(0, 2));
        assertEquals(3, reader.getNrofSectorsPerSite(0, 1));
        assertEquals(3, reader.getNrofSectorsPerSite(0, 2));
        assertArrayEquals(new int[] {0, 0, 0, 1, 1, 1}, reader.getSites(0, 1));
        assertArrayEquals(new int[] {0, 0, 0}, reader.getSites(0, 2));
        AxcelDataPosition user = reader.getLocations(0, 0)[1];
        assertEquals(20, user.getX(), 0);
        assertEquals(21, user.getY(), 0);
        assertEquals(2.5, user.getZ(), 0);
        AxcelDataPosition sector = reader.getLocations(0, 2)[0];
        assertEquals(6, sector.getX(), 0);
        assertEquals(25, sector.getZ(), 0);
        assertArrayEquals(new boolean[] {true, false}, reader.getIndoor(0, 0));
        assertArrayEquals(new boolean[3], reader.getIndoor(0, 2));
        // dlgdb(user, bs) = -(user + 2 * bs); downlink is [bs][user], uplink [user][bs]
        double[][] downlink = reader.getGmatrix(0, 0, 2, 0);
        // Downlink from layer 2 to layer 0 is [bs][user]: bs 0 of layer 2 is bs 6 of the file,
        // giving -(0 + 12) and -(1 + 12).
        assertArrayEquals(new double[] {-12, -13}, downlink[0], 0);
        assertEquals(3, downlink.length);
        double[][] uplink = reader.getGmatrix(0, 0, 0, 2);
        // Uplink row 1 is user 1 against bs 6, 7 and 8: -(1 + 12), -(1 + 14), -(1 + 16).
        assertArrayEquals(new double[] {-13, -15, -17}, uplink[1], 0);
        // The fixture has no gains between the two sector layers, so this matrix is empty.
        assertEquals(0, reader.getGmatrix(0, 0, 1, 2).length);
    }

    @Test
    public void readsAPar() throws IOException {
        AxcelDataReader reader = AxcelDataReader.getAxcelDataReader(file("a.mat", "aPar", aPar()));
        assertEquals(2, reader.getNrofNetwork());
        assertEquals(2, reader.getNrofLayers(0));
        assertEquals(1, reader.getNrofLayers(1));
        assertEquals(3, reader.getNrofSectors(0, 1));
        assertEquals(3, reader.getNrofSectorsPerSite(0, 1));
        assertEquals(0, reader.getNrofSectorsPerSite(1, 0));
        assertArrayEquals(new int[] {0, 0, 0}, reader.getSites(0, 1));
        assertArrayEquals(new int[] {0, 1}, reader.getSites(1, 0));
        assertNull(reader.getSites(0, 0));
        AxcelDataPosition position = reader.getLocations(1, 0)[1];
        assertEquals(7, position.getX(), 0);
        assertEquals(7, position.getY(), 0);
        assertEquals(7, position.getZ(), 0);
        assertArrayEquals(new boolean[] {true, false, false}, reader.getIndoor(0, 1));
        // Linear gains come back in dB: row 0 of the column-major 2 x 3 matrix is 1, 1e-2, 1e-4,
        // which gives 0, -20, -40; the tolerance absorbs rounding from the logarithm.
        assertArrayEquals(new double[] {0, -20, -40}, reader.getGmatrix(0, 0, 0, 1)[0], 1e-9);
        // An empty cell entry, and a cell of only empty entries, both give empty matrices.
        assertEquals(0, reader.getGmatrix(0, 0, 0, 0).length);
        assertEquals(0, reader.getGmatrix(0, 0, 1, 1).length);
        // The ul/dl struct yields 0.01 (-20 dB) from layer 0 to layer 0 and 0.001 (-30 dB) from
        // layer 1 to layer 0.
        assertEquals(-20, reader.getGmatrix(0, 1, 0, 0)[0][0], 1e-9);
        assertEquals(-30, reader.getGmatrix(0, 1, 1, 0)[0][0], 1e-9);
        // The nested column cell holds one non-empty matrix, 1e-9, which is read as -90 dB.
        assertEquals(-90, reader.getGmatrix(1, 0, 0, 1)[0][0], 1e-9);
    }

    @Test
    public void readsRayTraceData() throws IOException {
        // one UE and one AP: gdb is (2 * 2) x (2 * 2), read as [part][frequency][tx][rx]
        double[] gdb = new double[16];
        // gdb is filled column-major with each element's own index, so row r, column c holds r +
        // 4c.
        for (int i = 0; i < gdb.length; i++) {
            gdb[i] = i;
        }
        RayTraceDataReader reader = (RayTraceDataReader) AxcelDataReader.getAxcelDataReader(file("r.mat",
                "rayTrace_data", struct("ue_pos", struct("xy", complex(new double[] {1}, new double[] {2}), "z", row(3)),
                        "ap_pos", struct("xy", complex(new double[] {4}, new double[] {5}), "z", row(6)),
                        "gdb", doubles(4, 4, gdb))));
        assertEquals(2, reader.getUeLocations()[0].getY(), 0);
        assertEquals(6, reader.getApLocations()[0].getZ(), 0);
        double[][][][] gmatrix = reader.getRayTraceGmatrix();
        // part 1, frequency 0, tx 0, rx 1 is row 1, column 2 of gdb
        assertEquals(9, gmatrix[1][0][0][1], 0);
        // This is row 2, column 1 of gdb: 2 + 4 = 6.
        assertEquals(6, gmatrix[0][1][1][0], 0);
    }

    @Test
    public void rejectsNetworksAndLayersThatDoNotExist() throws IOException {
        AxcelDataReader reader = AxcelDataReader.getAxcelDataReader(file("g.mat", "g_data", gData()));
        // Indices past the end raise IndexOutOfBoundsException with a message naming the network
        // or the layer.
        assertEquals("Network 1 does not exist.",
                assertThrows(IndexOutOfBoundsException.class, () -> reader.getNrofLayers(1)).getMessage());
        assertEquals("Layer 3 does not exist in network 0.",
                assertThrows(IndexOutOfBoundsException.class, () -> reader.getLocations(0, 3)).getMessage());
    }
}
