/*
 * Holds one vehicle entry whose nine values are set once by the constructor; every field is final,
 * so a changed entry means building a new instance.
 */
package app.layout;

import app.launcher.FileSpec;

/** One custom vehicle of the vehicle list, as the registry lines write it. */
public final class CustomVehicle {
    public final int modelId;
    public final int baseModel;
    public final int seats;
    /**
     * Handling and both wheel scales stay strings here, with no parsing into numbers.
     */
    public final String handling;
    public final String wheelScaleX;
    public final String wheelScaleY;
    public final String name;
    /**
     * The two model files are FileSpec values; the constructor accepts null for either without
     * checking.
     */
    public final FileSpec dff;
    public final FileSpec txd;

    public CustomVehicle(int modelId, int baseModel, int seats, String handling, String wheelScaleX,
            String wheelScaleY, String name, FileSpec dff, FileSpec txd) {
        this.modelId = modelId;
        this.baseModel = baseModel;
        this.seats = seats;
        this.handling = handling;
        this.wheelScaleX = wheelScaleX;
        this.wheelScaleY = wheelScaleY;
        this.name = name;
        this.dff = dff;
        this.txd = txd;
    }
}
