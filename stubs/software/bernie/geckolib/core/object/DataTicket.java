// Stand-in for the host (GeckoLib): a typed key for extra data handed to animation handlers and models.
package software.bernie.geckolib.core.object;

public final class DataTicket<D> {
    private final String id;
    private final Class<? extends D> type;

    public DataTicket(String id, Class<? extends D> type) {
        this.id = id;
        this.type = type;
    }

    @Override
    public String toString() {
        return "DataTicket{" + id + ": " + type.getSimpleName() + "}";
    }
}
