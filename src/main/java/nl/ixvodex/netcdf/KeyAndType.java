/*
 * Pairs a string key with its property type as an immutable record.
 */
package nl.ixvodex.netcdf;

import nl.ixvodex.util.PropertyType;

public record KeyAndType(String key, PropertyType propertyType) {
}
