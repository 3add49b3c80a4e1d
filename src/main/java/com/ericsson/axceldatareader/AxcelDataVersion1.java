/*
 * Reads a version-1 propagation export from a JMatIO MAT file into memory and exposes it through
 * getters. The constructor rejects other versions, then readAxcelFile loads things in a fixed
 * order: bin geometry, lookup tables, carrier frequencies, deployment layers, optional user
 * locations, per-layer per-carrier propagation data and the building map. Row 0 of the deployment
 * and propagation cells is the user layer, so cell row i becomes deployment slot and map key i-1.
 * An elevation table switches decoding from plain gain (AxcelPropagationDataXy per bin) to
 * per-user ray data (AxcelPathDataXyz). getTransform later builds a MapTransform over the stored
 * map on first use.
 */
package com.ericsson.axceldatareader;

import com.ericsson.axceldatareader.AxcelPathDataXyz.LinkTypes;
import com.jmatio.io.MatFileReader;
import com.jmatio.types.MLCell;
import com.jmatio.types.MLChar;
import com.jmatio.types.MLDouble;
import com.jmatio.types.MLStructure;
import com.jmatio.types.MLUInt16;
import com.jmatio.types.MLUInt8;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Models the version 1 Axcel export format
 *
 */
public class AxcelDataVersion1 {

    /**
     * Used both as the cell index of the user layer and as the offset added to propagation map
     * keys, so with 0 the layer keys start at 0 and line up with the deployment array.
     */
    private static final int AXCEL_USER_LAYER_INDEX = 0;
    private static final String DEPLOYMENT_ROOT = "deployment";
    private static final String BINS_ROOT = "bins";
    private static final String PROPAGATIONDATA_ROOT = "propagationLayerCarrier";
    private static final String GAIN_MAPPING_TABLE = "gainTable";
    private static final String ELEVATION_MAPPING_TABLE = "elevationTable";
    private static final String AZIMUTH_MAPPING_TABLE = "azimuthTable";
    private static final String CARRIER_LIST = "carrierList";
    private static final String MAP_DATA = "mapXy";
    private static final String X_NODE_POSITION = "xNodePosition";
    private static final String Y_NODE_POSITION = "yNodePosition";
    private static final String Z_NODE_POSITION = "zNodePosition";
    private static final String LAYER_NAME = "name";
    private static final String SITE_INDEX = "siteIndex";
    private static final String XOFFSET = "xoffset";
    private static final String YOFFSET = "yoffset";
    private static final String ZOFFSET = "zoffset";
    private static final String XSTEP = "xstep";
    private static final String YSTEP = "ystep";
    private static final String ZSTEP = "zstep";
    private static final String GAIN_MATRIX_NAME = "gainXy";
    private static final String GAIN_INDEX_MATRIX = "gainIndices_z_b_uint8";
    private static final String THETA_BS_INDEX_MATRIX = "thetaBsIndices_ray_b_uint16";
    private static final String THETA_UE_INDEX_MATRIX = "thetaUeIndices_ray_b_uint16";
    private static final String PHI_BS_INDEX_MATRIX = "phiBsIndices_ray_b_uint16";
    private static final String PHI_UE_INDEX_MATRIX = "phiUeIndices_ray_b_uint16";
    private static final String RAYGAIN_INDEX_MATRIX = "rayGainIndices_ray_b_uint8";
    private static final String TAU_VALUE_MATRIX = "tau_ray_b_double";
    private static final String ISLOS_VALUE_MATRIX = "isLoS_ray_b_boolean";
    private static final String LINKTYPE_VALUE_MATRIX = "linkType_ray_b_uint8";
    private static final String BIN_CODES = "binCode_uint8";
    private static final String BUILDING_CODES = "buildingCode_uint16";
    private static final String BUILDING_HEIGHT = "buildingHeight_uint16";
    /**
     * Each axcel propagation layer represents one layer of deployment.
     * Map: layer -> map: carrier -> data
     */
    private final Map<Integer, Map<Integer, AxcelPropagationDataXy[][]>> layerToCarrierToPropagationDataMatrix = new LinkedHashMap<Integer, Map<Integer, AxcelPropagationDataXy[][]>>();
    private AxcelDeploymentLayer[] deployment;
    private boolean userMode;
    private List<UserLocation> userLocations;
    private int nrofLayers;
    private MapTransform transform;
    private MapBinInfo binInfo;
    /**
     * single gain mapping table shared by all layers
     */
    private double[] gainMappingTables;
    private boolean pathData;
    private double[] elevationMappingTables;
    private double[] azimuthMappingTables;
    private double[] carrierFrequencies;
    private AxcelMapDataPoint[][] mapData;

