package nl.ixvodex.netcdf;

/**
 * Interface to configure variable decorator functions for an object
 */
public interface VariableDecoratorConsumer {
    /**
     * Assigns the {@link VariableDecoratorFunction} instance to the object.
     *
     * @param decorator The {@link VariableDecoratorFunction} instance
     */
    void setVariableDecoratorFunction(VariableDecoratorFunction decorator);
}
