package com.ericsson.axceldatareader;

import com.jmatio.io.MatFileFilter;
import com.jmatio.io.MatFileReader;
import com.jmatio.types.MLDouble;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Reads the .mat file version from the field ‘matFileVersion’ in the file.
 * Reads using the appropriate versioned reader class for the version in 
 * exposed function AxcelDataVersion1 readFile(String fileName).
 */
public class RedhawkVersionedFileReader {

    /**
     * Field name to version the mat files. 
     */
    private static final String FILE_VERSION_FIELDNAME = "matFileVersion";

    /**
     * Keyed by file name. WeakHashMap may drop an entry once no other strong reference to the key
     * string remains, so the file can be read again later.
     */
    private static Map<String, AxcelDataVersion1> readerMap = new WeakHashMap<String, AxcelDataVersion1>();

    /**
     * Reads the file with the given name
     * @param fileName path to the axcel data file
     * @return a versioned mat file reader for the file
     * @throws IOException if unable to read the named file
     */
    public static AxcelDataVersion1 readFile(final String fileName) throws IOException {
        //Try to find the reader from cache with fileName as the key
        AxcelDataVersion1 reader = readerMap.get(fileName);
        if(reader == null){
        	File file = new File(fileName);
            // -1 marks the version field as absent.
            int theFileVersion = -1;  // non-existent field for versioning if the version number can't be determined
            try {
                // The filter reads only the version field, so the full read waits until the
                // version is known to be supported.
                MatFileReader fileReader = new MatFileReader(file, new MatFileFilter(new String[]{FILE_VERSION_FIELDNAME}));
                MLDouble mlDouble = (MLDouble) fileReader.getMLArray(FILE_VERSION_FIELDNAME);
                // A missing field comes back as null, which leaves the version at -1.
                if (mlDouble != null) {
                    theFileVersion = mlDouble.get(0).intValue();
                }
            } catch (IOException ioe) {
                // unable to read mat file version info - rethrow with the file name
                throw new IOException("Unable to load axcel data file: " + fileName, ioe);
            }
            // A missing or unsupported version raises a RuntimeException rather than an
            // IOException.
            if (theFileVersion == -1) {
            	// if field not found, then not a versioned .mat file 
            	throw new RuntimeException(fileName + " does not contain mandatory '" + FILE_VERSION_FIELDNAME + "' field");
            } else if (theFileVersion == 1) {
            	reader = getVersionedFileReader(fileName, file, theFileVersion);
            	// Only successful version-1 readers are cached. Failures are read again on every
            	// call.
            	readerMap.put(fileName, reader); // cache it for future use
            } else {  
            	throw new RuntimeException("Unsupported mat-file with " + FILE_VERSION_FIELDNAME + " = " + theFileVersion);
            }
        }
    	return reader;
    }

    private static AxcelDataVersion1 getVersionedFileReader(final String fileName, final File file, final int theFileVersion)
    						throws IOException {
        // return a versioned file reader
    	MatFileReader fileReader = null;
        try {
            // Second pass over the file, this time limited to the fields AxcelDataVersion1 asks
            // for.
            fileReader = new MatFileReader(file, new MatFileFilter(AxcelDataVersion1.FIELD_FILTERS));
        } catch (IOException ioe) {
            // unable to read mat file - rethrow with the file name
            throw new IOException("Unable to load axcel data file: " + fileName, ioe);
        }
        return new AxcelDataVersion1(fileReader, theFileVersion);
    }


    /**
     * Loads the named file once and discards the reader. Any argument count other than one throws.
     */
    public static void main(String[] args) throws IOException {
        if (args.length == 1) {
            RedhawkVersionedFileReader.readFile(args[0]);
        } else {
            throw new RuntimeException("main needs one string arg, the file name to load (with path)");
        }
    }
	
}