    public AxcelDataVersion1(MatFileReader fileReader, int version) {
        if (version != 1) {
            throw new RuntimeException(getClass().getCanonicalName() + "does not support file version " + version);
        }
        this.userLocations = new ArrayList<UserLocation>();

        readAxcelFile(fileReader);
    }

    /**
     * Top-level variable names this reader fetches by name, gathered in one package-visible array.
     */
    static final String[] FIELD_FILTERS = {
            PROPAGATIONDATA_ROOT,
            DEPLOYMENT_ROOT, BINS_ROOT,
            GAIN_MAPPING_TABLE, ELEVATION_MAPPING_TABLE, AZIMUTH_MAPPING_TABLE,
            CARRIER_LIST,
            MAP_DATA
    };

    /**
     * The order of steps matters. nrofLayers must be reduced before readDeployment sizes the
     * deployment array. carrierFrequencies and deployment must exist before the propagation
     * readers loop over carriers and count them. userMode and userLocations must be set before
     * assertUserModeDimensions checks them. A missing propagation, deployment, gain table, carrier
     * list or map variable throws a RuntimeException naming the field.
     */
    private void readAxcelFile(MatFileReader fileReader) {
        MLCell propagationData = (MLCell) fileReader.getMLArray(PROPAGATIONDATA_ROOT);
        if (propagationData == null) {
            throw new RuntimeException("Missing " + PROPAGATIONDATA_ROOT + " field in axcel export");
        }
        MLCell deploymentCell = (MLCell) fileReader.getMLArray(DEPLOYMENT_ROOT);
        if (deploymentCell == null) {
            throw new RuntimeException("Missing " + DEPLOYMENT_ROOT + " field in axcel export");
        }

        this.nrofLayers = propagationData.getDimensions()[0];

        readBinInformation(fileReader);

        MLDouble gainTable = (MLDouble) fileReader.getMLArray(GAIN_MAPPING_TABLE);
        if (gainTable == null) {
            throw new RuntimeException("Missing " + GAIN_MAPPING_TABLE + " field in axcel export");
        }
        // Only the first row of each table is kept; decoded indices are 1-based positions in this
        // row.
        this.gainMappingTables = gainTable.getArray()[0];

        MLDouble elevationTable = (MLDouble) fileReader.getMLArray(ELEVATION_MAPPING_TABLE);
        // The elevation table alone selects path decoding; the azimuth table is then read without
        // its own check.
        if (elevationTable != null) {
            pathData = true;
            this.elevationMappingTables = elevationTable.getArray()[0];
            this.azimuthMappingTables = ((MLDouble) fileReader.getMLArray(AZIMUTH_MAPPING_TABLE)).getArray()[0];
        }
        MLDouble carrierList = (MLDouble) fileReader.getMLArray(CARRIER_LIST);
        if (carrierList == null) {
            throw new RuntimeException("Missing " + CARRIER_LIST + " field in axcel export");
        }
        this.carrierFrequencies = carrierList.getArray()[0];

        // Starts at -1 so the first site found in any layer gets global index 0.
        int siteIndexCounter = -1;
        //first layer in Axcel 1.0 export is actually derived from user locations
        this.nrofLayers--;
        siteIndexCounter = readDeployment(deploymentCell, siteIndexCounter);
        MLStructure layer0 = (MLStructure) deploymentCell.get(AXCEL_USER_LAYER_INDEX);
        // A user layer struct with more than one field is taken to carry position fields, which
        // turns on user mode and the size checks tied to it.
        if (layer0.getAllFields().size() > 1) {
            this.userMode = true;
            readUserLocations(layer0);
        }

        if (pathData) {
            readPathData(propagationData);
        } else {
            readGainMatrix(propagationData);
        }

        readBuildingData(fileReader);
    }

