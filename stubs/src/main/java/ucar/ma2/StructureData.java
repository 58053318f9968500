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

	public StructureData(StructureMembers members)
	{
		this.members = members;
	}

	public List<StructureMembers.Member> getMembers()
	{
		return members.getMembers();
	}

	public void setMemberData(StructureMembers.Member member, Array values)
	{
		data.put(member, values);
	}

	public Array getArray(StructureMembers.Member member)
	{
		Array values = data.get(member);
		if (values == null) throw new IllegalArgumentException("No data for member " + member.getName());
		return values;
	}

	public byte getScalarByte(StructureMembers.Member member)
	{
		return getArray(member).getByte(0);
	}

	public short getScalarShort(StructureMembers.Member member)
	{
		return getArray(member).getShort(0);
	}

	public int getScalarInt(StructureMembers.Member member)
	{
		return getArray(member).getInt(0);
	}

	public long getScalarLong(StructureMembers.Member member)
	{
		return getArray(member).getLong(0);
	}

	public float getScalarFloat(StructureMembers.Member member)
	{
		return getArray(member).getFloat(0);
	}

	public double getScalarDouble(StructureMembers.Member member)
	{
		return getArray(member).getDouble(0);
	}
}
