package ar.com.brarono.commons.util;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.vfs.FileObject;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utilidades para pasar de /a archivos de texto
 * 
 */
public class FileToolkit {

    // ~ Fields
    // ---------------------------------------------------------------------------------------------
    private static final int BUFFER_SIZE = 1024;

    private static final Logger log = LogManager.getLogger(FileToolkit.class);

    public static final String IMAGE_TYPE_JPG = "jpg";
    public static final String IMAGE_TYPE_PNG = "png";
    public static final String SCRIPT_BARCODE_GENERATOR_FILENAME = "barcodegenerator.sh";

    public static final String FILE_TYPE_XLS = "xls";
    public static final String FILE_EXTENSION_XLS = "." + FILE_TYPE_XLS;

    public static final String FILE_TYPE_XLSX = "xlsx";
    public static final String FILE_EXTENSION_XLSX = "." + FILE_TYPE_XLSX;

    public static final String FILE_TYPE_PDF = "pdf";
    public static final String FILE_EXTENSION_PDF = "." + FILE_TYPE_PDF;

    public static final String FILE_TYPE_CSV = "csv";
    public static final String FILE_EXTENSION_CSV = "." + FILE_TYPE_CSV;

    public static final String FILE_TYPE_JSON = "json";
    public static final String FILE_EXTENSION_JSON = "." + FILE_TYPE_JSON;

    public static final String FILE_TYPE_ZIP = "zip";
    public static final String FILE_EXTENSION_ZIP = "." + FILE_TYPE_ZIP;

    public static final String FILE_TYPE_TAR_GZ = "tar.gz";
    public static final String FILE_EXTENSION_TAR_GZ = "." + FILE_TYPE_TAR_GZ;

    public static final String FILE_TYPE_TGZ = "tgz";
    public static final String FILE_EXTENSION_TGZ = "." + FILE_TYPE_TGZ;

    public static final String FILE_TYPE_GZIP = "gz";
    public static final String FILE_EXTENSION_GZIP = "." + FILE_TYPE_GZIP;

    public static final String FILE_TYPE_TXT = "txt";
    public static final String FILE_EXTENSION_TXT = "." + FILE_TYPE_TXT;

    public static final String FILE_TYPE_XML = "xml";
    public static final String FILE_EXTENSION_XML = "." + FILE_TYPE_XML;

    public enum CompressionFormat {
        ZIP, GZIP
    }

    public static void createFile(String filepath) throws IOException {
        createFile(filepath, "");
    }

    /**
     * Crea un archivo del path dado. Si el archivo existe se vuelve a crear. Crea los directorios necesarios
     *
     * @param filepath
     *            la ruta del archivo a crear
     * @param content
     *            el contenido del archivo a crear
     * @throws IOException
     */
    public static void createFile(String filepath, String content) throws IOException {
        File theFile = new File(filepath);

        // An existing file is deleted and recreated. Folders are created only when the file is
        // missing. FileWriter writes with the platform default charset.
        if (theFile.exists()) {
            theFile.delete();
        } else {
            checkDirectory(filepath);
        }

        theFile.createNewFile();
        FileWriter writer = new FileWriter(theFile);

        writer.write(content);
        writer.flush();
        writer.close();
    }

    public static void appendToFile(String filepath, String content) throws IOException {
        File theFile = new File(filepath);

        FileWriter writer = new FileWriter(theFile, true);

        writer.write(content);
        writer.flush();
        writer.close();
    }

    /**
     * Lee el archivo especificado y retorna todo el contenido leido
     *
     * @param directory
     *            el directorio donde se encuentra el archivo
     * @param fileName
     *            el nombre del archivo
     * @return el contenido leido
     * @throws IOException
     */
    public static String readFile(String directory, String fileName) throws IOException {
        File theFile = new File(directory, fileName);

        FileReader reader = new FileReader(theFile);
        char[] buff = new char[65535];
        // FileReader decodes with the platform default charset. Chunks of up to 65535 chars are
        // appended until read returns -1. An empty file gives "".
        int leidos = reader.read(buff);
        String datosLeidos = "";

        while (leidos > 0) {
            datosLeidos = datosLeidos + new String(buff, 0, leidos);
            leidos = reader.read(buff);
        }

        reader.close();
        return (datosLeidos);
    }