    /**
     * Creates one UserLocation per element of the x positions, using the element index as its
     * number. The y and z arrays are read at the same indices, so they need at least as many
     * elements.
     */
    private void readUserLocations(MLStructure mlLayer0) {
        int nrofPoints = mlLayer0.getField(X_NODE_POSITION).getSize();
        MLDouble xPosition = (MLDouble) mlLayer0.getField(X_NODE_POSITION);
        MLDouble yPosition = (MLDouble) mlLayer0.getField(Y_NODE_POSITION);
        MLDouble zPosition = (MLDouble) mlLayer0.getField(Z_NODE_POSITION);
        for (int i = 0; i < nrofPoints; i++) {
            this.userLocations.add(new UserLocation(xPosition.get(i), yPosition.get(i), zPosition.get(i), i));
        }
    }

    /**
     * The map is a struct array with dimensions[0] x dimensions[1] elements. Only the first value of
     * each field is taken per element.
     */
    private void readBuildingData(MatFileReader fileReader) {
        MLStructure map = (MLStructure) fileReader.getMLArray(MAP_DATA);
        if (map == null) {
            throw new RuntimeException("Missing " + MAP_DATA + " field in axcel export");
        }
        // dimensions[0] becomes the first index of mapData, which getTransform reports as the X
        // bin count. dimensions[1] becomes the Y bin count.
        int[] dimensions = map.getDimensions();
        mapData = new AxcelMapDataPoint[dimensions[0]][];
        for (int i = 0; i < dimensions[0]; i++) {
            mapData[i] = new AxcelMapDataPoint[dimensions[1]];
            for (int j = 0; j < dimensions[1]; j++) {
                MLUInt8 binCodes = (MLUInt8) map.getField(BIN_CODES, i, j);
                byte binCode = binCodes.get(0);
                MLUInt16 mlBuildingCode = (MLUInt16) map.getField(BUILDING_CODES, i, j);
                short buildingCode = mlBuildingCode.get(0);
                MLUInt16 mlHeight = (MLUInt16) map.getField(BUILDING_HEIGHT, i, j);
                short buildingHeight = mlHeight.get(0);
                this.mapData[i][j] = new AxcelMapDataPoint(binCode, buildingCode, buildingHeight);
            }
        }
    }

    /**
     * Takes the first element of each step and offset field of the bins struct; the resulting
     * MapBinInfo feeds the z-bin count and the MapTransform in getTransform.
     */
    private void readBinInformation(MatFileReader fileReader) {
        MLStructure bins = (MLStructure) fileReader.getMLArray(BINS_ROOT);
        double xstep = ((MLDouble) bins.getField(XSTEP)).get(0);
        double ystep = ((MLDouble) bins.getField(YSTEP)).get(0);
        double zstep = ((MLDouble) bins.getField(ZSTEP)).get(0);

        double xoffset = ((MLDouble) bins.getField(XOFFSET)).get(0);
        double yoffset = ((MLDouble) bins.getField(YOFFSET)).get(0);
        double zoffset = ((MLDouble) bins.getField(ZOFFSET)).get(0);

        this.binInfo = new MapBinInfo(xstep, ystep, zstep, xoffset, yoffset, zoffset);
    }

