/*
 * Read-only set of descriptive dataset attributes, such as title, provenance texts, keywords and
 * creation date. Custom attributes are kept in maps keyed by attribute name, one map per value
 * type.
 */
package nl.ixvodex.netcdf;

import java.util.List;
import java.util.Map;

public interface Metadata {

    String getTitle();
    String getInstitution();
    String getSource();
    String getSourceId();
    String getAreaId();

    String getHistory();
    String getReferences();
    String getComment();
    String getSummary();

    List<String> getKeywords();
    String getDateCreated();

    Map<String, String> getCustomStringAttributes();
    Map<String, Integer> getCustomIntegerAttributes();
    Map<String, Float> getCustomFloatAttributes();
    Map<String, Boolean> getCustomBooleanAttributes();
}
