package com.ericsson.axceldatareader;

import com.jmatio.io.MatFileReader;
import com.jmatio.types.MLDouble;
import com.jmatio.types.MLNumericArray;
import com.jmatio.types.MLStructure;
import com.jmatio.types.MLUInt8;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract AxcelDataReader class that is used for reading Matlab export files containing g_data, aPar or
 * rayTrace_data structures.
 */
public abstract class AxcelDataReader {
	/**
	 * Cache keyed by the exact filename string, so two spellings of one path load twice. Entries
	 * are never removed, and access is not synchronized.
	 */
	private static Map<String, AxcelDataReader> readerMap = new HashMap<String, AxcelDataReader>();

	/**
	 * Instances come from getAxcelDataReader, which caches them.
	 */
	protected AxcelDataReader() {
	}

	/**
	 * Creates an AxcelDataReader from the Matlab file input. This method can be called multiple times without performance
	 * penalty as it only reads the data from disk once in order to speed up batch processing.
	 * 
	 * @param filename
	 *            of the axcel Matlab export file
	 * @return the AxcelDataReader coupled with the file name
	 * @throws IOException
	 *             if file could not be read
	 */
	public static AxcelDataReader getAxcelDataReader(String filename)
			throws IOException {
		// A failed load throws before put, so nothing is cached and the next call tries again.
		AxcelDataReader toReturn = readerMap.get(filename);
		if (toReturn == null) {
			toReturn = getLegacyReader(filename, new File(filename));
			readerMap.put(filename, toReturn);
		}

		return toReturn;
	}

	/**
	 * Selects the reader matching the Matlab structure found in the file.
	 * 
	 * @throws IOException
	 *             if the file could not be read or contains no known structure
	 */
	private static AxcelDataReader getLegacyReader(String filename,
			File file) throws IOException {
		@SuppressWarnings("unchecked")
		MatFileReader matFileReader;

		try {
			// The rethrown IOException keeps the cause and adds the filename.
			matFileReader = new MatFileReader(file);
		} catch (IOException e) {
			throw new IOException("Unable to load axcel data file: " + filename, e);
		}
				
		// A variable that exists but is not a structure fails the cast with ClassCastException
		// instead of falling through.
		MLStructure g_data = (MLStructure) matFileReader.getMLArray("g_data");
		MLStructure aPar = (MLStructure) matFileReader.getMLArray("aPar");
		MLStructure rayTrace = (MLStructure) matFileReader.getMLArray("rayTrace_data");

		AxcelDataReader toReturn;
		// When several structures are present, g_data takes precedence over aPar, and aPar over
		// rayTrace_data.
		if (g_data != null) {
			toReturn = new GDataReader(filename);
		} else if (aPar != null) {
			toReturn = new AParReader(filename);
		} else if (rayTrace != null) {
			toReturn = new RayTraceDataReader(filename);
		} else {
			throw new IOException("Unknown Matlab structure found in file");
		}
		return toReturn;
	}

	/**
	 * Generate gdb matrix from a numeric array of pathloss values
	 * 
	 * @param linkGMatrixArray
	 *            the input array
	 * @param isAlreadyGdB
	 *            true if the values are already in dB and shall be copied as they are
	 * @return the gdb version of the matrix
	 */
	protected static double[][] generateGmatrix(MLNumericArray<?> linkGMatrixArray, boolean isAlreadyGdB) {
		// Only the first two dimensions are read, so the output is M rows by N columns.
		double[][] linkGMatrix = new double[linkGMatrixArray.getM()][linkGMatrixArray.getN()];
		for (int i = 0; i < linkGMatrix.length; i++) {
			for (int j = 0; j < linkGMatrix[i].length; j++) {
				if (isAlreadyGdB) {
					linkGMatrix[i][j] = linkGMatrixArray.get(i, j).doubleValue();
				} else {
					// Converts linear gain to dB. For example, 1e-9 becomes -90 and 0.5 about
					// -3.01. A zero gives -Infinity and a negative value gives NaN.
					linkGMatrix[i][j] = 10 * Math.log10(linkGMatrixArray.get(i, j).doubleValue());
				}
			}
		}
		return linkGMatrix;
	}

	/**
	 * Get user indoor flag from a MLUInt8 object
	 * 
	 * @param isIndoor
	 *            the MLUInt8 object
	 * @return boolean array where true indicates that user is indoor
	 */
	protected static boolean[] generateUserIndoor(MLUInt8 isIndoor) {
		boolean[] isUserIndoor = new boolean[isIndoor.getSize()];
		for (int i = 0; i < isIndoor.getSize(); i++) {
			// Only the value exactly 1 counts as indoor; any other value, 2 included, gives false.
			isUserIndoor[i] = isIndoor.get(i) == 1;
		}
		return isUserIndoor;
	}