    private int readDeployment(MLCell deploymentCell, int siteIndexCounter) {
        this.deployment = new AxcelDeploymentLayer[this.nrofLayers];
        // Starts at cell 1 to skip the user layer and stores layer i in slot i-1.
        for (int i = 1; i < this.nrofLayers + 1; i++) {
            int currentSiteIndex = -1;
            Map<Integer, Integer> siteIndexMapping = new LinkedHashMap<Integer, Integer>();
            MLStructure layer = (MLStructure) deploymentCell.get(i);
            // The antenna count is the row count of the x position field; the y, z and site index
            // fields are read at the same rows.
            int nrofAntennas = layer.getField(X_NODE_POSITION).getDimensions()[0];
            AxcelDataPosition[] locations = new AxcelDataPosition[nrofAntennas];
            MLChar name = (MLChar) layer.getField(LAYER_NAME);
            String layerName = name.getString(0);
            int[] axcelSiteIndices = new int[nrofAntennas];
            for (int antennaIndex = 0; antennaIndex < nrofAntennas; antennaIndex++) {
                double xPosition = ((MLDouble) layer.getField(X_NODE_POSITION)).get(antennaIndex);
                double yPosition = ((MLDouble) layer.getField(Y_NODE_POSITION)).get(antennaIndex);
                double zPosition = ((MLDouble) layer.getField(Z_NODE_POSITION)).get(antennaIndex);
                locations[antennaIndex] = new AxcelDataPosition(xPosition, yPosition, zPosition);

                int axcelSiteIndex = ((MLDouble) layer.getField(SITE_INDEX)).get(antennaIndex).intValue();
                if (axcelSiteIndex > currentSiteIndex) {
                    currentSiteIndex = axcelSiteIndex;
                    siteIndexCounter++;
                    siteIndexMapping.put(axcelSiteIndex, siteIndexCounter);
                }
                axcelSiteIndices[antennaIndex] = siteIndexMapping.get(axcelSiteIndex);
            }
            this.deployment[i - 1] = new AxcelDeploymentLayer(layerName, nrofAntennas, locations, axcelSiteIndices);
        }
        // Returns the last global site index assigned, or the input value if no antennas were
        // found.
        return siteIndexCounter;
    }

    //all carrier matrices are stored in single cell structure
    private void readGainMatrix(MLCell propagationData) {
        for (int layer = 1; layer < this.nrofLayers + 1; layer++) {
            Map<Integer, AxcelPropagationDataXy[][]> carrierToComplexData = new LinkedHashMap<Integer, AxcelPropagationDataXy[][]>();
            // The key is layer-1 plus the user layer offset, so keys are 0-based and match
            // getDeployment indices.
            layerToCarrierToPropagationDataMatrix.put(layer - 1 + AXCEL_USER_LAYER_INDEX, carrierToComplexData);
            for (int carrierIndex = 0; carrierIndex < this.carrierFrequencies.length; carrierIndex++) {
                if (!propagationData.get(layer, carrierIndex).isEmpty()) {
                    deployment[layer - 1 + AXCEL_USER_LAYER_INDEX].incrementNrofCarriers();
                    MLStructure matrixAttributes = (MLStructure) propagationData.get(layer, carrierIndex);
                    MLStructure gainMatrix = (MLStructure) matrixAttributes.getField(GAIN_MATRIX_NAME);
                    int xdim = gainMatrix.getDimensions()[0];
                    int ydim = gainMatrix.getDimensions()[1];
                    // In user mode the gain struct must be a single column whose length equals the
                    // number of user locations.
                    assertUserModeDimensions(gainMatrix, xdim);

                    AxcelPropagationDataXy[][] propagationDataPerBin = new AxcelPropagationDataXy[xdim][ydim];
                    carrierToComplexData.put(carrierIndex, propagationDataPerBin);
                    for (int x = 0; x < xdim; x++) {
                        for (int y = 0; y < ydim; y++) {
                            MLUInt8 matrixEntry = (MLUInt8) gainMatrix.getField(GAIN_INDEX_MATRIX, x, y);
                            // In user mode each bin may hold only one row of gain indices, which
                            // is one vertical coordinate.
                            if (this.userMode && matrixEntry.getM() > 1) {
                                throw new RuntimeException("Incorrect format in user mode import: should be one vertical coordinate.");
                            }
                            // Each stored byte is a 1-based index into the shared gain table and
                            // is replaced by the table value.
                            double[][] data = mapToDoubles(matrixEntry, this.gainMappingTables);
                            propagationDataPerBin[x][y] = new AxcelPropagationDataXy(data);
                        }
                    }
                }
            }
        }
    }

