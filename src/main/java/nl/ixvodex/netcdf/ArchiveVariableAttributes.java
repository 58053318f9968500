/*
 * Immutable AutoValue record of the identifiers that describe one archived NetCDF variable, built
 * through its nested Builder. Two methods copy these values onto a NetCDF Variable.Builder as
 * attributes. One writes the general set: time series XML, time step, grid, module instance,
 * ensemble and qualifier ids. The other writes the simulated-run set: mc, user, task run and
 * workflow ids. Each id list becomes a one-dimensional string array with nulls and duplicates
 * removed, and a null or empty list adds no attribute.
 */
package nl.ixvodex.netcdf;

import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;

import ucar.ma2.Array;
import ucar.ma2.ArrayString;
import ucar.nc2.Attribute;
import ucar.nc2.Variable;

@AutoValue
public abstract class ArchiveVariableAttributes {

    public static final Clasz.AutoValue<ArchiveVariableAttributes, Builder> clasz = Clasz.get(ArchiveVariableAttributes.class, Builder.class);

    // General attributes
    public abstract String getTimeSeriesSetXml();

    public abstract String getTimeStepId();

    @Nullable
    public abstract String getGridId();

    // ModuleInstance ids
    public abstract List<String> getModuleInstanceIds();

    // Qualifiers ids
    public abstract List<String> getQualifiersIds();

    // Ensemble ids
    public abstract List<String> getEnsembleIds();

    // Simulated attributes
    public abstract List<String> getUserIds();

    public abstract List<String> getMcIds();

    public abstract List<String> getTaskRunIds();

    public abstract List<String> getWorkflowIds();

    /**
     * Adds attributes in a fixed order, each only when its value is present. The two strings and
     * gridId become single text attributes; the three id lists become string-array attributes via
     * getArrayFromList.
     */
    public void addVariableAttributesToNetCdfFile(Variable.Builder<?> variable) {
        if (getTimeSeriesSetXml() != null) {
            variable.addAttribute(new Attribute("timeseries_sets_xml", getTimeSeriesSetXml()));
        }

        if (getTimeStepId() != null) {
            variable.addAttribute(new Attribute("time_step_id", getTimeStepId()));
        }

        if (getGridId() != null) {
            variable.addAttribute(new Attribute("grid_id", getGridId()));
        }

        if (hasData(getModuleInstanceIds())) {
            variable.addAttribute(Attribute.builder("module_instance_id").setValues(getArrayFromList(getModuleInstanceIds())).build());
        }

        if (hasData(getEnsembleIds())) {
            variable.addAttribute(Attribute.builder("ensemble_id").setValues(getArrayFromList(getEnsembleIds())).build());
        }

        if (hasData(getQualifiersIds())) {
            variable.addAttribute(Attribute.builder("qualifier_id").setValues(getArrayFromList(getQualifiersIds())).build());
        }
    }

    /**
     * Writes only the four simulated-run id lists, with the same skipping and conversion as
     * addVariableAttributesToNetCdfFile.
     */
    public void addSimulatedVariableAttributesToNetCdfFile(Variable.Builder<?> variable) {
        if (hasData(getMcIds())) {
            variable.addAttribute(Attribute.builder("mc_id").setValues(getArrayFromList(getMcIds())).build());
        }

        if (hasData(getUserIds())) {
            variable.addAttribute(Attribute.builder("user_id").setValues(getArrayFromList(getUserIds())).build());
        }

        if (hasData(getTaskRunIds())) {
            variable.addAttribute(Attribute.builder("task_run_id").setValues(getArrayFromList(getTaskRunIds())).build());
        }

        if (hasData(getWorkflowIds())) {
            variable.addAttribute(Attribute.builder("workflow_id").setValues(getArrayFromList(getWorkflowIds())).build());
        }
    }

    private static boolean hasData(List<String> ids) {
        return ids != null && !ids.isEmpty();
    }

    /**
     * Drops nulls and duplicates, keeping first-occurrence order, then fills an ArrayString.D1 of
     * the remaining size. Example: [a, null, b, a] gives [a, b]. A list holding only nulls passes
     * hasData but yields a zero-length array here.
     */
    public static Array getArrayFromList(List<String> list) {
        Arguments.require.notNull(list);
        final List<String> uniqueIds = list.stream().filter(Objects::nonNull).distinct().collect(Collectors.toList());
        final ArrayString.D1 array = new ArrayString.D1(uniqueIds.size());
        for (int index = 0; index < uniqueIds.size(); index++) {
            array.set(index, uniqueIds.get(index));
        }
        return array;
    }

    /**
     * AutoValue generates the implementation; build() fails unless every property except gridId
     * has been given.
     */
    @AutoValue.Builder
    public abstract static class Builder {
        public abstract ArchiveVariableAttributes build();

        public abstract Builder timeSeriesSetXml(String timeSeriesSetXml);

        public abstract Builder timeStepId(String timeStepId);

        public abstract Builder gridId(String gridId);

        public abstract Builder moduleInstanceIds(List<String> moduleInstanceIds);

        public abstract Builder qualifiersIds(List<String> qualifiersIds);

        public abstract Builder ensembleIds(List<String> ensembleIds);

        public abstract Builder userIds(List<String> userIds);

        public abstract Builder mcIds(List<String> mcIds);

        public abstract Builder taskRunIds(List<String> taskRunIds);

        public abstract Builder workflowIds(List<String> workflowIds);
    }

}