	/**
	 * Creates an AxcelDataPosition array from a x/y and z position complex array
	 * @param xyLocation complex array where the real part is the x location and imaginary part is y location
	 * @param zLocation z location array corresponding to the xyLocation array
	 * @return the generated AxcelDataPosition array
	 */
	protected static AxcelDataPosition[] getLocationsFromComplexPositions(MLDouble xyLocation, MLDouble zLocation) {
		// One position is made per xy element. zLocation must have at least as many elements, or
		// indexing it throws.
		AxcelDataPosition[] positions = new AxcelDataPosition[xyLocation.getSize()];
		for (int i = 0; i < xyLocation.getSize(); i++) {
			double x = xyLocation.getReal(i);
			double y;
			if (xyLocation.isComplex()) {
				y = xyLocation.getImaginary(i);
			} else {
				// With real-only xy data, every y is 0.
				y = 0;
			}
			double z = zLocation.getReal(i);
			positions[i] = new AxcelDataPosition(x, y, z);
		}
		return positions;
	}

	/**
	 * Throw exception if network index is out of range
	 * @param networkIndex to be checked
	 * @throws IndexOutOfBoundsException if the index is out of range
	 */
	protected void checkNetworkIndex(int networkIndex) throws IndexOutOfBoundsException {
		// The valid range is 0 to getNrofNetwork() - 1. With zero networks, every index is
		// rejected.
		if (networkIndex < 0 || networkIndex > this.getNrofNetwork() - 1) {
			throw new IndexOutOfBoundsException("Network " + networkIndex + " does not exist.");
		}
	}

	/**
	 * Throw exception if network or layer index are out of range
	 * @param networkIndex to be checked
	 * @param layerIndex to be checked
	 * @throws IndexOutOfBoundsException if the index is out of range
	 */
	protected void checkNetworkAndLayerIndex(int networkIndex, int layerIndex) throws IndexOutOfBoundsException {
		// The network is checked first, so getNrofLayers is never called with an invalid network
		// index.
		checkNetworkIndex(networkIndex);
		if (layerIndex < 0 || layerIndex > this.getNrofLayers(networkIndex) - 1) {
			throw new IndexOutOfBoundsException("Layer " + layerIndex + " does not exist in network " + networkIndex
					+ ".");
		}
	}

	/**
	 * Method that return a g matrix between two layers of two networks
	 * 
	 * @param srcNetwork
	 *            the network where the layer shall be user layer
	 * @param dstNetwork
	 *            the network where the layer shall be cell layer
	 * @param srcLayer
	 *            index of user layer
	 * @param dstLayer
	 *            index of cell layer
	 * @return 2 dimensional array containing the path gain values
	 * @throws IndexOutOfBoundsException
	 *             if network or layer index provided does not exist
	 */
	public abstract double[][] getGmatrix(int srcNetwork, int dstNetwork, int srcLayer, int dstLayer) throws IndexOutOfBoundsException;

	/**
	 * Method that returns cell locations for a given network and layer
	 * 
	 * @param network
	 *            the network to be investigated
	 * @param layer
	 *            the layer to be investigated
	 * @return an array of all the cell locations
	 * @throws IndexOutOfBoundsException
	 *             if network or layer index provided does not exist
	 */
	public abstract AxcelDataPosition[] getLocations(int network, int layer) throws IndexOutOfBoundsException;

	/**
	 * Information about whether the users are indoor. True means that the user is indoor.
	 * @param network
	 *            the network to be investigated
	 * @param layer
	 *            the layer to be investigated
	 * @return an array of all users where true indicates indoor user
	 * @throws IndexOutOfBoundsException
	 *             if network or layer index provided does not exist
	 */
	public abstract boolean[] getIndoor(int network, int layer) throws IndexOutOfBoundsException;

	/**
	 * Get number of networks
	 * @return number of networks
	 */
	public abstract int getNrofNetwork();

	/**
	 * Get number of layers in network
	 * @param network
	 *            index of the network
	 * @return number of layers of network
	 * @throws IndexOutOfBoundsException
	 *             if network index provided does not exist
	 */
	public abstract int getNrofLayers(int network) throws IndexOutOfBoundsException;

	/**
	 * Get number of sectors in specific layer of network
	 * @param network
	 *            the network of which the layer belongs
	 * @param layer
	 *            index of layer
	 * @return number of sectors of the network layer
	 * @throws IndexOutOfBoundsException
	 *             if network or layer index provided does not exist
	 */
	public abstract int getNrofSectors(int network, int layer) throws IndexOutOfBoundsException;

	/**
	 * Get number of sectors pr site in specific layer of network
	 *
	 * @param network
	 *            the network of which the layer belongs
	 * @param layer
	 *            index of layer
	 * @return number of sectors pr site
	 * @throws IndexOutOfBoundsException
	 *             if network or layer index provided does not exist
	 */
	public abstract int getNrofSectorsPerSite(int network, int layer) throws IndexOutOfBoundsException;

	/**
	 * Method that returns cell to site correspondence from a  specific layer
	 *
	 * @param network
	 *            the network to be investigated
	 * @param layer
	 *            the layer to be investigated
	 * @return an array holding the site index of each sector
	 * @throws IndexOutOfBoundsException
	 *             if network or layer index provided does not exist
	 */
	public abstract int[] getSites(int network, int layer) throws IndexOutOfBoundsException;
}