    /**
     * Like readGainMatrix, but each non-empty cell yields one AxcelPathDataXyz per user taken from
     * column 0 of the gain struct. Gains and ray gains are decoded through the gain table, theta
     * angles through the elevation table and phi angles through the azimuth table. Delays are
     * copied as doubles, and the LoS and link type bytes become flags and enum values.
     */
    private void readPathData(MLCell propagationCell) {
        for (int deploymentLayer = 1; deploymentLayer < this.nrofLayers + 1; deploymentLayer++) {
            Map<Integer, AxcelPropagationDataXy[][]> perCarrier = new LinkedHashMap<Integer, AxcelPropagationDataXy[][]>();
            layerToCarrierToPropagationDataMatrix.put(deploymentLayer - 1 + AXCEL_USER_LAYER_INDEX, perCarrier);
            for (int carrierIndex = 0; carrierIndex < this.carrierFrequencies.length; carrierIndex++) {
                if (!propagationCell.get(deploymentLayer, carrierIndex).isEmpty()) {
                    deployment[deploymentLayer - 1 + AXCEL_USER_LAYER_INDEX].incrementNrofCarriers();

                    MLStructure carrierCell = (MLStructure) propagationCell.get(deploymentLayer, carrierIndex);
                    MLStructure gainMatrixPerBin = (MLStructure) carrierCell.getField(GAIN_MATRIX_NAME);
                    int nrofUsers = gainMatrixPerBin.getDimensions()[0];
                    assertUserModeDimensions(gainMatrixPerBin, nrofUsers);
                    //only a one-dimensional array: one entry per user
                    AxcelPathDataXyz[][] gainMatrix = new AxcelPathDataXyz[nrofUsers][1];
                    perCarrier.put(carrierIndex, gainMatrix);
                    for (int user = 0; user < nrofUsers; user++) {
                        MLUInt8 indexMatrix = (MLUInt8) gainMatrixPerBin.getField(GAIN_INDEX_MATRIX, user, 0);
                        double[][] gain = mapToDoubles(indexMatrix, this.gainMappingTables);
                        MLUInt16 thetaBsIndices = (MLUInt16) gainMatrixPerBin.getField(THETA_BS_INDEX_MATRIX, user, 0);
                        double[][] thetaBs = mapToDoubles(thetaBsIndices, this.elevationMappingTables);
                        MLUInt16 thetaUeIndices = (MLUInt16) gainMatrixPerBin.getField(THETA_UE_INDEX_MATRIX, user, 0);
                        double[][] thetaUe = mapToDoubles(thetaUeIndices, this.elevationMappingTables);
                        MLUInt16 phiBsIndices = (MLUInt16) gainMatrixPerBin.getField(PHI_BS_INDEX_MATRIX, user, 0);
                        double[][] phiBs = mapToDoubles(phiBsIndices, this.azimuthMappingTables);
                        MLUInt16 phiUeIndices = (MLUInt16) gainMatrixPerBin.getField(PHI_UE_INDEX_MATRIX, user, 0);
                        double[][] phiUe = mapToDoubles(phiUeIndices, this.azimuthMappingTables);
                        MLUInt8 rayGainIndices = (MLUInt8) gainMatrixPerBin.getField(RAYGAIN_INDEX_MATRIX, user, 0);
                        double[][] rayGain = mapToDoubles(rayGainIndices, this.gainMappingTables);
                        // Delays are stored as plain doubles, so no lookup table applies to them.
                        double[][] tau = ((MLDouble) gainMatrixPerBin.getField(TAU_VALUE_MATRIX, user, 0)).getArray();
                        MLUInt8 los = (MLUInt8) gainMatrixPerBin.getField(ISLOS_VALUE_MATRIX, user, 0);
                        boolean[][] isLos = mapToBoolean(los);
                        MLUInt8 channelType = (MLUInt8) gainMatrixPerBin.getField(LINKTYPE_VALUE_MATRIX, user, 0);
                        LinkTypes[][] linkType = mapToEnum(channelType);

                        gainMatrix[user][0] = new AxcelPathDataXyz(gain, thetaBs, thetaUe, phiBs, phiUe, rayGain, tau, isLos, linkType);
                    }
                }
            }
        }
    }