    /**
     * Lee el archivo especificado y retorna todo el contenido leido
     *
     * @param fileName
     *            el nombre del archivo (full path)
     * @return el contenido leido
     * @throws IOException
     */
    public static String readFileUTF8(String fileName) throws IOException {
        FileInputStream fis = new FileInputStream(fileName);
        BufferedReader reader = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8));

        char[] buff = new char[65535];
        int leidos = reader.read(buff);
        String datosLeidos = "";

        while (leidos > 0) {
            datosLeidos = datosLeidos + new String(buff, 0, leidos);
            leidos = reader.read(buff);
        }

        reader.close();
        return (datosLeidos);
    }

    /**
     * Retorna los archivos (y opcionalmente directorios) del directorio provisto
     *
     * @param dir
     *            el directorio
     * @param includeDirectories
     *            si se incluyen o no sub-directorios
     * @return un array de archivos
     */
    public static File[] getDirectory(String dir, boolean includeDirectories) throws IOException {
        return getDirectory(dir, "", "", includeDirectories);
    }

    /**
     * Valida que el directorio exista, si no existe lo crea
     *
     * @param fullFileName
     *            el nombre completo del archivo, solo usa el path para validar o crear
     */
    public static void checkDirectory(String fullFileName) {
        // A name without any '/' or '\' has no folder to create: getPathOnly returns it unchanged.
        String path = FileToolkit.getPathOnly(fullFileName);
        File pathFileName = new File(path);

        if (!path.equals(fullFileName) && !pathFileName.exists()) {
            boolean success = pathFileName.mkdirs();
            if (!success) {
                throw new ApplicationException("No se pudo crear la estructura de directorios para [" + fullFileName + "]");
            }
        }
    }

    public static void sortFileObjetList(List<FileObject> sibList, String readOrder) {
        // "LIFO" (any case) sorts by base name descending; any other value sorts ascending. This
        // is a plain string order: "f10" sorts before "f9". A null readOrder throws.
        if (readOrder.equalsIgnoreCase("LIFO")) {
            Collections.sort(sibList, new Comparator<FileObject>() {
                @Override
                public int compare(FileObject o1, FileObject o2) {
                    return o2.getName().getBaseName().compareTo(o1.getName().getBaseName());
                };
            });
        } else { // FIFO or other
            Collections.sort(sibList, new Comparator<FileObject>() {
                @Override
                public int compare(FileObject o1, FileObject o2) {
                    return o1.getName().getBaseName().compareTo(o2.getName().getBaseName());
                };
            });
        }
    }

    public static void sortFileList(List<File> sibList, String readOrder) {
        // Same ordering rule as sortFileObjetList, applied to File names.
        if (readOrder.equalsIgnoreCase("LIFO")) {
            Collections.sort(sibList, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    return o2.getName().compareTo(o1.getName());
                };
            });
        } else { // FIFO or other
            Collections.sort(sibList, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    return o1.getName().compareTo(o2.getName());
                };
            });
        }
    }

    /**
     * Busca el matching entre un patrón escrito con wildcard y un nombre de archivo posible. Conviene remover los paths
     * del nombre de archivo si es que existen.
     *
     * @param wildcard
     *            el patrón escrito con wildcards
     * @param fileBaseName
     *            el nombre a aplicar el matching (debería ser el nombre de archivo solo, sin path)
     * @return true si match, false de lo contrario
     */
    public static boolean matchWildcard(String wildcard, String fileBaseName) {
        // Only '.', '*' and '?' are translated, and the result is anchored at both ends. Example:
        // "*.csv" becomes "^.*\.csv$", which accepts "a.csv" but not "a.csv.bak". Other characters
        // reach the regex as written.
        String wildRegExp = "^" + wildcard.replaceAll("\\.", "\\\\.").replaceAll("\\*", ".*").replaceAll("\\?", ".") + "$";
        return (fileBaseName.matches(wildRegExp));

    }

    public static File getFileByPattern(String pathWithPatern, String readOrder) {
        File file = new File(pathWithPatern);
        // The argument must contain a folder part. With no separator, getParent() is null and new
        // File(null) throws.
        String fileDir = file.getParent();
        String searchPattern = file.getName();
        FileFilter ff = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return (matchWildcard(searchPattern, pathname.getName()));
            }
        };

        File f = new File(fileDir);

        File result = null;
        File[] listFiles = f.listFiles(ff);

        if( listFiles!= null ) {
            // Arrays.asList is backed by the array, so sorting in place works on this fixed-size
            // list.
            List<File> files = Arrays.asList(listFiles);
            sortFileList(files, readOrder);

            Iterator<File> filesIter = files.iterator();
            // Only the first file in sort order is returned. Returns null when the folder is
            // missing or nothing matches.
            while (filesIter.hasNext() && result == null) {
                result = filesIter.next();
                String baseName = result.getName();
                log.info("initializeStream: probando el matching con: {}", baseName);
            }
        }

        return (result);
    }

    /**
     * Retorna los archivos y opcionalmente los directorios del directorio provisto
     *
     * @param dir
     *            el directorio
     * @param startsWith
     *            s&oacute;lo los que comenzar&aacute;n con esto
     * @param endsWith
     *            s&oacute;lo los que terminar&aacute;n con esto
     * @param includeDirectories
     *            si se incluyen los directorios
     * @return un array de archivos
     */
    public static File[] getDirectory(String dir, final String startsWith, final String endsWith, final boolean includeDirectories) throws IOException {
        FileFilter ff = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                String filename = pathname.getName();

                // This reduces to: directories are rejected when includeDirectories is false.
                // Empty startsWith and endsWith accept every name.
                if (!includeDirectories && (includeDirectories || pathname.isDirectory())) {
                    return false;
                }

                if (filename.startsWith(startsWith) && filename.endsWith(endsWith)) {
                    return true;
                }

                return false;
            }
        };

        File f = new File(dir);

        return f.listFiles(ff);
    }

    /**
     * Copia el contenido de la stream de entrada a la de salida. Este m&eacute;todo no cierra las Streams
     * 
     * @param is
     * @param os
     * @return la cantidad de bytes escritos
     * @throws IOException
     */
    public static long copyStream(InputStream is, OutputStream os) throws IOException {
        long written = 0;
        byte[] buff = new byte[1048576];
        int leidos = is.read(buff);

        // Reading stops on -1 and also on 0. Neither stream is closed here.
        while (leidos > 0) {
            os.write(buff, 0, leidos);

            written = written + leidos;
            leidos = is.read(buff);
        }

        return (written);
    }

    /**
     * Copia un archivo a una nueva ruta indicada.
     *
     * @param file
     *            el archivo a copiar
     * @param toFullPath
     *            la nueva ruta de archivo a copiar
     * @param contentPrefix
     *            el contenido extra a agregar al inicio del contenido
     * @param contentSufix
     *            el contenido extra a agregar al final del contenido
     * @param deleteOnSuccess
     *            borrar el archivo a copiar una vez finalizado en forma satisfactoria
     * @return true si se copio en forma correcta
     * @throws IOException
     */
    public static boolean copyFile(File file, String toFullPath, String contentPrefix, String contentSufix, boolean deleteOnSuccess,
            boolean compressOnSuccess) throws IOException {
        checkDirectory(toFullPath);

        File toFile = new File(toFullPath);
        // FileOutputStream truncates an existing target. createNewFile returning false for an
        // existing file has no effect on the outcome.
        toFile.createNewFile();

        FileOutputStream writer = new FileOutputStream(toFile);
        byte[] fixBuff = null;
        long contentLength = 0;

        if (contentPrefix != null) {
            // getBytes() uses the platform default charset. The byte count added to contentLength
            // must come from the same bytes that were written.
            fixBuff = contentPrefix.getBytes();
            writer.write(fixBuff);
            contentLength = contentLength + fixBuff.length;
        }

        FileInputStream reader = new FileInputStream(file);
        copyStream(reader, writer);

        if (contentSufix != null) {
            fixBuff = contentSufix.getBytes();
            writer.write(fixBuff);
            contentLength = contentLength + fixBuff.length;
        }

        writer.flush();
        writer.close();
        reader.close();

        // A copy counts as successful only if the target length equals source length plus prefix
        // and suffix bytes. Example: a 100-byte file with a 3-byte prefix and a 2-byte suffix must
        // give 105 bytes. Deleting the source and compressing happen only after this check.
        if (toFile.exists() && file.length() + contentLength == toFile.length()) {
            if (deleteOnSuccess) {
                file.delete();
            }
            if (compressOnSuccess) {
                ArrayList filesToAdd = new ArrayList();
                filesToAdd.add(toFile);
                // compressFiles writes toFullPath + ".zip" and deletes the plain copy. Its own I/O
                // errors are thrown as ApplicationException.
                FileToolkit.compressFiles(toFullPath, filesToAdd, true);
            }
            return (true);
        }

        return (false);
    }

    /**
     * Copia un archivo a una nueva ruta indicada.
     *
     * @param file
     *            el archivo a copiar
     * @param toFullPath
     *            la nueva ruta de archivo a copiar
     * @param contentPrefix
     *            el contenido extra a agregar al inicio del contenido
     * @param contentSufix
     *            el contenido extra a agregar al final del contenido
     * @param deleteOnSuccess
     *            borrar el archivo a copiar una vez finalizado en forma satisfactoria
     * @return true si se copio en forma correcta
     * @throws IOException
     */
    public static boolean copyFile(File file, String toFullPath, String contentPrefix, String contentSufix, boolean deleteOnSuccess) throws IOException {
        return (copyFile(file, toFullPath, contentPrefix, contentSufix, deleteOnSuccess, false));
    }

    /**
     * Copia un archivo a una nueva ruta indicada.
     *
     * @param fromFullPath
     *            el archivo a copiar
     * @param toFullPath
     *            la nueva ruta de archivo a copiar
     * @param contentPrefix
     *            el contenido extra a agregar al inicio del contenido
     * @param contentSufix
     *            el contenido extra a agregar al final del contenido
     * @param deleteOnSuccess
     *            borrar el archivo a copiar una vez finalizado en forma satisfactoria
     * @return true si se copio en forma correcta
     * @throws IOException
     */
    public static boolean copyFile(String fromFullPath, String toFullPath, String contentPrefix, String contentSufix, boolean deleteOnSuccess,
            boolean compressOnSuccess) throws IOException {
        return (copyFile(new File(fromFullPath), toFullPath, contentPrefix, contentSufix, deleteOnSuccess, compressOnSuccess));
    }

    /**
     * Copia un archivo a una nueva ruta indicada.
     *
     * @param fromFullPath
     *            el archivo a copiar
     * @param toFullPath
     *            la nueva ruta de archivo a copiar
     * @param contentPrefix
     *            el contenido extra a agregar al inicio del contenido
     * @param contentSufix
     *            el contenido extra a agregar al final del contenido
     * @param deleteOnSuccess
     *            borrar el archivo a copiar una vez finalizado en forma satisfactoria
     * @return true si se copio en forma correcta
     * @throws IOException
     */
    public static boolean copyFile(String fromFullPath, String toFullPath, String contentPrefix, String contentSufix, boolean deleteOnSuccess)
            throws IOException {
        return (copyFile(new File(fromFullPath), toFullPath, contentPrefix, contentSufix, deleteOnSuccess, false));
    }

    /**
     * Mueve el archivo seleccicionado a la ruta seleccionada
     *
     * @param fromFullPath
     *            el nombre del archivo a mover
     * @param toFullPath
     *            la ruta de destino
     * @param compressTarget
     *            indica si se comprime o no el archivo al destino
     * @return true si se movio, false de lo contrario
     * @throws IOException
     */
    public static boolean moveFile(String fromFullPath, String toFullPath, boolean compressTarget) throws IOException {
        return (moveFile(new File(fromFullPath), toFullPath, compressTarget));
    }

    /**
     * Mueve el archivo seleccicionado a la ruta seleccionada
     *
     * @param fromFullPath
     *            el nombre del archivo a mover
     * @param toFullPath
     *            la ruta de destino
     * @return true si se movio, false de lo contrario
     * @throws IOException
     */
    public static boolean moveFile(String fromFullPath, String toFullPath) throws IOException {
        return (moveFile(new File(fromFullPath), toFullPath, false));
    }

    /**
     * Mueve el archivo seleccicionado a la ruta seleccionada
     *
     * @param file
     *            el archivo a mover
     * @param toFullPath
     *            la ruta de destino
     * @param compressTarget
     *            indica si se comprime o no el archivo al destino
     * @return true si se movio, false de lo contrario
     * @throws IOException
     */
    public static boolean moveFile(File file, String toFullPath, boolean compressTarget) throws IOException {
        return (copyFile(file, toFullPath, null, null, true, compressTarget));
    }

    /**
     * Mueve el archivo seleccicionado a la ruta seleccionada
     *
     * @param file
     *            el archivo a mover
     * @param toFullPath
     *            la ruta de destino
     * @return true si se movio, false de lo contrario
     * @throws IOException
     */
    public static boolean moveFile(File file, String toFullPath) throws IOException {
        return (copyFile(file, toFullPath, null, null, true, false));
    }

    /**
     * Copia un archivo a una nueva ruta indicada, reemplazando caracteres especiales. Este m&eacute;todo crea el nuevo
     * archivo realizando previamente los reemplazos seleccionados
     *
     * @param fromFullPath
     *            el archivo a copiar
     * @param toFullPath
     *            la nueva ruta de archivo a copiar
     * @param contentPrefix
     *            el contenido extra a agregar al inicio del contenido
     * @param contentSufix
     *            el contenido extra a agregar al final del contenido
     * @param encoding
     *            el encoding
     * @param deleteOnSuccess
     *            borrar el archivo a copiar una vez finalizado en forma satisfactoria
     * @return true si se copio en forma correcta
     * @throws IOException
     */
    public static boolean copyFileReplaceBytes(String fromFullPath, String toFullPath, String contentPrefix, String contentSufix, char[] origChars,
            char[] replChars, String encoding, boolean deleteOnSuccess) throws IOException {
        boolean copySuccess = true;

        File fromFile = new File(fromFullPath);
        File toFile = new File(toFullPath);

        checkDirectory(toFullPath);

        toFile.createNewFile();
        FileOutputStream writer = new FileOutputStream(toFile);
        byte[] fixBuff = null;

        if (contentPrefix != null) {
            fixBuff = contentPrefix.getBytes();
            writer.write(fixBuff);
        }

        // Read as characters, so a character is never split between two chunks.
        InputStreamReader reader = new InputStreamReader(new FileInputStream(fromFile), encoding);
        char[] buff = new char[1048576];
        int leidos = reader.read(buff);

        while (leidos > 0) {
            byte[] chunk = new String(buff, 0, leidos).getBytes(encoding);
            replaceBytesAndWrite(writer, chunk, chunk.length, origChars, replChars, encoding);
            leidos = reader.read(buff);
        }

        if (contentSufix != null) {
            fixBuff = contentSufix.getBytes();
            writer.write(fixBuff);
        }

        writer.flush();
        writer.close();
        reader.close();

        // Only the target's existence is checked, not its length. Replacing characters can change
        // the number of bytes written.
        if (toFile.exists()) {
            if (deleteOnSuccess) {
                fromFile.delete();
            }

            copySuccess = true;
        } else {
            copySuccess = false;
        }

        return (copySuccess);
    }

    /**
     * Obtiene la extenci&oacute;n a partir de un nombre de archivo. Funciona con path completos (toma el &uacute;ltimo
     * "." encontrado)
     *
     * @param fileName
     * @return
     */
    public static String getFileExtension(String fileName) {
        if (fileName == null)
            return null;
        // Takes text after the last dot anywhere in the path. "a.tar.gz" gives "gz", a name
        // without a dot gives "", and "dir.v1/file" gives "v1/file".
        int lastSep = fileName.lastIndexOf(".");
        if (lastSep != -1) {
            return (fileName.substring(lastSep + 1));
        }
        return ("");
    }

    /**
     * Remueve el path del nombre de archivo. Funciona con "/" y con "\"
     *
     * @param fileName
     *            el nombre del archivo
     * @return el nombre del archivo
     */
    public static String getFileName(String fileName) {
        if (fileName == null)
            return null;
        // Backslashes are treated as separators only for the search. The original substring is
        // returned, so "C:\a\b.txt" gives "b.txt".
        int lastSep = fileName.replace('\\', '/').lastIndexOf("/");
        if (lastSep != -1) {
            return (fileName.substring(lastSep + 1));
        } else {
            return (fileName);
        }
    }

    /**
     * Obtiene el nombre de archivo sin extensi&oacute;n (toma el &uacute;ltimo pto. como indicativo de extenci&oacute;n
     * y sin full-path)
     *
     * @param fileName
     * @return
     */
    public static String getFileNameWithoutExtension(String fileName) {
        return (getFileNameWithoutExtension(fileName, true));
    }

    /**
     * Obtiene el nombre de archivo sin extensi&oacute;n (toma el &uacute;ltimo pto. como indicativo de extenci&oacute;n)
     *
     * @param fileName
     * @return
     */
    public static String getFileNameWithoutExtension(String fileName, boolean removePath) {
        if (removePath) {
            fileName = getFileName(fileName);
        }

        // A name without a dot is returned unchanged. ".bashrc" becomes "".
        if (fileName.lastIndexOf('.') > -1) {
            fileName = fileName.substring(0, fileName.lastIndexOf('.'));
        }

        return (fileName);
    }

    /**
     * Remueve el nombre del archivo del full path.
     *
     * @param fileName
     *            el nombre del archivo
     * @return el path
     */
    public static String getPathOnly(String fileName) {
        return (getPathOnly(fileName, false));
    }

    /**
     * Obtiene el path a partir de un nombre de archivo con full-path
     *
     * @param fullPath
     *            el nombre del archivo con full-path
     * @param addLastBar
     *            si se le agrega o no la última barra "/" (o ``\''?) al path resultante o no
     * @return el path
     */
    public static String getPathOnly(String fullPath, boolean addLastBar) {
        if (fullPath == null)
            return null;
        // "/a/b.txt" gives "/a", or "/a/" with addLastBar. A name without any separator is
        // returned whole, not as "".
        int lastSep = fullPath.replace('\\', '/').lastIndexOf("/");
        if (lastSep != -1) {
            if (addLastBar) {
                lastSep = lastSep + 1;
            }

            return (fullPath.substring(0, lastSep));
        }
        return (fullPath);
    }

    /**
     * Obtiene el nombre de archivo cambiando la extenci&oacute;n.
     *
     * @param fileName
     *            el nombre de archivo a cambiar
     * @param targetExtension
     *            la extenci&oacute;n a colocar (sin el ".")
     * @return el nombre de archivo modificado
     */
    public static String changeExtension(String fileName, String targetExtension) {

        // The path is kept and the last dot anywhere decides the cut. Example: ("dir.v1/file",
        // "csv") gives "dir.csv". A name without a dot just gets ".csv" appended.
        if (fileName.lastIndexOf('.') > -1) {
            fileName = fileName.substring(0, fileName.lastIndexOf('.'));
        }

        fileName = fileName + "." + targetExtension;

        return (fileName);
    }

    /**
     * Copia los datos leidos del buffer
     *
     * @param writer
     *            el writer
     * @param bytesRead
     *            el buffer leido
     * @param leidos
     *            la cant. de bytes leidos
     * @param origChars
     *            los caracteres origen o en su defecto los bytes
     * @param replChars
     *            los caracteres destencion o en su defecto los bytes de destino
     * @param encoding
     *            el encoding
     * @return
     * @throws IOException
     */
    private static long replaceBytesAndWrite(FileOutputStream writer, byte[] bytesRead, int leidos, char[] origChars, char[] replChars, String encoding)
            throws IOException {
        // Each chunk is decoded with the given encoding, its characters are replaced, and it is
        // re-encoded with the same encoding. The bytes written may therefore differ in count from
        // the bytes read.
        String st = StringUtil.replaceChars(new String(bytesRead, 0, leidos, encoding), origChars, replChars);
        byte[] bytesToWrite = st.getBytes(encoding);
        writer.write(bytesToWrite);

        return (bytesToWrite.length);
    }

    /**
     * Comprime (ZIP) los archivos en la colección, a un archivo zip nuevo provisto
     *
     * @param fileToCreate
     *            el nombre del zip a crear
     * @param filesToAdd
     *            la colección de archivos a agregar
     * @param deleteAddedFiles
     *            si se deben o no borrar los archivos agregados
     * @return el archivo zip creado
     */
    public static File compressFiles(String fileToCreate, Collection filesToAdd, boolean deleteAddedFiles) {
        return compressFiles(fileToCreate, filesToAdd, deleteAddedFiles, true);
    }

    /**
     * Comprime (ZIP) los archivos en la colección, a un archivo zip nuevo provisto
     *
     * @param fileToCreate
     *            el nombre del zip a crear
     * @param filesToAdd
     *            la colección de archivos a agregar
     * @param deleteAddedFiles
     *            si se deben o no borrar los archivos agregados
     * @param addZipExtension
     *            si se agrega o no la extenci&oacute;n ".zip" al archivo a crear
     * @return el archivo zip creado
     */
    public static File compressFiles(String fileToCreate, Collection filesToAdd, boolean deleteAddedFiles, boolean addZipExtension) {
        String extension = "";
        if (addZipExtension) {
            if (fileToCreate.endsWith(".")) {
                extension = FILE_TYPE_ZIP;
            } else {
                extension = FILE_EXTENSION_ZIP;
            }
        }

        // With the extension flag on, "out" and "out." both become "out.zip". "out.zip" becomes
        // "out.zip.zip".
        File zipFileToCreate = new File(fileToCreate + extension);
        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFileToCreate)))) {
            BufferedInputStream origin = null;
            final int BUFFER = 1048576;
            byte data[] = new byte[BUFFER];

            // Entries are named by file name only. Two files with the same name from different
            // folders make ZipOutputStream throw a duplicate-entry ZipException.
            for (Iterator itFiles = filesToAdd.iterator(); itFiles.hasNext();) {
                File actualFile = (File) itFiles.next();
                log.debug("Agregando al zip: {}", actualFile);

                FileInputStream fi = new FileInputStream(actualFile);
                origin = new BufferedInputStream(fi, BUFFER);

                ZipEntry entry = new ZipEntry(actualFile.getName());

                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();

                // Each source is deleted right after its entry is written, before the zip is
                // closed. If a later file fails, earlier sources are already gone.
                if (deleteAddedFiles) {
                    actualFile.delete();
                }
            }
        } catch (FileNotFoundException e) {
            log.error("Ha ocurrido un error", e);
            throw new ApplicationException(e);
        } catch (IOException e) {
            log.error("Ha ocurrido un error", e);
            throw new ApplicationException(e);
        }

        return (zipFileToCreate);
    }

    public static String expandOneFile(String compressedFile) throws IOException, ArchiveException {
        return expandOneFile(compressedFile, null, CompressionFormat.ZIP);
    }

    public static String expandOneFile(String compressedFile, String expandedFile) throws IOException, ArchiveException {
        return expandOneFile(compressedFile, expandedFile, CompressionFormat.ZIP);
    }

    public static String expandOneFile(String compressedFile, String expandedFile, CompressionFormat compressionFormat) throws IOException, ArchiveException {
        String extractedFileName = null;

        // The branch is chosen by the ".gz" suffix alone. A name ending in ".tar.gz" also ends in
        // ".gz", so it is handled here and produces the decompressed ".tar" file, not its entries.
        if (compressedFile.endsWith(".gz")) {
            int buffer = 20480;
            if (StringUtil.isEmpty(expandedFile)) {
                // Only the last extension is stripped and the folder is kept, so "/in/a.csv.gz"
                // expands to "/in/a.csv". An existing file with that name is overwritten.
                expandedFile = getFileNameWithoutExtension(compressedFile, false);
            }

            try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(expandedFile), buffer);
                 GZIPInputStream in = new GZIPInputStream(new BufferedInputStream(new FileInputStream(compressedFile)))) {
                IOUtils.copy(in, out, buffer);
            }

            extractedFileName = expandedFile;
        } else {
            try (BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(compressedFile));
                 ArchiveInputStream archiveInputStream = createArchiveInputStream(bufferedInputStream, getFileExtension(compressedFile))) {

                ArchiveEntry entry;
                // The loop stops once one regular, readable entry has been written. Directory
                // entries and entries the stream cannot read are skipped. Returns null if the
                // archive has no such entry.
                while ((entry = archiveInputStream.getNextEntry()) != null && extractedFileName == null) {
                    if (archiveInputStream.canReadEntryData(entry) && !entry.isDirectory()) {
                        File entryFile;

                        // When a target name is given, the first entry is written there whatever
                        // its own name is. Otherwise it goes next to the archive under its entry
                        // name.
                        if (StringUtil.isNotEmpty(expandedFile)) {
                            entryFile = new File(expandedFile);
                        }
                        else {
                            entryFile = resolveEntryFile(compressedFile, entry.getName());
                        }
                        try (OutputStream out = new FileOutputStream(entryFile)) {
                            IOUtils.copy(archiveInputStream, out);
                        }
                        extractedFileName = entryFile.getAbsolutePath();
                    }
                }
            }
        }

        return extractedFileName;
    }

    private static File resolveEntryFile(String compressedFile, String entryName) throws IOException {
        Path baseDir = Path.of(compressedFile).toAbsolutePath().getParent();
        Path normalizedBase = baseDir.normalize();
        Path target = normalizedBase.resolve(entryName).normalize();
        // An entry is accepted only if its normalized path stays strictly inside the archive's
        // folder. For an archive at /data/in/a.zip, the entry "sub/../../etc/x" normalizes to
        // /data/etc/x and is rejected. An entry that normalizes to the folder itself, such as "."
        // or "sub/..", is rejected too.
        if (!target.startsWith(normalizedBase) || target.equals(normalizedBase)) {
            throw new IOException("La entrada [" + entryName + "] queda fuera del directorio [" + normalizedBase + "]");
        }
        // The returned File joins the un-normalized base and entry name. It points to the same
        // place the check above approved. Its parent folders are created, so an entry such as
        // "sub/x.txt" can be written.
        File entryFile = new File(baseDir.toString(), entryName);
        entryFile.getParentFile().mkdirs();
        return entryFile;
    }

    private static ArchiveInputStream createArchiveInputStream(InputStream inputStream, String fileExtension)
            throws IOException, ArchiveException {
        // fileExtension llega sin el "." inicial (ver getFileExtension)
        if (fileExtension.equals(FILE_TYPE_TAR_GZ)
                || fileExtension.equals(FILE_TYPE_TGZ))
        {
            return new TarArchiveInputStream(new GzipCompressorInputStream(inputStream));
        }
        else {
            // The extension is passed as the archive format name, e.g. "zip" or "tar". A name the
            // factory does not know raises ArchiveException.
            return new ArchiveStreamFactory().createArchiveInputStream(fileExtension, inputStream);
        }

    }

    public static byte[] gzipBytes(byte[] bytes) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream zipStream = new GZIPOutputStream(bos);

        // close() writes the gzip trailer. toByteArray() before it would return an incomplete
        // stream.
        zipStream.write(bytes);
        zipStream.close();

        return bos.toByteArray();
    }

    /**
     * Descomprime un archivo ZIP.
     * Si la extension del archivo indicado no es zip, simplemente devuelve una lista vacia
     *
     * @param compressedFile
     *            el nombre del zip a descomprimir
     * @param deleteOnSuccess
     *            indica si se debe o no borrar el archivo comprimido luego de extraerlo
     * @return el listado de archivos extraidos
     */
    public static List<File> expandFiles(String compressedFile, boolean deleteOnSuccess) throws IOException, ArchiveException {

        List<File> expandedFiles = new ArrayList<>();

        // Only names ending in ".zip" (case-sensitive) are expanded. Null, empty or other names
        // give an empty list, not an exception.
        if (StringUtil.isEmpty(compressedFile) || !compressedFile.endsWith(FileToolkit.FILE_EXTENSION_ZIP)) {
            log.warn("No es posible extraer los archivos de [{}]", compressedFile);
            return expandedFiles;
        }

        log.debug("[expandFiles] Por extraer los archivos de [{}]", compressedFile);
        try (BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(compressedFile));
             ArchiveInputStream archiveInputStream = createArchiveInputStream(bufferedInputStream, getFileExtension(compressedFile))) {

            ArchiveEntry entry;
            while ((entry = archiveInputStream.getNextEntry()) != null) {
                if (archiveInputStream.canReadEntryData(entry) && !entry.isDirectory()) {
                    File entryFile = resolveEntryFile(compressedFile, entry.getName());

                    try (OutputStream out = new FileOutputStream(entryFile)) {
                        IOUtils.copy(archiveInputStream, out);
                    }
                    log.debug("[expandFiles] Archivo [{}] extraido correctamente", entryFile.getName());
                    expandedFiles.add(entryFile);
                }
            }
        }

        log.debug("[expandFiles] Se extrajeron {} archivos. Fin de la extracion. {}",
                expandedFiles.size(),
                deleteOnSuccess ? "Procedo a eliminar el archivo comprimido" : "No se borra el archivo comprimido");

        // The archive is deleted only after every entry was written. A failed delete is logged and
        // does not change the result.
        if (deleteOnSuccess) {
            boolean deleted = new File(compressedFile).delete();

            if (!deleted) {
                log.warn("[expandFiles] No se pudo eliminar el archivo [{}]", compressedFile);
            }
        }

        return expandedFiles;
    }

    /**
     * Indica si el archivo con el path representado está vacío
     *
     * @param directory
     *            el directorio donde se encuentra el archivo
     * @param fileName
     *            el nombre del archivo
     * @return true si el tamaño del archivo es cero (tambi&eacute;n si no existe), false en otro caso
     */
    public static boolean isEmptyFile(String directory, String fileName) {
        File theFile = new File(directory, fileName);
        // File.length() returns 0 for a missing file too, so a missing file counts as empty.
        return theFile.length() == 0;
    }

    public static StringBuilder cleanNamespaceProps(String filePath) {
        File file = new File(filePath);
        StringBuilder sb = new StringBuilder();
        FileReader fr = null;
        BufferedReader br = null;

        String line = null;

        try {
            fr = new FileReader(file);
            br = new BufferedReader(fr);
        } catch (FileNotFoundException e) {
            log.error("Ha ocurrido un error", e);
            // A missing file gives an empty builder instead of an exception.
            return sb;
        }

        try {
            while ((line = br.readLine()) != null) {
                // Only the first quoted xmlns="..." or xmlns='...' on each line is removed. init + 7
                // skips past the opening quote to look for the closing one. Example: <a xmlns="u"
                // b="1"> becomes <a  b="1">. Lines are appended without line breaks.
                if (line.contains("xmlns=")) {
                    String out = "";
                    int init = line.indexOf("xmlns=");
                    out += line.substring(0, init);
                    int end = line.indexOf(line.charAt(init + 6), init + 7) + 1;
                    out += line.substring(end);
                    sb.append(out);
                } else {
                    sb.append(line);
                }
            }

            fr.close();
        } catch (IOException e) {
            log.error("Ha ocurrido un error", e);
        }

        return sb;
    }

    /**
     * Concatena el path con la Key, quitando la "/" redundante y agregando el hueco si falta
     *
     * @param path
     *            Full Path of the file
     * @param key
     *            The name of the file
     * @return The Concatenated full path
     */
    public static String concatPathKey(String path, String key) {
        // Both path and key must be non-empty, or substring throws. Examples: ("d/", "/k") gives
        // "d/k", ("d/", "k") gives "d/k", ("d", "k") gives "d/k". Equal non-bar boundary
        // characters still get one bar: ("dk", "key") gives "dk/key".
        String pathAux = path.substring(path.length() - 1, path.length());
        String keyAux = key.substring(0, 1);

        if (pathAux.equalsIgnoreCase(keyAux)) {
            if (!pathAux.equalsIgnoreCase("/")) {
                return (path + "/" + key);
            } else {
                return (path.substring(0, path.length() - 1) + key);
            }
        } else {
            if (pathAux.equalsIgnoreCase("/") || keyAux.equalsIgnoreCase("/")) {
                return (path + key);
            } else {
                return (path + "/" + key);
            }
        }
    }

    /**
     * Devuelve un string con el path completo del archivo.
     *
     * @param path
     *            Full Path of the file
     * @param file
     *            The name of the file
     * @param dirSeparator
     *            dirSeparator
     *
     * @return The complete String
     */
    public static String getFullPath(String path, String file, String dirSeparator) {

        // Adds one separator only when the path lacks it. A separator at the start of file is
        // kept.
        if (!path.endsWith(dirSeparator)) {
            return (path + dirSeparator + file);
        } else {
            return (path + file);
        }
    }

    /**
     * Añade una barra de directorio al path si no la tiene
     *
     * @param path
     *            Full Path of the file
     * @param dirSeparator
     *            dirSeparator
     *
     * @return The path with the separator at the end
     */
    public static String appendDirSeparator(String path, String dirSeparator) {

        if (!path.endsWith(dirSeparator)) {
            return (path + dirSeparator);
        } else {
            return (path);
        }
    }

    public static File[] getDirectoryWithWildcard(String filePathWithWildcards, boolean includeDirectories) {
        String pathOnly = FileToolkit.getPathOnly(filePathWithWildcards);
        String fileName = FileToolkit.getFileName(filePathWithWildcards);

        File dir = new File(pathOnly);

        FileFilter ff = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return (includeDirectories || !pathname.isDirectory()) && matchWildcard(fileName, pathname.getName());
            }
        };

        // Returns null if the folder does not exist or cannot be listed.
        return dir.listFiles(ff);
    }

    public static String getOSName() {
        return System.getProperty("os.name").toLowerCase();
    }
    public static boolean isWindowsOS() {
        return getOSName().startsWith("win");
    }

    public static boolean isLinuxOS() {
        return getOSName().startsWith("lin");
    }

    /**
     * Limpia el nombre de un archivo
     *
     * @param filename
     *            Nombre del archivo a sanitizar
     *
     * @return Nombre de archivo sanitizado
     */
    public static String sanitizeFilename(String filename) {
        if (filename == null) {
            return null;
        }
        // Replacements run in this order: ASCII transliteration, leftover non-ASCII to '_', '&' to
        // 'Y', removal of the listed punctuation, then slashes, '?' and spaces to '_'. A null name
        // gives null.
        return StringUtil.sanitizeASCII(filename, false).replaceAll("[^\\p{ASCII}]", "_").replaceAll("[&]", "Y").replaceAll("[\"'`,+!@#$%^*()]", "")
                .replaceAll("[\\\\/\\*\\? ]", "_");
    }

    public static String sanitizeFilenameFromFullPath(String fullPath) {
        // Only the last path segment is sanitized. The folder part is kept as given, with its
        // trailing bar. A null path gives null.
        if (hasPathBars(fullPath)) {
            return getPathOnly(fullPath, true) + sanitizeFilename(getFileName(fullPath));
        } else {
            return sanitizeFilename(getFileName(fullPath));
        }
    }

    public static boolean hasPathBars(String fullPath) {
        return fullPath != null && (fullPath.indexOf("/") != -1 || fullPath.indexOf("\\") != -1);
    }

    public static void saveImage64ToFile(String image64, String imageType, File file) throws IOException {
        byte[] imageByte;
        BufferedImage image = null;
        // The basic Base64 decoder rejects line breaks and any "data:" prefix with
        // IllegalArgumentException. ImageIO.read returns null for an unreadable format, and write
        // then fails.
        imageByte = Base64.getDecoder().decode(image64);
        ByteArrayInputStream bis = new ByteArrayInputStream(imageByte);
        image = ImageIO.read(bis);
        bis.close();

        ImageIO.write(image, imageType, file);
    }

    public static boolean rename(String oldName, String newName) {
        File oldFile = new File(oldName);
        File newFile = new File(newName);
        // Failure is reported as false, not as an exception.
        return oldFile.renameTo(newFile);
    }

    /**
     * Logs every line read from the process at info level until the stream ends.
     */
    public static class OutputExecToBuffer extends Thread {
        private volatile boolean processRunning;
        private InputStream inputStream;

        public void setProcessRunning(boolean processRunning) {
            this.processRunning = processRunning;
        }

        public void setInputStream(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        @Override
        public void run() {
            String line;
            while (processRunning) {
                try {
                    BufferedReader br = new BufferedReader(new InputStreamReader(this.inputStream));
                    while ((line = br.readLine()) != null) {
                        log.info(line);
                    }
                } catch (IOException e) {
                    log.error("Ha ocurrido un error", e);
                }
            }
        }
    }

    public static int executeScript(String[] args) {
        int exitValue = -1;
        log.debug("Por ejecutar script con parametros {}", Arrays.toString(args).replace(',', ' '));

        try {
            Process p;

            ProcessBuilder pb = new ProcessBuilder(args);
            pb.redirectErrorStream(true);

            // Error output is merged into standard output, so this single thread drains
            // everything. That keeps the child from blocking on a full output pipe while waitFor()
            // waits.
            OutputExecToBuffer outputExecToBuffer = new OutputExecToBuffer();
            outputExecToBuffer.setProcessRunning(true);
            p = pb.start();
            outputExecToBuffer.setInputStream(p.getInputStream());
            outputExecToBuffer.start();
            p.waitFor();
            outputExecToBuffer.setProcessRunning(false);
            // Stays -1 if the process cannot be started or the wait is interrupted. Those
            // exceptions are only logged.
            exitValue = p.exitValue();
        } catch (Exception e) {
            log.error("Error en ejecucion de script", e);
        }

        return exitValue;
    }

    public enum FileSizeUnits {
        KB, MB, GB, TB
    }

    /**
     * A null unit is taken as KB. A null size fails when unboxed. BigInteger keeps large sizes
     * from overflowing a long. Example: 5 MB gives 5 × 1048576 = 5242880 bytes.
     */
    public static BigInteger toBytes(Long size, FileSizeUnits fileSizeUnits) {
        if (fileSizeUnits == null) {
            fileSizeUnits = FileSizeUnits.KB;
        }

        switch (fileSizeUnits) {
        case KB:
            return BigInteger.valueOf(1024L).multiply(BigInteger.valueOf(size));
        case MB:
            return BigInteger.valueOf(1048576L).multiply(BigInteger.valueOf(size));
        case GB:
            return BigInteger.valueOf(1073741824L).multiply(BigInteger.valueOf(size));
        case TB:
            return BigInteger.valueOf(1099511627776L).multiply(BigInteger.valueOf(size));
        default:
            // Reached only if FileSizeUnits gains a value not listed here. The size is then
            // returned unconverted.
            log.warn("[toBytes] No se pudo convertir el valor {}{}a bytes. Devuelvo {}", size, fileSizeUnits.name(), size);
            return BigInteger.valueOf(size);
        }
    }

    /**
     * The result has scale 2, rounded HALF_UP. Example: 1536 bytes in KB gives 1.50. A null unit
     * gives NumberUtil.ZERO_SCALED.
     */
    public static BigDecimal bytesTo(long bytes, FileSizeUnits fileSizeUnitsTo) {
        if (fileSizeUnitsTo == null) {
            return NumberUtil.ZERO_SCALED;
        }

        switch (fileSizeUnitsTo) {
        case KB:
            return BigDecimal.valueOf(bytes).divide(BigDecimal.valueOf(1024L), 2, RoundingMode.HALF_UP);
        case MB:
            return BigDecimal.valueOf(bytes).divide(BigDecimal.valueOf(1048576L), 2, RoundingMode.HALF_UP);
        case GB:
            return BigDecimal.valueOf(bytes).divide(BigDecimal.valueOf(1073741824L), 2, RoundingMode.HALF_UP);
        case TB:
            return BigDecimal.valueOf(bytes).divide(BigDecimal.valueOf(1099511627776L), 2, RoundingMode.HALF_UP);
        default:
            log.warn("[toBytes] No se pudo convertir el valor {} bytes a {}. Devuelvo {}", bytes, fileSizeUnitsTo.name(), bytes);
            return BigDecimal.valueOf(bytes);
        }
    }

    /**
     *
     * @param fileName
     *            Nombre del archivo a encodear
     * @return Cadena de texto en base64 representando el archivo
     * @throws IOException
     */
    public static String encodeFileToBase64(String fileName) throws IOException {
        File file = new File(fileName);
        // The whole file is read into memory before encoding.
        return Base64.getEncoder().encodeToString(FileUtils.readFileToByteArray(file));
    }

    /**
     * Comprimir un archivo
     *
     * @param fileToZip
     *            Nombre del archivo a zippear
     * @return Archivo zippeado
     * @throws IOException
     */
    public static File zipFile(File fileToZip) throws IOException {
        log.debug("[zipFile] Por zippear el archivo [{}] a [{}.zip]", fileToZip.getAbsolutePath(), fileToZip.getName());

        byte[] buffer = new byte[BUFFER_SIZE];
        // The zip is created beside the source as name + ".zip". The source is kept, and an
        // existing zip with that name is overwritten.
        File zipFile = new File(fileToZip.getParentFile(), fileToZip.getName() + ".zip");

        try (FileOutputStream fos = new FileOutputStream(zipFile);
                ZipOutputStream zos = new ZipOutputStream(fos);
                FileInputStream fis = new FileInputStream(fileToZip)) {

            ZipEntry ze = new ZipEntry(fileToZip.getName());
            zos.putNextEntry(ze);

            int len;
            while ((len = fis.read(buffer)) > 0) {
                zos.write(buffer, 0, len);
            }

            // Closes the single entry before the resources close the stream and write the central
            // directory.
            zos.closeEntry();
        }

        log.debug("[zipFile] Archivo zippeado");
        return zipFile;
    }

    /**
     * Borra el archivo especificado solo si está vacío (long= 0)
     * Si no existe justo el archivo, simplemente no hace nada y sale silenciosamente
     *
     * @param file
     *            El archivo a borrar
     *
     */
    public static void deleteEmptyFile(String file) {
        File theFile = new File(file);

        // A missing file is ignored. An existing file is deleted only when its length is 0.
        if (!theFile.exists()) {
            return;
        }

        if (theFile.length() == 0) {
            log.info("Se elimina file [{}] por estar vacio", file);
            theFile.delete();
        }
    }

    public static void addLibraryPath(String libPath) {
        try {
            // Reads and rewrites the private static field "usr_paths" of ClassLoader by
            // reflection. If the field is absent or inaccessible, a RuntimeException wraps the
            // cause.
            Field usrPathsField = ClassLoader.class.getDeclaredField("usr_paths");
            usrPathsField.setAccessible(true);
            String[] usrPaths = (String[]) usrPathsField.get(null);

            boolean alreadyInPath = false;
            for (String path : usrPaths) {
                if (path.equals(libPath)) {
                    alreadyInPath = true;
                }
            }

            // The path is appended at most once. An exact string match with an existing entry
            // leaves the array unchanged.
            if (!alreadyInPath) {
                String[] newPaths = Arrays.copyOf(usrPaths, usrPaths.length + 1);
                newPaths[newPaths.length - 1] = libPath;
                usrPathsField.set(null, newPaths);
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
