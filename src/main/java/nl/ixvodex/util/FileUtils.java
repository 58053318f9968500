package nl.ixvodex.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import nl.ixvodex.util.function.Consumer;
import nl.ixvodex.util.io.MonitorOutputStream;

public final class FileUtils {

	private FileUtils() {
	}

	/**
	 * @throws IOException also when the file does not exist
	 */
	public static void delete(File file) throws IOException {
		Files.delete(file.toPath());
	}

	public static void delete(String path) throws IOException {
		delete(new File(path));
	}

	public static void deleteIfExists(File file) throws IOException {
		Files.deleteIfExists(file.toPath());
	}

	public static void ensureDirExists(File dir) throws IOException {
		Files.createDirectories(dir.toPath());
	}

	public static File getCanonicalFile(File file) throws IOException {
		return file.getCanonicalFile();
	}

	/**
	 * The extension of the name without the dot, "" when there is none: "a.nc" gives "nc".
	 */
	public static String getFileExt(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot == -1 ? "" : name.substring(dot + 1);
	}

	/**
	 * The file name of a path without its folders and extension: "a.b.nc" gives "a.b", "dir/a.nc" gives "a".
	 */
	public static String getNameWithoutExt(String path) {
		String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
		int dot = name.lastIndexOf('.');
		return dot == -1 ? name : name.substring(0, dot);
	}

	/**
	 * Creates or overwrites the file.
	 */
	public static MonitorOutputStream newOutputStream(File file) throws IOException {
		return new MonitorOutputStream(new FileOutputStream(file));
	}

	/**
	 * Writes file + ".new", which replaces the file when the transaction is committed and is
	 * deleted otherwise.
	 */
	public static MonitorOutputStream newOutputStream(File file, Transaction transaction) throws IOException {
		Path tmp = new File(file.getPath() + ".new").toPath();
		MonitorOutputStream res = newOutputStream(tmp.toFile());
		transaction.add(() -> {
			res.close();
			Files.move(tmp, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}, () -> {
			res.close();
			Files.deleteIfExists(tmp);
		});
		return res;
	}

	public static String readText(File file, Charset charset) throws IOException {
		return Files.readString(file.toPath(), charset);
	}

	public static void writeText(File file, Charset charset, String text) throws IOException {
		Files.writeString(file.toPath(), text, charset);
	}

	/**
	 * Passes the files and dirs up to maxDepth levels below dir (0 is dir itself) that the filter
	 * accepts to the consumer.
	 */
	public static void walkFileTree(File dir, int maxDepth, BiPredicate<File, BasicFileAttributes> filter, Consumer<File, IOException> consumer) throws IOException {
		List<Path> paths;
		try (Stream<Path> stream = Files.find(dir.toPath(), maxDepth, (path, attributes) -> filter.test(path.toFile(), attributes))) {
			paths = stream.collect(Collectors.toList());
		}
		for (Path path : paths) consumer.accept(path.toFile());
	}
}
