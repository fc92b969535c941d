package app.launcher;

/**
 * One vehicle of the list: its model id, base model, seats, handling name ("-" for none), the two
 * wheel scales ("-" for none), display name, model and texture files, its order in the list (tier)
 * and whether the game already knows it (legacy).
 */
public final class ManifestLink {
    public final int id;
    public final int baseModel;
    public final int seats;
    public final String handling;
    public final String wheelX;
    public final String wheelY;
    public final String name;
    public final FileSpec model;
    public final FileSpec texture;
    public final int tier;
    public final boolean legacy;

    public ManifestLink(int id, int baseModel, int seats, String handling, String wheelX, String wheelY, String name,
            FileSpec model, FileSpec texture, int tier, boolean legacy) {
        this.id = id;
        this.baseModel = baseModel;
        this.seats = seats;
        this.handling = handling;
        this.wheelX = wheelX;
        this.wheelY = wheelY;
        this.name = name;
        this.model = model;
        this.texture = texture;
        this.tier = tier;
        this.legacy = legacy;
    }
}
