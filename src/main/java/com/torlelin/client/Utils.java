/*
 * Static helpers for the client: creating report directories, zipping a filtered folder through a
 * temporary copy, unzipping with a path check, naming download destinations, normalizing URL path
 * prefixes and a console logger. compressFolder copies the chosen children into a fresh UUID-named
 * temp directory, zips that copy with zip, then deletes the copy. unzipFile extracts into a
 * destination and then deletes the source archive. The report root sits under the user's home (or
 * java.io.tmpdir) and is computed once and cached in a static field. Each test directory gets a
 * timestamp name, with a numeric suffix when that name is already taken.
 */
package com.torlelin.client;

import com.torlelin.client.log.ILogger;
import com.torlelin.client.log.Level;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class Utils
{
    /**
     * Shared by deleteFileOrDirectory and unzipFile for their log lines.
     */
    private static ILogger logger = initDefaultLogger(Level.INFO);

    /**
     * Hyphens and an underscore keep the timestamp usable as a directory name. The instance is
     * shared and is only used inside the synchronized getNextReportTestDirectory.
     */
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
    /**
     * Per-thread map from a file to the zip entry name to use for it. currentFilenameSubstitutions
     * creates it lazily and createEntryName reads it.
     */
    private static ThreadLocal<Map<File, String>> filenameSubstitutions = new ThreadLocal<>();
    /**
     * Cached report root; it stays null until getReportDirectory first runs.
     */
    private static File REPORT_DIRECTORY = null;


    public static File getTempDirectory()
    {
        return new File(System.getProperty("java.io.tmpdir"));
    }

    /**
     * Ensures <home or temp>/seetest-reports exists. mkdir creates only the last level, which is
     * enough because getUserDirectory returns a directory that was checked to exist.
     */
    private static File generateReportDirectory()
    {
        File reportParentDir = getUserDirectory();	
        File reportDir = new File(reportParentDir, "seetest-reports");
        if (!reportDir.exists())
        {
            reportDir.mkdir();
        }
        return reportDir;
    }

    private static File getUserDirectory()
    {
        // If user.home names a directory that does not exist, java.io.tmpdir is used instead.
        File reportParentDir = new File(System.getProperty("user.home"));
        if (!reportParentDir.exists())
        {
            reportParentDir = getTempDirectory();
        }
        return reportParentDir;
    }

    // accepts an absolute path or a path relative to the default report directory
    public static String createTestReportDirectory(String inputDirectory)
    {
        File reportDir = new File(inputDirectory);

        if (!reportDir.isAbsolute())
        {
            // A relative input is resolved against the cached report root, e.g. "runs/a" becomes
            // <reportRoot>/runs/a.
            reportDir = new File(getReportDirectory(), inputDirectory);
        }

        File testDir = getNextReportTestDirectory(reportDir);

        if (!testDir.exists())
        {
            // mkdirs also creates reportDir and any other missing parents of the timestamped
            // directory.
            testDir.mkdirs();
        }

        return testDir.getAbsolutePath();
    }

    /**
     * Computes the report root once. The second null check inside the lock stops two threads that
     * both saw null from each running generateReportDirectory.
     */
    private static File getReportDirectory()
    {
        if (REPORT_DIRECTORY == null)
        {
            synchronized (Utils.class)
            {
                if (REPORT_DIRECTORY == null)
                {
                    REPORT_DIRECTORY = generateReportDirectory();
                }
            }
        }
        return REPORT_DIRECTORY;
    }

    // appends an increasing version suffix when a directory with the same timestamp already exists
    private static synchronized File getNextReportTestDirectory(File reportDir)
    {
        // Example: if "grid-test_<stamp>" exists, it tries "grid-test_<stamp>.1", then ".2", and
        // so on until a name is free. The directory itself is created later by the caller.
        int version = 1;
        String testName = "grid-test_" + dateFormat.format(new Date());
        File testDir = new File(reportDir, testName);
        while (testDir.exists())
        {
            testDir = new File(reportDir, testName + "." + version);
            version++;
        }
        return testDir;
    }

    /**
     * Zips the direct children of directoryPath that pass filefilter. A kept subdirectory goes in
     * with all its contents. Throws InternalException when the path is missing or is not a
     * directory.
     */
    public static File compressFolder(String directoryPath, FileFilter filefilter) throws IOException
    {
        checkValidDirectoryPath(directoryPath);

        File directoryFile = new File(directoryPath);
        File tempDir = getUniqueTempDirectory();
        tempDir.mkdirs();
        File[] filesToUpload = directoryFile.listFiles(filefilter);
        try
        {
            copyOriginalFilesToTempDirectory(tempDir, filesToUpload);
            // The archive is written to java.io.tmpdir under the temp directory's UUID name, so
            // each call produces a distinct zip.
            return generateZipFile(tempDir);
        }
        finally
        {
            // Only the temporary copy is removed. The returned zip stays in java.io.tmpdir for the
            // caller to handle.
            deleteFileOrDirectory(tempDir);
        }
    }

    /**
     * If localFile is an existing directory, the remote file's name is appended, e.g. remote
     * "/data/run.txt" and local dir "/out" give "/out/run.txt". Otherwise localFile itself is
     * returned as an absolute path.
     */
    public static String getDestinationDirectory(String remoteLocation, String localFile)
    {
        File destination = new File(localFile);
        if (destination.isDirectory())
        {
            File remoteFile = new File(remoteLocation);
            destination = new File(localFile, remoteFile.getName());
        }
        return destination.getAbsolutePath();
    }

    public static File prepareDownloadDestination(String downloadDestination)
    {
        String fileName = new File(downloadDestination).getName();
        if (isOFile(fileName))
        {
            // Example: "/dl/0.zip" becomes "/dl/0##.zip". A name with no extension, such as "0",
            // becomes "0##.".
            String newFileName = "0##." + FilenameUtils.getExtension(fileName);
            // String.replace swaps every occurrence of the name in the whole path string, not only
            // the last segment.
            downloadDestination = downloadDestination.replace(fileName, newFileName);
        }

        return new File(downloadDestination);
    }

    private static boolean isOFile(String fileName)
    {
        // True only when the base name is exactly "0", as in "0.zip" or "0", and not for "10.zip".
        return "0".equals(FilenameUtils.getBaseName(fileName));
    }

    // an existing file, or an absolute path that names a file which may be missing
    public static boolean isFilePath(String path)
    {
        // A relative path that does not exist gives false, e.g. "a/b.txt" when missing.
        File file = new File(path);
        return file.exists() || file.isAbsolute();
    }

    /**
     * A null target is ignored, and directories are removed recursively. An IOException is logged
     * at ERROR and not rethrown, so callers that use this in finally blocks do not get a new
     * exception from it.
     */
    public static void deleteFileOrDirectory(File target)
    {
        if (target == null)
        {
            return;
        }

        try
        {
            if (target.isDirectory())
            {
                FileUtils.deleteDirectory(target);
            }
            else
            {
                target.delete();
            }
            logger.log(Level.DEBUG, "Successfuly delete: " + target.toString(), null);
        }
        catch (IOException e)
        {
            logger.log(Level.ERROR, "Failed to delete: " + target.toString() + "; " + e.getMessage(), e);
        }

    }

    private static File generateZipFile(File tempSessionDir) throws IOException
    {
        // The zip is placed beside the directory being zipped rather than inside it, so the walk
        // in zip does not pick up the archive it is writing.
        File zipFile = new File(System.getProperty("java.io.tmpdir"), tempSessionDir.getName() + ".zip");
        zip(tempSessionDir, zipFile);
        return zipFile;
    }

    private static void copyOriginalFilesToTempDirectory(File tempSessionDir, File[] filesToUpload) throws IOException
    {
        for (File file : filesToUpload)
        {
            File targetFile = new File(tempSessionDir.getAbsolutePath(), file.getName());
            if (file.isDirectory())
            {
                // Directories are copied whole, and the copy keeps the original's name directly
                // under the temp directory.
                FileUtils.copyDirectory(file, targetFile);
            }
            else
            {
                FileUtils.copyFile(file, targetFile);
            }
        }
    }

    private static File getUniqueTempDirectory()
    {
        return new File(getTempDirectory(), UUID.randomUUID().toString());
    }

    private static void checkValidDirectoryPath(String path)
    {
        File directoryFile = new File(path);
        if (!directoryFile.exists())
        {
            // Both checks report USER_INPUT_ERROR, separating a missing path from a path that is a
            // plain file.
            throw new InternalException(null, String.format("Directory %s does not exist", path), InternalException.USER_INPUT_ERROR);
        }
        if (!directoryFile.isDirectory())
        {
            throw new InternalException(null, String.format("%s is not a directory", path), InternalException.USER_INPUT_ERROR);
        }
    }

    public static FileFilter getProjectBaseDirectoryFileFilter()
    {
        return new FileFilter()
        {
            @Override
            public boolean accept(File pathname)
            {
                // Files always pass, and directories pass unless they are named "scenarios" or
                // "scenes". For example, a "scenes" folder is skipped while a "scenes" file is
                // kept.
                return !pathname.isDirectory() || (!pathname.getName().equals("scenarios") && !pathname.getName().equals("scenes"));
            }
        };
    }

    private static void zip(File directory, File zipfile) throws IOException
    {
        URI base = directory.toURI();
        Deque<File> queue = new LinkedList<File>();
        // Stack of directories still to scan. push and pop make the walk depth-first without
        // recursion.
        queue.push(directory);
        OutputStream out = new FileOutputStream(zipfile);
        // res always points at the outermost stream opened so far. Closing it finishes the
        // archive, and if the ZipOutputStream constructor fails, the plain file stream is still
        // closed.
        Closeable res = out;
        try
        {
            ZipOutputStream zout = new ZipOutputStream(out);
            res = zout;
            while (!queue.isEmpty())
            {
                directory = queue.pop();
                for (File kid : directory.listFiles())
                {
                    // Entry names are relative to the root, e.g. base file:/tmp/u/ and kid
                    // /tmp/u/a/b.txt give "a/b.txt".
                    String name = createEntryName(base, kid);
                    if (kid.isDirectory())
                    {
                        queue.push(kid);
                        // Directory URIs usually already end in "/", and this check avoids adding
                        // a second one. Directory entries carry no data, and the next putNextEntry
                        // closes them.
                        name = name.endsWith("/") ? name : name + "/";
                        zout.putNextEntry(new ZipEntry(name));
                    }
                    else
                    {
                        zout.putNextEntry(new ZipEntry(name));
                        copy(kid, zout);
                        zout.closeEntry();
                    }
                }
            }
        }
        finally
        {
            res.close();
        }
    }

    /**
     * Extracts zipSource into destination, overwriting existing files, and returns the
     * destination's absolute path. The source archive is deleted in the finally block whether or
     * not extraction succeeded. Failures are logged and rethrown as InternalException with
     * OPERATION_FAILURE.
     */
    public static String unzipFile(String destination, String zipSource)
    {
        File zipFile = new File(zipSource);
        try
        {
            File destinationFile = new File(destination);
            unzipFile(zipFile, destinationFile, true);
            return destinationFile.getAbsolutePath();
        }
        catch (Exception e)
        {
            logger.log(Level.ERROR, "Failed to unzip file: " + zipSource, e);
            throw new InternalException(e, "Failed to unzip file: " + zipSource, InternalException.OPERATION_FAILURE);
        }
        finally
        {
            deleteFileOrDirectory(zipFile);
        }
    }

    private static void unzipFile(File zipfile, File directory, boolean overwrite) throws IOException
    {
        ZipFile zfile = new ZipFile(zipfile);
        // Canonical paths resolve ".." and links. For example, entry "../x" extracted into /out
        // resolves to /x and is rejected. Appending the separator also stops "/out2/f" from
        // passing as being inside "/out".
        String directoryPath = directory.getCanonicalPath();
        Enumeration<? extends ZipEntry> entries = zfile.entries();
        while (entries.hasMoreElements())
        {
            ZipEntry entry = entries.nextElement();
            File file = new File(directory, entry.getName());
            // reject entries that would be extracted outside the target directory
            String filePath = file.getCanonicalPath();
            if (!filePath.equals(directoryPath) && !filePath.startsWith(directoryPath + File.separator))
            {
                throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
            }
            if (entry.isDirectory())
            {
                file.mkdirs();
            }
            else
            {
                // A file entry may appear without an earlier entry for its folder, so the parent
                // directories are created here.
                file.getParentFile().mkdirs();
                // With overwrite false, an existing file is kept. The public unzipFile always
                // passes true.
                if (file.exists() && !overwrite)
                {
                    continue;
                }
                InputStream in = zfile.getInputStream(entry);
                try
                {
                    copy(in, file);
                }
                finally
                {
                    in.close();
                }
            }
        }
        // A failure to close the archive after every entry has been extracted is ignored.
        try
        {
            zfile.close();
        }
        catch (Exception e)
        {
        }
    }

    private static void copy(InputStream in, File file) throws IOException
    {
        OutputStream out = new FileOutputStream(file);
        try
        {
            copy(in, out);
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. A read of 0 bytes simply loops again.
     * Neither stream is closed here; the callers close them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[1024];
        while (true)
        {
            int readCount = in.read(buffer);
            if (readCount < 0)
            {
                break;
            }
            out.write(buffer, 0, readCount);
        }
    }

    private static void copy(File file, OutputStream out) throws IOException
    {
        InputStream in = new FileInputStream(file);
        try
        {
            copy(in, out);
        }
        finally
        {
            in.close();
        }
    }

    /**
     * A name in the current thread's substitution map wins. Otherwise the path is taken relative
     * to the zip root URI.
     */
    private static String createEntryName(URI base, File kid)
    {
        String s = currentFilenameSubstitutions().get(kid);
        if (s != null)
        {
            return s;
        }
        return base.relativize(kid.toURI()).getPath();
    }

    private static Map<File, String> currentFilenameSubstitutions()
    {
        Map<File, String> fileStringMap = filenameSubstitutions.get();
        if (fileStringMap == null)
        {
            fileStringMap = new HashMap<File, String>();
            filenameSubstitutions.set(fileStringMap);
        }
        return fileStringMap;
    }

    public static String removeSessionID(String str, String sessionId)
    {
        // sessionId is used as a regular expression, and every match is removed, e.g.
        // "/s/abc123/f" with "abc123" gives "/s//f".
        return str.replaceAll(sessionId, "");
    }

    /**
     * Returns a logger that writes to the console. ALL, DEBUG and INFO go to stdout, and ERROR,
     * FATAL and WARN go to stderr. Each line is prefixed with the current date and thread name,
     * and the throwable's stack trace follows when it is given.
     */
    public static ILogger initDefaultLogger(final Level loggerLevel)
    {
        return new ILogger()
        {
            @Override
            public void log(Level level, Object msg, Throwable trw)
            {
                if (level == null)
                {
                    System.err.println("Message logged with null Level: " + msg);
                    return;
                }

                Date date = new Date();

                // Enum compareTo follows declaration order, so a message passes when its level is
                // declared at or after loggerLevel.
                if (level.compareTo(loggerLevel) >= 0)
                {
                    // A Level constant not listed in this switch passes the check but prints
                    // nothing.
                    switch (level)
                    {
                        case ALL:
                        case DEBUG:
                        case INFO:
                            System.out.println(date + " [" + Thread.currentThread().getName() + "] " + msg);
                            if (trw != null)
                            {
                                trw.printStackTrace(System.out);
                            }
                            break;

                        case ERROR:
                        case FATAL:
                        case WARN:
                            System.err.println(date + " [" + Thread.currentThread().getName() + "] " + msg);
                            if (trw != null)
                            {
                                trw.printStackTrace(System.err);
                            }
                            break;
                    }
                }
            }
        };
    }
    
    /**
     * Normalizes a prefix to "" or "/x" form with no trailing slash. Examples: null gives "",
     * "api/" gives "/api", "/" gives "", "" gives "". Only one trailing slash is dropped, so "a//"
     * gives "/a/".
     */
    public static String fixUrlPathPrefix(String urlPathPrefix)
    {
    	if (urlPathPrefix == null)
    		return "";
    	if (!urlPathPrefix.startsWith("/"))
    		urlPathPrefix = "/" + urlPathPrefix;
    	if (urlPathPrefix.endsWith("/"))
    		urlPathPrefix = urlPathPrefix.substring(0, urlPathPrefix.length()-1);
    	return urlPathPrefix;
    }
}
