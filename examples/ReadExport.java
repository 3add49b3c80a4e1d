/*
 * Reads one .mat export and prints a text summary of it, choosing how to read it from the first
 * argument. "legacy" opens the file through the reader factory and hands the reader to
 * printLegacy. "versioned" reads a version-1 export and hands it to printVersioned. "mcs" loads
 * the link-to-system combinations and prints each one's BLER at a single SINR, plus the best
 * combination there. Both print methods walk networks, layers or carriers through the readers'
 * accessors and format positions with toString.
 */
import com.ericsson.axceldatareader.AxcelDataPosition;
import com.ericsson.axceldatareader.AxcelDataReader;
import com.ericsson.axceldatareader.AxcelDataVersion1;
import com.ericsson.axceldatareader.AxcelDeploymentLayer;
import com.ericsson.axceldatareader.RayTraceDataReader;
import com.ericsson.axceldatareader.RedhawkVersionedFileReader;
import com.ericsson.mcsdataimport.McsParameterCombination;
import com.ericsson.mcsdataimport.ModulationAndCodingScheme;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Prints what the library reads from a .mat file.
 * Usage: ReadExport legacy|versioned|mcs file.mat [sinr for mcs, default 10]
 */
public class ReadExport {

    public static void main(String[] args) throws Exception {
        // The kind and the file path are both required; a missing SINR is allowed and gets a
        // default below.
        if (args.length < 2) {
            System.err.println("usage: ReadExport legacy|versioned|mcs file.mat [sinr]");
            // Exit status 2 marks a usage error, both for a short argument list and for an unknown
            // kind.
            System.exit(2);
        }
        if (args[0].equals("legacy")) {
            printLegacy(AxcelDataReader.getAxcelDataReader(args[1]));
        } else if (args[0].equals("versioned")) {
            printVersioned(RedhawkVersionedFileReader.readFile(args[1]));
        } else if (args[0].equals("mcs")) {
            // Without a third argument the SINR is 10 dB; a non-numeric one makes parseDouble
            // throw NumberFormatException out of main.
            double sinr = args.length > 2 ? Double.parseDouble(args[2]) : 10;
            ArrayList<McsParameterCombination> combinations = ModulationAndCodingScheme.getMcsCombinationsFromFile(args[1]);
            for (McsParameterCombination combination : combinations) {
                System.out.println(combination + " BLER at " + sinr + " dB: " + combination.getBlerAtSINR(sinr)
                        + ", peak rate: " + combination.getPeakDataRate());
            }
            // The optimum is chosen from the same list just printed, so this line can be checked
            // against the BLER and peak-rate lines above it.
            System.out.println("optimal at " + sinr + " dB: "
                    + ModulationAndCodingScheme.getOptimalMcsForSINRFromArray(sinr, combinations));
        } else {
            System.err.println("unknown kind: " + args[0]);
            System.exit(2);
        }
    }

    /**
     * Prints the network count, then each network and layer's sectors, sites, indoor flags and
     * locations; ray-trace readers first add their own position lists.
     */
    private static void printLegacy(AxcelDataReader reader) {
        // The simple class name shows which reader the factory picked for the file's top-level
        // variable.
        System.out.println(reader.getClass().getSimpleName() + ", networks: " + reader.getNrofNetwork());
        // Only ray-trace readers carry separate UE and AP position lists and a four-dimensional
        // g-matrix, so these lines are skipped for the other readers.
        if (reader instanceof RayTraceDataReader) {
            RayTraceDataReader rayTrace = (RayTraceDataReader) reader;
            System.out.println("UE locations: " + toString(rayTrace.getUeLocations()));
            System.out.println("AP locations: " + toString(rayTrace.getApLocations()));
            System.out.println("g-matrix: " + rayTrace.getRayTraceGmatrix().length + "^4");
        }
        for (int network = 0; network < reader.getNrofNetwork(); network++) {
            for (int layer = 0; layer < reader.getNrofLayers(network); layer++) {
                System.out.println("network " + network + " layer " + layer + ": " + reader.getNrofSectors(network, layer)
                        + " sectors, " + reader.getNrofSectorsPerSite(network, layer) + " per site, sites "
                        + Arrays.toString(reader.getSites(network, layer)) + ", indoor "
                        + Arrays.toString(reader.getIndoor(network, layer)));
                System.out.println("  locations: " + toString(reader.getLocations(network, layer)));
                // Layer 0 holds the users, so g-matrices are printed only from layer 0 to each
                // later layer.
                if (layer > 0) {
                    // The result has one row per node of layer 0 and one column per node of the
                    // target layer; it is empty when the file has no matrix for the pair, which is
                    // why the column count is guarded.
                    double[][] gmatrix = reader.getGmatrix(network, network, 0, layer);
                    System.out.println("  g-matrix to the users: " + gmatrix.length + " x "
                            + (gmatrix.length > 0 ? gmatrix[0].length : 0));
                }
            }
        }
    }

    private static void printVersioned(AxcelDataVersion1 data) {
        System.out.println("layers: " + data.getNrofLayers() + ", carriers: " + Arrays.toString(data.getCarrierFrequencies())
                + ", sites: " + data.getTotalNumberOfSites() + ", antennas: " + data.getTotalNumberOfAntennas()
                + ", user mode: " + data.isUserMode() + " (" + data.getUserLocations().size() + " users)");
        // Layers here start at 0 for the first non-user layer, and getCarriersForLayer lists the
        // carriers on which that layer has data.
        for (int layer = 0; layer < data.getNrofLayers(); layer++) {
            AxcelDeploymentLayer deployment = data.getDeployment(layer);
            System.out.println("layer " + layer + " '" + deployment.getName() + "': " + deployment.getNrofAntennas()
                    + " antennas on " + deployment.getNrofSites() + " sites, carriers " + data.getCarriersForLayer(layer)
                    + ", locations " + toString(deployment.getSiteLocations()));
        }
        System.out.println(data.getBinInfo() + ", map " + data.getMapData().length + " x " + data.getMapData()[0].length);
    }

    /**
     * Builds " (x, y, z)" for each position and trims the leading space; an empty array gives an
     * empty string.
     */
    private static String toString(AxcelDataPosition[] positions) {
        StringBuilder text = new StringBuilder();
        for (AxcelDataPosition position : positions) {
            text.append(" (").append(position.getX()).append(", ").append(position.getY()).append(", ")
                    .append(position.getZ()).append(")");
        }
        return text.toString().trim();
    }
}