    /**
     * Turns an m×n matrix of 8-bit indices into table values. Each byte is read unsigned and then
     * reduced by one. Byte 1 maps to mapping[0], and byte (byte)0xFF is read as 255 and maps to
     * mapping[254]. An index of 0, or one past the table end, throws
     * ArrayIndexOutOfBoundsException.
     */
    private double[][] mapToDoubles(MLUInt8 matrixEntries, double[] mapping) {
        int m = matrixEntries.getM();
        int n = matrixEntries.getN();
        double[][] gainMatrix = new double[m][];

        byte[][] indices = (byte[][]) matrixEntries.getArray();
        for (int i = 0; i < m; i++) {
            gainMatrix[i] = new double[n];
            for (int j = 0; j < n; j++) {
                int index = unsignedValue(indices[i][j]);
                gainMatrix[i][j] = mapping[index - 1];
            }

        }
        return gainMatrix;
    }

    /**
     * The 16-bit form of the lookup above: a short is read unsigned, so (short)0xFFFF becomes
     * 65535 and maps to mapping[65534].
     */
    private double[][] mapToDoubles(MLUInt16 matrixEntries, double[] mapping) {
        int m = matrixEntries.getM();
        int n = matrixEntries.getN();
        double[][] gainMatrix = new double[m][];

        short[][] indices = (short[][]) matrixEntries.getArray();
        for (int i = 0; i < m; i++) {
            gainMatrix[i] = new double[n];
            for (int j = 0; j < n; j++) {
                int index = unsignedValue(indices[i][j]);
                gainMatrix[i][j] = mapping[index - 1];
            }
        }
        return gainMatrix;
    }

    /**
     * Only a byte equal to exactly 1 becomes true; 0, 2 or any other value becomes false.
     */
    private boolean[][] mapToBoolean(MLUInt8 matrixEntries) {
        int m = matrixEntries.getM();
        int n = matrixEntries.getN();
        boolean[][] result = new boolean[m][];
        byte[][] boolArray = (byte[][]) matrixEntries.getArray();
        for (int i = 0; i < m; i++) {
            result[i] = new boolean[n];
            for (int j = 0; j < n; j++) {
                result[i][j] = boolArray[i][j] == 1;
            }
        }
        return result;
    }

    /**
     * Each byte goes through LinkTypes.getLinkType. Only codes the enum defines map to a constant,
     * and any other code leaves a null in the result.
     */
    private LinkTypes[][] mapToEnum(MLUInt8 matrixEntries) {
        int m = matrixEntries.getM();
        int n = matrixEntries.getN();
        LinkTypes[][] channeltypes = new LinkTypes[m][];
        byte[][] linkTypes = (byte[][]) matrixEntries.getArray();
        for (int i = 0; i < m; i++) {
            channeltypes[i] = new LinkTypes[n];
            for (int j = 0; j < n; j++) {
                byte currentLinkType = linkTypes[i][j];
                channeltypes[i][j] = LinkTypes.getLinkType(currentLinkType);
            }
        }
        return channeltypes;
    }

    /**
     * Does nothing outside user mode. In user mode it requires a single column and a first
     * dimension equal to the number of user locations.
     */
    private void assertUserModeDimensions(MLStructure matrix, int xdim) {
        if (this.userMode) {
            if (matrix.getDimensions()[1] > 1) {
                throw new RuntimeException("Incorrect format in user mode import: should be single-column");
            }
            if (xdim != this.userLocations.size()) {
                throw new RuntimeException("Incorrect format in user mode import: length should be equal to the number of UE positions");
            }
        }
    }

