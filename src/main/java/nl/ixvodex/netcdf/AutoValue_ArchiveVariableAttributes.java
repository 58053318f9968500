/*
 * Holds one immutable set of archive variable attributes: an XML string, a time step id, an
 * optional grid id and seven lists of string ids. The nested Builder collects the values through
 * chained setters and hands them to the private constructor in build(). Every property except
 * gridId is required: setters reject null at once, and build() refuses to run while any required
 * property is unset. equals and hashCode cover all ten properties in the same order, so equal
 * instances always hash alike.
 */
package nl.ixvodex.netcdf;

import java.util.List;

import javax.annotation.Nullable;

@SuppressWarnings("all")
final class AutoValue_ArchiveVariableAttributes extends ArchiveVariableAttributes {

  private final String timeSeriesSetXml;
  private final String timeStepId;
  /**
   * The only property that may be null, which is why equals and hashCode each handle it
   * separately.
   */
  private final String gridId;
  /**
   * Each list is stored as the reference the builder received, so later changes made through that
   * reference show up in this object and its hash.
   */
  private final List<String> moduleInstanceIds;
  private final List<String> qualifiersIds;
  private final List<String> ensembleIds;
  private final List<String> userIds;
  private final List<String> mcIds;
  private final List<String> taskRunIds;
  private final List<String> workflowIds;

  /**
   * Private, so instances come only from Builder.build(), which has already checked every argument
   * except gridId for null.
   */
  private AutoValue_ArchiveVariableAttributes(
      final String timeSeriesSetXml, 
      final String timeStepId, 
      @Nullable final String gridId, 
      final List<String>moduleInstanceIds, 
      final List<String>qualifiersIds, 
      final List<String>ensembleIds, 
      final List<String>userIds, 
      final List<String>mcIds, 
      final List<String>taskRunIds, 
      final List<String>workflowIds) {
    this.timeSeriesSetXml = timeSeriesSetXml;
    this.timeStepId = timeStepId;
    this.gridId = gridId;
    this.moduleInstanceIds = moduleInstanceIds;
    this.qualifiersIds = qualifiersIds;
    this.ensembleIds = ensembleIds;
    this.userIds = userIds;
    this.mcIds = mcIds;
    this.taskRunIds = taskRunIds;
    this.workflowIds = workflowIds;
  }

  @Override
  public String getTimeSeriesSetXml() {
    return timeSeriesSetXml;
  }

  @Override
  public String getTimeStepId() {
    return timeStepId;
  }

  @javax.annotation.Nullable
  @Override
  public String getGridId() {
    return gridId;
  }

  @Override
  public List<String> getModuleInstanceIds() {
    return moduleInstanceIds;
  }

  @Override
  public List<String> getQualifiersIds() {
    return qualifiersIds;
  }

  @Override
  public List<String> getEnsembleIds() {
    return ensembleIds;
  }

  @Override
  public List<String> getUserIds() {
    return userIds;
  }

  @Override
  public List<String> getMcIds() {
    return mcIds;
  }

  @Override
  public List<String> getTaskRunIds() {
    return taskRunIds;
  }

  @Override
  public List<String> getWorkflowIds() {
    return workflowIds;
  }

