package nl.ixvodex.util;

/**
 * Maps the cell indices of a geometry to another index space, e.g. the cells that a mask keeps.
 */
public class IndexMap {
}
