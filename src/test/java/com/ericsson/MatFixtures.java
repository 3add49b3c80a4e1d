package com.ericsson;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import us.hebi.matlab.mat.format.Mat5;
import us.hebi.matlab.mat.types.Array;
import us.hebi.matlab.mat.types.Cell;
import us.hebi.matlab.mat.types.MatFile;
import us.hebi.matlab.mat.types.MatlabType;
import us.hebi.matlab.mat.types.Matrix;
import us.hebi.matlab.mat.types.Struct;

/**
 * Builds the .mat fixtures of the tests. Values of matrices, cells and struct arrays are given in
 * column-major order, as Matlab stores them.
 */
public final class MatFixtures {

    private MatFixtures() {
    }

    public static Matrix column(double... values) {
        return doubles(values.length, 1, values);
    }

    public static Matrix row(double... values) {
        return doubles(1, values.length, values);
    }

    public static Matrix doubles(int rows, int cols, double... values) {
        Matrix matrix = Mat5.newMatrix(rows, cols);
        for (int i = 0; i < values.length; i++) {
            matrix.setDouble(i, values[i]);
        }
        return matrix;
    }

    public static Matrix ints(MatlabType type, int rows, int cols, int... values) {
        Matrix matrix = Mat5.newMatrix(rows, cols, type);
        for (int i = 0; i < values.length; i++) {
            matrix.setInt(i, values[i]);
        }
        return matrix;
    }

    /** A column of complex values: the real parts are x, the imaginary parts y. */
    public static Matrix complex(double[] x, double[] y) {
        Matrix matrix = Mat5.newComplex(x.length, 1);
        for (int i = 0; i < x.length; i++) {
            matrix.setDouble(i, x[i]);
            matrix.setImaginaryDouble(i, y[i]);
        }
        return matrix;
    }

    /** A 1x1 struct from name, value pairs. */
    public static Struct struct(Object... namesAndValues) {
        Struct struct = Mat5.newStruct();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            struct.set((String) namesAndValues[i], (Array) namesAndValues[i + 1]);
        }
        return struct;
    }

    /** A rows x cols struct array; the values hold each element's fields in turn. */
    public static Struct structArray(int rows, int cols, String[] fields, Array... values) {
        Struct struct = Mat5.newStruct(rows, cols);
        for (int i = 0; i < values.length; i++) {
            struct.set(fields[i % fields.length], i / fields.length, values[i]);
        }
        return struct;
    }

    /** A rows x cols cell; null entries stay empty (0x0 doubles). */
    public static Cell cell(int rows, int cols, Array... values) {
        Cell cell = Mat5.newCell(rows, cols);
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                cell.set(i, values[i]);
            }
        }
        return cell;
    }

    /** The elements of first followed by those of rest. */
    @SafeVarargs
    public static <T> T[] concat(T[] first, T... rest) {
        T[] all = Arrays.copyOf(first, first.length + rest.length);
        System.arraycopy(rest, 0, all, first.length, rest.length);
        return all;
    }

    /** Writes the name, array pairs to the file and returns its path. */
    public static String write(File file, Object... namesAndArrays) throws IOException {
        MatFile matFile = Mat5.newMatFile();
        for (int i = 0; i < namesAndArrays.length; i += 2) {
            matFile.addArray((String) namesAndArrays[i], (Array) namesAndArrays[i + 1]);
        }
        Mat5.writeToFile(matFile, file);
        return file.getPath();
    }
}
