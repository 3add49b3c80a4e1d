package com.ericsson.axceldatareader;

/**
 * A user position read from layer 0 of a versioned export; the id is the user's index in the file.
 */
public class UserLocation extends AxcelDataPosition {

    private final int id;

    public UserLocation(double x, double y, double z, int id) {
        super(x, y, z);
        this.id = id;
    }

    public final int getId() {
        return id;
    }
}
