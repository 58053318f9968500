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

	/**
	 * @throws IOException also when the file does not exist
	 */
	public static void delete(File file) throws IOException {
		Files.delete(file.toPath());
	}

	public static void delete(String path) throws IOException {
		delete(new File(path));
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
}