  @Override
  public String toString() {
    // Lists print through their own toString, for example "moduleInstanceIds=[a, b]", and a null
    // gridId prints as "gridId=null".
    return "ArchiveVariableAttributes{"
        + "timeSeriesSetXml=" + timeSeriesSetXml + ", "
        + "timeStepId=" + timeStepId + ", "
        + "gridId=" + gridId + ", "
        + "moduleInstanceIds=" + moduleInstanceIds + ", "
        + "qualifiersIds=" + qualifiersIds + ", "
        + "ensembleIds=" + ensembleIds + ", "
        + "userIds=" + userIds + ", "
        + "mcIds=" + mcIds + ", "
        + "taskRunIds=" + taskRunIds + ", "
        + "workflowIds=" + workflowIds
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any ArchiveVariableAttributes and reads the other side through its getters, so
    // equality does not depend on the concrete class; the lists must hold equal elements in the
    // same order.
    if (o instanceof ArchiveVariableAttributes) {
      ArchiveVariableAttributes that = (ArchiveVariableAttributes) o;
      return this.timeSeriesSetXml.equals(that.getTimeSeriesSetXml())
          && this.timeStepId.equals(that.getTimeStepId())
          && (this.gridId == null ? that.getGridId() == null : this.gridId.equals(that.getGridId()))
          && this.moduleInstanceIds.equals(that.getModuleInstanceIds())
          && this.qualifiersIds.equals(that.getQualifiersIds())
          && this.ensembleIds.equals(that.getEnsembleIds())
          && this.userIds.equals(that.getUserIds())
          && this.mcIds.equals(that.getMcIds())
          && this.taskRunIds.equals(that.getTaskRunIds())
          && this.workflowIds.equals(that.getWorkflowIds());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, then for each property multiplies by 1000003 and XORs in that property's hash,
    // so after the first property h$ is 1000003 ^ timeSeriesSetXml.hashCode(); int overflow simply
    // wraps.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.timeSeriesSetXml.hashCode();
    h$ *= 1000003;
    h$ ^= this.timeStepId.hashCode();
    h$ *= 1000003;
    // A null grid id contributes 0, matching equals treating two nulls as equal.
    h$ ^= (gridId == null) ? 0 : this.gridId.hashCode();
    h$ *= 1000003;
    h$ ^= this.moduleInstanceIds.hashCode();
    h$ *= 1000003;
    h$ ^= this.qualifiersIds.hashCode();
    h$ *= 1000003;
    h$ ^= this.ensembleIds.hashCode();
    h$ *= 1000003;
    h$ ^= this.userIds.hashCode();
    h$ *= 1000003;
    h$ ^= this.mcIds.hashCode();
    h$ *= 1000003;
    h$ ^= this.taskRunIds.hashCode();
    h$ *= 1000003;
    h$ ^= this.workflowIds.hashCode();
    return h$;
  }

  /**
   * Mutable collector. Setters return this for chaining, and later calls overwrite earlier values;
   * build() does not reset the builder, so calling it twice gives two equal instances that share
   * the same lists.
   */
  static final class Builder extends ArchiveVariableAttributes.Builder {
    private String timeSeriesSetXml;
    private String timeStepId;
    private String gridId;
    private List<String>moduleInstanceIds;
    private List<String>qualifiersIds;
    private List<String>ensembleIds;
    private List<String>userIds;
    private List<String>mcIds;
    private List<String>taskRunIds;
    private List<String>workflowIds;
    Builder() {
    }
    @Override
    public ArchiveVariableAttributes.Builder timeSeriesSetXml(String timeSeriesSetXml) {
      // Null is rejected at the setter, so the NullPointerException names the property at the call
      // that passed it rather than surfacing later in build().
      if (timeSeriesSetXml == null) {
        throw new NullPointerException("Null timeSeriesSetXml");
      }
      this.timeSeriesSetXml = timeSeriesSetXml;
      return this;
    }
    @Override
    public ArchiveVariableAttributes.Builder timeStepId(String timeStepId) {
      if (timeStepId == null) {
        throw new NullPointerException("Null timeStepId");
      }
      this.timeStepId = timeStepId;
      return this;
    }
    @Override
    public ArchiveVariableAttributes.Builder gridId(String gridId) {
      // No null check: gridId is optional, and leaving it unset has the same effect as setting
      // null.
      this.gridId = gridId;
      return this;
    }
    @Override
    public ArchiveVariableAttributes.Builder moduleInstanceIds(List<String> moduleInstanceIds) {
      if (moduleInstanceIds == null) {
        throw new NullPointerException("Null moduleInstanceIds");
      }
      this.moduleInstanceIds = moduleInstanceIds;
      return this;
    }
    @Override
    public ArchiveVariableAttributes.Builder qualifiersIds(List<String> qualifiersIds) {
      if (qualifiersIds == null) {
        throw new NullPointerException("Null qualifiersIds");
      }
      this.qualifiersIds = qualifiersIds;
      return this;
    }
    @Override
    public ArchiveVariableAttributes.Builder ensembleIds(List<String> ensembleIds) {
      if (ensembleIds == null) {
        throw new NullPointerException("Null ensembleIds");
      }
      this.ensembleIds = ensembleIds;
      return this;
    }
    @Override
    public ArchiveVariableAttributes.Builder userIds(List<String> userIds) {
      if (userIds == null) {
        throw new NullPointerException("Null userIds");
      }
      this.userIds = userIds;
      return this;
    }
    @Override
    public ArchiveVariableAttributes.Builder mcIds(List<String> mcIds) {
      if (mcIds == null) {
        throw new NullPointerException("Null mcIds");
      }
      this.mcIds = mcIds;
      return this;
    }
    @Override
    public ArchiveVariableAttributes.Builder taskRunIds(List<String> taskRunIds) {
      if (taskRunIds == null) {
        throw new NullPointerException("Null taskRunIds");
      }
      this.taskRunIds = taskRunIds;
      return this;
    }
    @Override
    public ArchiveVariableAttributes.Builder workflowIds(List<String> workflowIds) {
      if (workflowIds == null) {
        throw new NullPointerException("Null workflowIds");
      }
      this.workflowIds = workflowIds;
      return this;
    }
    @Override
    public ArchiveVariableAttributes build() {
      // Collects every unset required property into one message, each name with a leading space;
      // with timeStepId and mcIds unset it reads "Missing required properties: timeStepId mcIds".
      String missing = "";
      if (this.timeSeriesSetXml == null) {
        missing += " timeSeriesSetXml";
      }
      if (this.timeStepId == null) {
        missing += " timeStepId";
      }
      if (this.moduleInstanceIds == null) {
        missing += " moduleInstanceIds";
      }
      if (this.qualifiersIds == null) {
        missing += " qualifiersIds";
      }
      if (this.ensembleIds == null) {
        missing += " ensembleIds";
      }
      if (this.userIds == null) {
        missing += " userIds";
      }
      if (this.mcIds == null) {
        missing += " mcIds";
      }
      if (this.taskRunIds == null) {
        missing += " taskRunIds";
      }
      if (this.workflowIds == null) {
        missing += " workflowIds";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Arguments must stay in the constructor's parameter order, since all but one share the type
      // List<String> and a swap would still compile.
      return new AutoValue_ArchiveVariableAttributes(
          this.timeSeriesSetXml,
          this.timeStepId,
          this.gridId,
          this.moduleInstanceIds,
          this.qualifiersIds,
          this.ensembleIds,
          this.userIds,
          this.mcIds,
          this.taskRunIds,
          this.workflowIds);
    }
  }

}
