package nl.ixvodex.util.geodatum;

import nl.ixvodex.util.function.Supplier;

/**
 * A coordinate reference system: the meaning of a point's x and y, and their conversion to WGS 1984
 * latitude/longitude. Datums are compared by identity.
 */
public abstract class GeoDatum {
	/** x is the longitude, y the latitude, in degrees. */
	public static final GeoDatum WGS_1984 = new GeoDatum("WGS 1984", false) {
		@Override
		public EditableGeoPoint createEditablePoint() {
			return new EditableGeoPoint() {
				@Override
				protected void calculateLatLong() {
					latitude = y;
					longitude = x;
				}

				@Override
				protected void calculateXY() {
					x = longitude;
					y = latitude;
				}

				@Override
				public GeoDatum getGeoDatum() {
					return WGS_1984;
				}
			};
		}

		@Override
		public GeoPoint createXYZ(double x, double y, double z) {
			return new Wgs1984Point(y, x, z);
		}
	};

	/** The Dutch national grid (Amersfoort / RD New, EPSG:28992), x and y in metres. */
	public static final GeoDatum RIJKS_DRIEHOEKSTELSEL = new GeoDatum("Rijks Driehoekstelsel", true) {
		@Override
		public EditableGeoPoint createEditablePoint() {
			return new RdPoint();
		}
	};

	private final String name;
	private final boolean usingMeters;

	private GeoDatum(String name, boolean usingMeters) {
		this.name = name;
		this.usingMeters = usingMeters;
	}

	/** A new point of this datum, to be filled with setXYZ or setLatLongZ. */
	public abstract EditableGeoPoint createEditablePoint();

	/** The point at x, y, z in this datum. */
	public GeoPoint createXYZ(double x, double y, double z) {
		EditableGeoPoint res = createEditablePoint();
		res.setXYZ(x, y, z);
		return res;
	}

	public String getName() {
		return name;
	}

	/** True when x and y are in metres, false when they are in degrees. */
	public boolean isUsingMeters() {
		return usingMeters;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Registers a datum with x and y in metres whose points come from the factory given to registerFactory. Each
	 * call registers a new datum.
	 *
	 * @param id            identifier in the larger program's datum list, null for none
	 * @param name          the name
	 * @param projected     true for a map projection
	 * @param areaNorthWest north-west corner of the area of use, null for no limit
	 * @param areaSouthEast south-east corner of the area of use, null for no limit
	 * @param epsgCode      EPSG code, Integer.MIN_VALUE for none
	 */
	public static GeoDatum registerMetricGeoDatum(String id, String name, boolean projected, GeoPoint areaNorthWest, GeoPoint areaSouthEast, int epsgCode) {
		return new Registered(name);
	}

	/** Sets the point factory of a datum made by registerMetricGeoDatum. */
	public static void registerFactory(GeoDatum geoDatum, Supplier<EditableGeoPoint, Error> factory) {
		((Registered) geoDatum).factory = factory;
	}

	private static final class Registered extends GeoDatum {
		private volatile Supplier<EditableGeoPoint, Error> factory = null;

		Registered(String name) {
			super(name, true);
		}

		@Override
		public EditableGeoPoint createEditablePoint() {
			Supplier<EditableGeoPoint, Error> f = factory;
			if (f == null) throw new IllegalStateException("No point factory registered for geo datum " + getName());
			return f.get();
		}
	}
}
