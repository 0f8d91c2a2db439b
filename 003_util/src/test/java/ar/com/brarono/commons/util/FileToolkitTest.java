/*
 * Exercises the file utility against a per-test temporary folder: writing, appending and reading
 * text, copying with wrapping or per-character replacement, zipping and gzipping, expanding gz,
 * zip and tgz archives, listing files by name or wildcard, path and name helpers, running a
 * script, size-unit conversion, Base64, and deleting empty files. Every test names its files
 * through path(), so everything lands under the injected folder. Results are checked with java.nio
 * and java.util.zip rather than with the toolkit itself. The zip() helper builds input archives
 * directly, so the expansion tests do not depend on the toolkit's own compression.
 */
package ar.com.brarono.commons.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ar.com.brarono.commons.util.FileToolkit.FileSizeUnits;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.VFS;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileToolkitTest {

	/**
	 * JUnit gives each test a fresh folder here and removes it afterwards, so files made by one
	 * test never reach another.
	 */
	@TempDir
	Path dir;

	/**
	 * Turns a relative name such as "a/b/nota.txt" into the absolute string path the toolkit
	 * expects; no folder is created by this call.
	 */
	private String path(String name) {
		return dir.resolve(name).toString();
	}

	/**
	 * Reads a result back as UTF-8, the default of Files.readString, for comparison with the
	 * expected text.
	 */
	private String read(String name) throws IOException {
		return Files.readString(dir.resolve(name));
	}

	/**
	 * Writes a zip archive whose arguments alternate entry name and entry content, keeping entries
	 * in argument order; an odd number of arguments runs past the array on the last name.
	 */
	private static void zip(File target, String... namesAndContents) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(target))) {
			// Steps two at a time, so index i is always a name and i + 1 its content.
			for (int i = 0; i < namesAndContents.length; i += 2) {
				zip.putNextEntry(new ZipEntry(namesAndContents[i]));
				zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
	}

	@Test
	void createsAppendsAndReadsFilesInNewFolders() throws IOException {
		// createFile makes the missing folders "a" and "b" before writing.
		FileToolkit.createFile(path("a/b/nota.txt"), "hola");
		FileToolkit.appendToFile(path("a/b/nota.txt"), " mundo");

		// readFile takes the folder and the file name separately; the appended text follows the
		// first write with nothing in between.
		assertEquals("hola mundo", FileToolkit.readFile(path("a/b"), "nota.txt"));
		// A second createFile replaces the content instead of appending, and the "ñ" checks that a
		// two-byte UTF-8 character survives the round trip.
		FileToolkit.createFile(path("a/b/nota.txt"), "año");
		assertEquals("año", FileToolkit.readFileUTF8(path("a/b/nota.txt")));
		assertFalse(FileToolkit.isEmptyFile(path("a/b"), "nota.txt"));
		// A file that does not exist counts as empty rather than raising an error.
		assertTrue(FileToolkit.isEmptyFile(path("a/b"), "falta.txt"));

		// A bare name has no folder part: no folder is made under the working directory.
		FileToolkit.checkDirectory("sin-carpeta.txt");
		assertFalse(new File("sin-carpeta.txt").exists());
	}

	@Test
	void copyAddsPrefixAndSuffixAndMoveCompressesAndDeletesTheSource() throws IOException {
		FileToolkit.createFile(path("in.txt"), "body");

		// copyFile writes the prefix, the body and then the suffix, and creates the "out" folder;
		// in.txt is still there afterwards, since the move below reads it.
		assertTrue(FileToolkit.copyFile(path("in.txt"), path("out/copy.txt"), "<", ">", false));
		assertEquals("<body>", read("out/copy.txt"));

		// With true, the moved file is stored compressed as "moved.txt.zip" and neither the source
		// nor a plain "moved.txt" is left.
		assertTrue(FileToolkit.moveFile(path("in.txt"), path("out/moved.txt"), true));
		assertFalse(dir.resolve("in.txt").toFile().exists());
		assertFalse(dir.resolve("out/moved.txt").toFile().exists());
		// The archive holds one entry named by the target's base name only, not its folder path.
		try (ZipFile zip = new ZipFile(path("out/moved.txt.zip"))) {
			assertEquals("body", new String(zip.getInputStream(zip.getEntry("moved.txt")).readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	void copyReplacingCharactersRewritesEachOne() throws IOException {
		FileToolkit.createFile(path("in.csv"), "a;b;c\n");

		// Each character in the first array becomes the character at the same index in the second,
		// so ';' turns into ',' and '\n' into '|'; the null prefix adds nothing, "fin" is written
		// after the last byte, and the final true deletes in.csv.
		assertTrue(FileToolkit.copyFileReplaceBytes(path("in.csv"), path("out.csv"), null, "fin", new char[] { ';', '\n' },
				new char[] { ',', '|' }, "UTF-8", true));
		assertEquals("a,b,c|fin", read("out.csv"));
		assertFalse(dir.resolve("in.csv").toFile().exists());

		// The "ñ" spans the end of the first 1 MiB of bytes.
		FileToolkit.createFile(path("grande.txt"), "a".repeat(1048575) + "ñb");
		assertTrue(FileToolkit.copyFileReplaceBytes(path("grande.txt"), path("grande2.txt"), null, null, new char[] { 'b' },
				new char[] { 'c' }, "UTF-8", false));
		// Only 'b' is listed for replacement, so the "ñ" must come out whole and unchanged.
		assertTrue(read("grande2.txt").endsWith("añc"));
	}

	@Test
	void zipsAndGzipsFiles() throws IOException {
		FileToolkit.createFile(path("uno.txt"), "1");
		FileToolkit.createFile(path("dos.txt"), "22");

		File zip = FileToolkit.compressFiles(path("todo."), Arrays.asList(dir.resolve("uno.txt").toFile(), dir.resolve("dos.txt").toFile()), false);
		assertEquals("todo.zip", zip.getName());
		try (ZipFile zipFile = new ZipFile(zip)) {
			assertEquals(List.of("uno.txt", "dos.txt"), zipFile.stream().map(ZipEntry::getName).collect(Collectors.toList()));
		}

		// zipFile names the archive after the file plus ".zip" and leaves the original in place.
		File single = FileToolkit.zipFile(dir.resolve("dos.txt").toFile());
		assertEquals("dos.txt.zip", single.getName());
		assertTrue(dir.resolve("dos.txt").toFile().exists());

		Files.createDirectories(dir.resolve("otra"));
		FileToolkit.createFile(path("otra/uno.txt"), "otro");
		// Entries carry only base names, so two files both called "uno.txt" from different folders
		// make compressFiles throw ApplicationException.
		assertThrows(ApplicationException.class, () -> FileToolkit.compressFiles(path("doble"),
				Arrays.asList(dir.resolve("uno.txt").toFile(), dir.resolve("otra/uno.txt").toFile()), false));

		// gzipBytes produces standard gzip data, as the JDK's GZIPInputStream reads it back
		// unchanged.
		byte[] gzipped = FileToolkit.gzipBytes("comprimido".getBytes(StandardCharsets.UTF_8));
		assertEquals("comprimido", new String(new GZIPInputStream(new ByteArrayInputStream(gzipped)).readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	void expandsGzipZipAndTgz() throws Exception {
		Files.write(dir.resolve("datos.csv.gz"), FileToolkit.gzipBytes("x;y".getBytes(StandardCharsets.UTF_8)));
		// A ".gz" file expands beside itself under its name minus the suffix, and that path is
		// returned.
		assertEquals(path("datos.csv"), FileToolkit.expandOneFile(path("datos.csv.gz")));
		assertEquals("x;y", read("datos.csv"));

		zip(dir.resolve("dos.zip").toFile(), "primero.txt", "1", "sub/segundo.txt", "2");
		// With a target name, the first entry is written there; the content "1" below shows it is
		// "primero.txt", not the entry in "sub".
		assertEquals(path("elegido.txt"), FileToolkit.expandOneFile(path("dos.zip"), path("elegido.txt")));
		assertEquals("1", read("elegido.txt"));
		// Without a target, the first entry is written under its own name in the archive's folder
		// and the absolute path is returned.
		assertEquals(dir.resolve("primero.txt").toFile().getAbsolutePath(), FileToolkit.expandOneFile(path("dos.zip")));

		// expandFiles returns every entry and recreates subfolders, so "sub/segundo.txt" lands
		// under dir/sub; the true flag deletes the archive once it is expanded.
		List<File> all = FileToolkit.expandFiles(path("dos.zip"), true);
		assertEquals(List.of("primero.txt", "segundo.txt"), all.stream().map(File::getName).collect(Collectors.toList()));
		assertEquals("2", read("sub/segundo.txt"));
		assertFalse(dir.resolve("dos.zip").toFile().exists());
		// A plain text file that is no archive yields an empty list instead of an exception.
		assertTrue(FileToolkit.expandFiles(path("datos.csv"), false).isEmpty());

		// Builds a gzip-compressed tar with Commons Compress; the entry size must be set before
		// putArchiveEntry, because the tar header records the length ahead of the data.
		try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(new FileOutputStream(path("paquete.tgz"))))) {
			byte[] content = "del tar".getBytes(StandardCharsets.UTF_8);
			TarArchiveEntry entry = new TarArchiveEntry("interno.txt");
			entry.setSize(content.length);
			tar.putArchiveEntry(entry);
			tar.write(content);
			tar.closeArchiveEntry();
		}
		// A ".tgz" is expanded through both the gzip and the tar layer, and the first inner
		// entry's absolute path is returned.
		assertEquals(dir.resolve("interno.txt").toFile().getAbsolutePath(), FileToolkit.expandOneFile(path("paquete.tgz")));
		assertEquals("del tar", read("interno.txt"));
	}

	@Test
	void entryLeavingTheArchiveFolderIsRefused() throws IOException {
		Files.createDirectories(dir.resolve("in"));
		// The entry name "../fuera.txt" resolves outside the "in" folder, to dir/fuera.txt.
		zip(dir.resolve("in/malo.zip").toFile(), "../fuera.txt", "x");

		// Both expansion calls throw IOException; the checks below show nothing was written
		// outside and the archive was kept even though the delete flag is true.
		assertThrows(IOException.class, () -> FileToolkit.expandFiles(path("in/malo.zip"), true));
		assertThrows(IOException.class, () -> FileToolkit.expandOneFile(path("in/malo.zip")));
		assertFalse(dir.resolve("fuera.txt").toFile().exists());
		assertTrue(dir.resolve("in/malo.zip").toFile().exists());
	}

	@Test
	void listsFilesByNameAndPatternInOrder() throws Exception {
		for (String name : new String[] { "f10.csv", "f9.csv", "f2.txt" }) {
			FileToolkit.createFile(path(name), name);
		}
		// Both "f10.csv" and "f9.csv" match "f?*.csv"; FIFO gives the first in descending-string
		// order reversed, "f10.csv", and the lowercase "lifo" still gives the other end.
		assertEquals("f10.csv", FileToolkit.getFileByPattern(path("f?*.csv"), "FIFO").getName());
		assertEquals("f9.csv", FileToolkit.getFileByPattern(path("f?*.csv"), "lifo").getName());
		// No match gives null.
		assertNull(FileToolkit.getFileByPattern(path("*.xls"), "FIFO"));

		// A folder whose name matches the prefix and suffix checks the flag that includes folders.
		Files.createDirectories(dir.resolve("f1.csv"));
		// getDirectory filters by prefix and suffix, and the folder "f1.csv" appears only when the
		// last argument is true; names() sorts, so listing order is not under test.
		assertEquals(List.of("f10.csv", "f9.csv"), names(FileToolkit.getDirectory(dir.toString(), "f", ".csv", false)));
		assertEquals(List.of("f1.csv", "f10.csv", "f9.csv"), names(FileToolkit.getDirectory(dir.toString(), "f", ".csv", true)));
		// '?' stands for exactly one character, so "*.t?t" matches "f2.txt".
		assertEquals(List.of("f2.txt"), names(FileToolkit.getDirectoryWithWildcard(path("*.t?t"), false)));
		// "f?.csv" allows only one character after "f", which leaves out "f10.csv".
		assertEquals(List.of("f9.csv"), names(FileToolkit.getDirectoryWithWildcard(path("f?.csv"), false)));
		assertEquals(List.of("f1.csv", "f9.csv"), names(FileToolkit.getDirectoryWithWildcard(path("f?.csv"), true)));
		// A pattern without wildcards must equal the whole name, so "2.txt" does not match
		// "f2.txt".
		assertEquals(List.of(), names(FileToolkit.getDirectoryWithWildcard(path("2.txt"), false)));

		assertTrue(FileToolkit.matchWildcard("*.csv", "a.csv"));
		// The pattern must cover the whole name, so a trailing ".bak" prevents the match.
		assertFalse(FileToolkit.matchWildcard("*.csv", "a.csv.bak"));

		List<FileObject> objects = new ArrayList<>();
		for (String name : new String[] { "f2.txt", "f10.csv", "f9.csv" }) {
			objects.add(VFS.getManager().resolveFile(path(name)));
		}
		// The expected LIFO order is the base names in descending string order, in which "f10.csv"
		// sorts before "f2.txt".
		FileToolkit.sortFileObjetList(objects, "LIFO");
		assertEquals(List.of("f9.csv", "f2.txt", "f10.csv"), objects.stream().map(f -> f.getName().getBaseName()).collect(Collectors.toList()));
		FileToolkit.sortFileObjetList(objects, "FIFO");
		assertEquals("f10.csv", objects.get(0).getName().getBaseName());
	}

	/**
	 * Sorts the names so the assertions do not depend on the file system's listing order.
	 */
	private static List<String> names(File[] files) {
		return Arrays.stream(files).map(File::getName).sorted().collect(Collectors.toList());
	}

	@Test
	void nameAndPathHelpers() {
		// Only the text after the last dot is returned, so "a.tar.gz" gives "gz".
		assertEquals("gz", FileToolkit.getFileExtension("/in/a.tar.gz"));
		// Backslashes count as separators too, so a Windows-style path yields its last part.
		assertEquals("b.txt", FileToolkit.getFileName("C:\\a\\b.txt"));
		assertEquals("b", FileToolkit.getFileNameWithoutExtension("/a/b.txt"));
		// With false, the folder part is kept and only the extension is dropped.
		assertEquals("/a/b", FileToolkit.getFileNameWithoutExtension("/a/b.txt", false));
		// With true, the returned folder keeps its trailing separator.
		assertEquals("/a/", FileToolkit.getPathOnly("/a/b.txt", true));
		assertEquals("dir.csv", FileToolkit.changeExtension("dir.v1/file", "csv"));
		// concatPathKey joins with exactly one slash: a trailing and a leading slash collapse into
		// one, and a slash is added when neither part has one.
		assertEquals("d/k", FileToolkit.concatPathKey("d/", "/k"));
		assertEquals("dk/key", FileToolkit.concatPathKey("dk", "key"));
		assertEquals("d/f", FileToolkit.getFullPath("d", "f", "/"));
		// A separator already at the end is not doubled.
		assertEquals("d/", FileToolkit.appendDirSeparator("d/", "/"));

		// Accented letters drop their accents ("ñ" to "n", "í" to "i"), spaces become "_", "&"
		// becomes "Y", and parentheses are removed.
		assertEquals("Informe_ano_ninoYcia_2024.pdf", FileToolkit.sanitizeFilename("Informe año niño&(cía) 2024.pdf"));
		// Only the file-name part is cleaned, turning the space and "?" into "_", while the folder
		// path is kept as given.
		assertEquals("/out/a_b_.txt", FileToolkit.sanitizeFilenameFromFullPath("/out/a b?.txt"));
		// A character with no plain-letter form, such as the euro sign, becomes "_".
		assertEquals("x_y", FileToolkit.sanitizeFilename("x€y"));
	}

	@Test
	void executeScriptReturnsTheExitCode() {
		// Runs the array as a process and returns its exit status; 3 comes from the shell's exit,
		// and the test needs "sh" on the path.
		assertEquals(3, FileToolkit.executeScript(new String[] { "sh", "-c", "echo salida; exit 3" }));
		// A command that cannot start gives -1 instead of an exception.
		assertEquals(-1, FileToolkit.executeScript(new String[] { path("no-existe.sh") }));
	}

	@Test
	void sizeUnits() {
		// Units are powers of 1024: 5 MB is 5 × 1024 × 1024 = 5242880 bytes.
		assertEquals(BigInteger.valueOf(5242880L), FileToolkit.toBytes(5L, FileSizeUnits.MB));
		// A null unit is read as kilobytes: 2 × 1024 = 2048.
		assertEquals(BigInteger.valueOf(2048L), FileToolkit.toBytes(2L, null));
		// 1536 / 1024 = 1.5, returned at scale 2; BigDecimal.equals compares scale, so "1.5" would
		// fail.
		assertEquals(new BigDecimal("1.50"), FileToolkit.bytesTo(1536, FileSizeUnits.KB));
		// With a null unit, bytesTo returns NumberUtil.ZERO_SCALED instead of converting.
		assertEquals(NumberUtil.ZERO_SCALED, FileToolkit.bytesTo(1536, null));
	}

	@Test
	void base64OfAFileAndImageFromBase64() throws IOException {
		FileToolkit.createFile(path("b.txt"), "hola");
		// The result is the standard padded Base64 of the file's four bytes.
		assertEquals("aG9sYQ==", FileToolkit.encodeFileToBase64(path("b.txt")));

		// A 3 × 2 image with one pixel set lets the check confirm both the size and the pixel
		// after the save.
		BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		image.setRGB(1, 1, 0xFF0000);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		File saved = dir.resolve("img.png").toFile();

		// Takes plain Base64 of the PNG bytes, with no "data:" prefix, and writes the decoded
		// image to the file.
		FileToolkit.saveImage64ToFile(Base64.getEncoder().encodeToString(png.toByteArray()), FileToolkit.IMAGE_TYPE_PNG, saved);

		BufferedImage read = ImageIO.read(saved);
		assertEquals(3, read.getWidth());
		// getRGB returns the alpha byte as well, so it is masked off before comparing the colour.
		assertEquals(0xFF0000, read.getRGB(1, 1) & 0xFFFFFF);
		// A string carrying a "data:image/png;base64," prefix is refused with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class,
				() -> FileToolkit.saveImage64ToFile("data:image/png;base64,AAAA", FileToolkit.IMAGE_TYPE_PNG, saved));
	}

	@Test
	void deleteEmptyFileKeepsFilesWithContent() throws IOException {
		// createFile with no content makes a zero-byte file.
		FileToolkit.createFile(path("vacio.txt"));
		FileToolkit.createFile(path("lleno.txt"), "x");

		FileToolkit.deleteEmptyFile(path("vacio.txt"));
		FileToolkit.deleteEmptyFile(path("lleno.txt"));
		// A missing file is ignored without an exception.
		FileToolkit.deleteEmptyFile(path("falta.txt"));

		assertFalse(dir.resolve("vacio.txt").toFile().exists());
		assertTrue(dir.resolve("lleno.txt").toFile().exists());
		// The file with content keeps its exact bytes.
		assertArrayEquals(new byte[] { 'x' }, Files.readAllBytes(dir.resolve("lleno.txt")));
	}
}
