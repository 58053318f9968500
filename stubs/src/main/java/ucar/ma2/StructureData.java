// Stand-in for netCDF-Java 5's ucar.ma2.StructureData: own code written from how this module calls it.
package ucar.ma2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The values of one structure record, e.g. one point of a feature: an {@link Array} per member
 * of its {@link StructureMembers}. The scalar getters read the first element of a member's array.
 */
public class StructureData
{
	private final StructureMembers members;
	private final Map<StructureMembers.Member, Array> data = new HashMap<>();

	public List<StructureMembers.Member> getMembers()
	{
		return members.getMembers();
	}

	public Array getArray(StructureMembers.Member member)
	{
		Array values = data.get(member);
		if (values == null) throw new IllegalArgumentException("No data for member " + member.getName());
		return values;
	}
}
