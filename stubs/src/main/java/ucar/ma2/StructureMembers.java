// Stand-in for netCDF-Java 5's ucar.ma2.StructureMembers: own code written from how this module calls it.
package ucar.ma2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The members (name, units, type) of a structure, e.g. the data variables of one point of a
 * discrete sampling geometry feature. The values themselves are in {@link StructureData}.
 */
public class StructureMembers
{
	private final List<Member> members = new ArrayList<>();

	public Member addMember(String name, String units, DataType dataType)
	{
		Member member = new Member(name, units, dataType);
		members.add(member);
		return member;
	}

	public List<Member> getMembers()
	{
		return Collections.unmodifiableList(members);
	}

	public static class Member
	{
		private final String name;
		private final String units;
		private final DataType dataType;

		Member(String name, String units, DataType dataType)
		{
			this.name = name;
			this.units = units;
			this.dataType = dataType;
		}

		public String getName()
		{
			return name;
		}

		public String getUnitsString()
		{
			return units;
		}

		public DataType getDataType()
		{
			return dataType;
		}
	}
}