    private int unsignedValue(byte i) {
        // Masks off sign extension, so (byte)-56 becomes 200.
        return i & 0xFF;
    }

    private int unsignedValue(short i) {
        // Masks off sign extension, so (short)-1 becomes 65535.
        return i & 0xFFFF;
    }

    /**
     * An unknown layer throws a RuntimeException, but a known layer with no data for the carrier
     * returns null.
     */
    public final AxcelPropagationDataXy[][] getLayer(final int layerIndex, int carrier) {
        Map<Integer, AxcelPropagationDataXy[][]> layerData = layerToCarrierToPropagationDataMatrix.get(layerIndex);
        if (layerData == null) {
            throw new RuntimeException("No such layer: " + layerIndex);
        }
        return layerData.get(carrier);
    }

    /**
     * True only when the layer exists and the carrier cell was non-empty at load time.
     */
    public final boolean hasLayer(int layerIndex, int carrier) {
        Map<Integer, AxcelPropagationDataXy[][]> layerData = layerToCarrierToPropagationDataMatrix.get(layerIndex);
        if (layerData == null) {
            return false;
        }
        return layerData.get(carrier) != null;
    }

    /**
     * Excludes the user layer, so it matches the deployment array length and the propagation map
     * key range.
     */
    public final int getNrofLayers() {
        return this.nrofLayers;
    }

    public final AxcelDeploymentLayer getDeployment(int layer) {
        return this.deployment[layer];
    }

    public boolean isUserMode() {
        return this.userMode;
    }

    public List<UserLocation> getUserLocations() {
        return this.userLocations;
    }

    public final MapBinInfo getBinInfo() {
        return this.binInfo;
    }

    /**
     * Global site indices are never reused across layers, so summing each layer's distinct count
     * gives the number of distinct sites.
     */
    public final int getTotalNumberOfSites() {
        int total = 0;
        for (int i = 0; i < getNrofLayers(); i++) {
            total += getDeployment(i).getNrofSites();
        }
        return total;
    }

    /**
     * Each antenna counts once per carrier with data in its layer; 3 antennas with 2 such carriers
     * add 6.
     */
    public final int getTotalNumberOfAntennas() {
        int total = 0;
        for (int i = 0; i < getNrofLayers(); i++) {
            total += getDeployment(i).getNrofAntennas() * getDeployment(i).getNrofCarriers();
        }
        return total;
    }

    public final double[] getCarrierFrequencies() {
        return this.carrierFrequencies;
    }

    public final List<Integer> getCarriersForLayer(int layerIndex) {
        // The keys come from a LinkedHashMap filled in carrier order, so the list is in ascending
        // carrier index.
        return new ArrayList<Integer>(layerToCarrierToPropagationDataMatrix.get(layerIndex).keySet());
    }

    public final AxcelMapDataPoint[][] getMapData() {
        return mapData;
    }

    /**
     * Built on first call and cached. The accessor reads mapData and binInfo each time it is
     * asked, so it is not a snapshot.
     */
    public final MapTransform getTransform() {
        if (transform == null) {
            MapTransform.MapDataAccessor accessor = new MapTransform.MapDataAccessor() {

                @Override
                public int getNrofZBins(int x, int y) {
                    // Outdoor bins count as a single vertical bin whatever their height.
                    if (getMapData()[x][y].getBuildingCode() == AxcelMapDataPoint.OUTDOOR_BUILDINGCODE) {
                        return 1;
                    }
                    // Rounds up the building's height above the z offset in z steps. For example,
                    // height 25, offset 0 and step 10 give ceil(2.5) = 3.
                    return (int) Math.ceil((getMapData()[x][y].getBuildingHeight() - binInfo.getZOffset()) / binInfo.getZStep());
                }

                @Override
                public int getNrofBinsY() {
                    // Reads the Y count from row 0, so the map needs at least one row.
                    return getMapData()[0].length;
                }

                @Override
                public int getNrofBinsX() {
                    return getMapData().length;
                }
            };
            transform = new MapTransform(accessor, binInfo);
        }
        return transform;
    }
}
