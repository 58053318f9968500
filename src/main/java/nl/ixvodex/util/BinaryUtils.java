package nl.ixvodex.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class BinaryUtils {
}
