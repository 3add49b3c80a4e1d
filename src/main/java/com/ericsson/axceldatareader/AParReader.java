/*
 * Reads the "aPar" structure from a Matlab file once, at construction, and holds it in nested
 * lists and arrays indexed by network and then layer. openAxcelData first builds a g-matrix for
 * every tx/rx network pair and layer pair. It then walks each network's Layer cell to collect
 * positions, sector counts, sectors per site, site indices and indoor flags. Each getter checks
 * its indices with the inherited checks, which rely on nrofNetwork and nrofLayers, then returns
 * the stored object itself.
 */
package com.ericsson.axceldatareader;

import com.jmatio.io.MatFileReader;
import com.jmatio.types.MLCell;
import com.jmatio.types.MLDouble;
import com.jmatio.types.MLEmptyArray;
import com.jmatio.types.MLNumericArray;
import com.jmatio.types.MLStructure;
import com.jmatio.types.MLUInt8;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class AParReader extends AxcelDataReader {

	/**
	 * Positions per network and layer, one per sector; the length of each array becomes that
	 * layer's sector count.
	 */
	private List<List<AxcelDataPosition[]>> locations;
	/**
	 * Indexed tx network, rx network, tx layer, rx layer; entries hold dB values, or a 0x0 array
	 * when the file has no matrix for that combination.
	 */
	private List<List<List<List<double[][]>>>> linkGMatrices;

	private int nrofNetwork;
	private int[] nrofLayers;
	private int[][] nrofSectors;
	private int[][] nrofSectorsPerSite;
	/**
	 * Zero-based site index for each sector; a layer entry is null when its deployment has no
	 * "sites" field.
	 */
	private int[][][] sites;
	private List<List<boolean[]>> locationIndoor;

	protected AParReader(String filename) throws IOException {
		openAxcelData(filename);
	}

	@Override
	public double[][] getGmatrix(int txNetwork, int rxNetwork, int txLayer, int rxLayer)
			throws IndexOutOfBoundsException {
		// Layer bounds come from nrofLayers, built from the Layer cells, while the list sizes come
		// from the gMatrices cell dimensions.
		checkNetworkAndLayerIndex(rxNetwork, rxLayer);
		checkNetworkAndLayerIndex(txNetwork, txLayer);
		return linkGMatrices.get(txNetwork).get(rxNetwork).get(txLayer).get(rxLayer);
	}

	@Override
	public int getNrofNetwork() {
		return nrofNetwork;
	}

	@Override
	public int getNrofLayers(int network) throws IndexOutOfBoundsException {
		checkNetworkIndex(network);
		return nrofLayers[network];
	}

	@Override
	public int getNrofSectors(int network, int layer) throws IndexOutOfBoundsException {
		checkNetworkAndLayerIndex(network, layer);
		return nrofSectors[network][layer];
	}

	@Override
	public int getNrofSectorsPerSite(int network, int layer) throws IndexOutOfBoundsException {
		checkNetworkAndLayerIndex(network, layer);
		return nrofSectorsPerSite[network][layer];
	}

	@Override
	public AxcelDataPosition[] getLocations(int network, int layer) throws IndexOutOfBoundsException {
		checkNetworkAndLayerIndex(network, layer);
		return this.locations.get(network).get(layer);
	}

	@Override
	public boolean[] getIndoor(int network, int layer) throws IndexOutOfBoundsException {
		checkNetworkAndLayerIndex(network, layer);
		return this.locationIndoor.get(network).get(layer);
	}

	@Override
	public int[] getSites(int network, int layer) throws IndexOutOfBoundsException {
		checkNetworkAndLayerIndex(network, layer);
		return this.sites[network][layer];
	}

	private void openAxcelData(String filename) throws IOException {
		File file = new File(filename);
		@SuppressWarnings("unchecked")
		MatFileReader matFileReader = new MatFileReader(file);

		// Extract g-matrices from a nested Cell array.
		// Dimensions are: (tx network, rx network, scenario for tx, scenario
		// for rx, optional inner cell holding at most one non-empty matrix)
		MLStructure aPar = (MLStructure) matFileReader.getMLArray("aPar");
		linkGMatrices = new ArrayList<List<List<List<double[][]>>>>();
		MLCell networkPar = (MLCell) aPar.getField("Network");
		MLCell gMatrixData = (MLCell) aPar.getField("gMatrices");
		// The network count comes from the first dimension of gMatrices, and the second loop reads
		// that many entries from the Network cell.
		nrofNetwork = gMatrixData.getDimensions()[0];
		for (int i = 0; i < nrofNetwork; i++) {
			linkGMatrices.add(i, new ArrayList<List<List<double[][]>>>());
			for (int j = 0; j < nrofNetwork; j++) {
				linkGMatrices.get(i).add(j, new ArrayList<List<double[][]>>());
				// Rows of the (i, j) cell are tx layers and columns are rx layers.
				int[] gMatrixSize = gMatrixData.get(i, j).getDimensions();
				for (int k = 0; k < gMatrixSize[0]; k++) {
					linkGMatrices.get(i).get(j).add(k, new ArrayList<double[][]>());
					for (int l = 0; l < gMatrixSize[1]; l++) {
						MLCell gMatrixCell = (MLCell) gMatrixData.get(i, j);
						// Each element takes one of four forms. An empty array gives 0x0. A cell
						// is scanned for a single non-empty matrix. A structure on a cross-network
						// pair is read from its ul or dl field. Anything else is read as a plain
						// numeric matrix.
						if (gMatrixCell.get(k, l) instanceof MLEmptyArray) {
							linkGMatrices.get(i).get(j).get(k).add(l, new double[0][0]);
						} else if (gMatrixCell.get(k, l).isCell()) {
							MLNumericArray<Double> linkGMatrixArray = null;
							MLCell innerCell = (MLCell) gMatrixCell.get(k, l);
							for (int m = 0; m < innerCell.getSize(); m++) {
								if (!innerCell.get(m).isEmpty()) {
									// For an inner cell {[], A, []} the result is A, while {A, B}
									// throws.
									if (linkGMatrixArray != null) {
										throw new RuntimeException(
												"AxcelDataReader does not yet support multiple gMatrices per network, layer combination.");
									}
									linkGMatrixArray = (MLNumericArray<Double>) innerCell.get(m);
								}
							}
							// A cell holding only empty elements gives a 0x0 array too.
							linkGMatrices.get(i).get(j).get(k).add(l, linkGMatrixArray == null ? new double[0][0]
									: generateGmatrix(linkGMatrixArray, false));
						} else if (i != j) {
							MLNumericArray<Double> linkGMatrixArray;
							// Only the row index picks the field: row 0 reads "ul" and every other
							// row reads "dl".
							if (k == 0) {
								linkGMatrixArray = (MLNumericArray<Double>) ((MLStructure) gMatrixCell
										.get(k, l)).getField("ul");
							} else {
								linkGMatrixArray = (MLNumericArray<Double>) ((MLStructure) gMatrixCell
										.get(k, l)).getField("dl");
							}
							// Passing false makes generateGmatrix store 10*log10 of each linear
							// gain, so 100 becomes 20 dB and 0 becomes negative infinity.
							linkGMatrices.get(i).get(j).get(k).add(l,
									generateGmatrix(linkGMatrixArray, false));
						} else {
							MLNumericArray<Double> linkGMatrixArray = (MLNumericArray<Double>) gMatrixCell.get(k, l);
							linkGMatrices.get(i).get(j).get(k).add(l,
									generateGmatrix(linkGMatrixArray, false));
						}
					}
				}
			}
		}

		locations = new ArrayList<List<AxcelDataPosition[]>>();
		this.locationIndoor = new ArrayList<List<boolean[]>>();
		nrofLayers = new int[nrofNetwork];
		nrofSectors = new int[nrofNetwork][];
		nrofSectorsPerSite = new int[nrofNetwork][];
		sites = new int[nrofNetwork][][];

		for (int i = 0; i < nrofNetwork; i++) {
			locations.add(i, new ArrayList<AxcelDataPosition[]>());
			locationIndoor.add(i, new ArrayList<boolean[]>());
			MLStructure network = (MLStructure) networkPar.get(i);
			MLCell layers = (MLCell) network.getField("Layer");
			int[] layerSize = layers.getDimensions();
			// The layer count is the second dimension of the Layer cell, so a 1xN row cell gives N
			// layers.
			nrofLayers[i] = layerSize[1];
			nrofSectors[i] = new int[layerSize[1]];
			nrofSectorsPerSite[i] = new int[layerSize[1]];
			sites[i] = new int[layerSize[1]][];
			for (int j = 0; j < layerSize[1]; j++) {
				MLStructure layer = (MLStructure) layers.get(j);
				MLStructure deployment = (MLStructure) layer.getField("Deployment");
				MLDouble xyLocation = (MLDouble) deployment.getField("xyPositions");
				MLDouble zLocation = (MLDouble) deployment.getField("zPositions");
				locations.get(i).add(j, getLocationsFromComplexPositions(xyLocation, zLocation));
				nrofSectors[i][j] = locations.get(i).get(j).length;

				MLDouble nSectorsPerSite = (MLDouble) deployment.getField("nSectorsPerSite");
				if (nSectorsPerSite != null) {
					// Only the first element is read, and a missing field leaves the count at 0.
					nrofSectorsPerSite[i][j] = (int) (double) nSectorsPerSite.get(0);
				} else {
					nrofSectorsPerSite[i][j] = 0;
				}

				MLDouble sitesGroup = (MLDouble) deployment.getField("sites");
				if (sitesGroup != null) {
					// The array is sized by the sector count, so the "sites" field needs at least
					// that many elements. A stored value of 3 becomes site 2.
					sites[i][j] = new int[nrofSectors[i][j]];
					for (int k = 0; k < nrofSectors[i][j]; k++) {
						// Matlab site indices are 1-based
						sites[i][j][k] = (int) (double) sitesGroup.get(k) - 1;
					}
				} else {
					sites[i][j] = null;
				}

				MLUInt8 isIndoor = (MLUInt8) deployment.getField("isIndoor");
				// Each flag is true only where the stored byte equals 1.
				locationIndoor.get(i).add(j, generateUserIndoor(isIndoor));
			}
		}
	}

}
