/*
 * Downloads one remote file with an HTTP GET to the fileDownload context. The constructor adds the
 * remote path as a file-path header next to the session header that FileTransfer adds. On a 200
 * reply, the body is streamed to a temp file named by the file-name response header, copied to the
 * requested destination, and the temp file is deleted. If decompression was requested, the copied
 * archive is extracted into the destination and deleted, and the destination path is returned
 * instead. Any other status ends in a RuntimeException carrying the response body.
 */
package com.torlelin.client.file.transfer;

import com.torlelin.client.Utils;
import com.torlelin.client.log.Level;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

public class DownloadFile extends FileTransfer
{
    private final static String FILE_PATH_REMOTE_MACHINE = "file-path";
    private static final String FILE_NAME = "file-name";

    private DownloadInfo downloadInfo;

    public DownloadFile(ConnectionInfo connectionInfo, DownloadInfo downloadInfo)
    {
        super(connectionInfo);
        // Must happen after super(), which creates the header map this call writes into.
        addAdditionalInfo(FILE_PATH_REMOTE_MACHINE, downloadInfo.getFilePathOnRemoteMachine());
        this.downloadInfo = downloadInfo;
    }

    @Override
    protected HttpUriRequest buildRequest(String url)
    {
        return new HttpGet(url);
    }

    @Override
    protected String handleSuccessResponse(HttpResponse httpResponse) throws IOException
    {
        InputStream in = null;
        FileOutputStream out = null;
        // only the name: a folder in it would put the file outside the temp directory
        String fileName = FilenameUtils.getName(getFileName(httpResponse));
        File tempDownloadedFile = new File(Utils.getTempDirectory(), fileName);
        try
        {
            in = httpResponse.getEntity().getContent();
            out = new FileOutputStream(tempDownloadedFile);
            IOUtils.copy(in, out);
        }
        catch (Exception e)
        {
            // Logged and rethrown, and the finally block still closes both streams.
            _log.log(Level.WARN, e.getMessage(), e);
            throw e;
        }
        finally
        {
            if (in != null)
            {
                in.close();
            }

            if (out != null)
            {
                out.close();
            }
        }

        // Runs only after both streams are closed, so the copy reads a complete file.
        String fileLocation = copyTempFileToRequestedLocation(tempDownloadedFile);

        if (downloadInfo.toDecompressFile())
        {
            // Utils.unzipFile deletes the archive at fileLocation, so the result becomes the
            // extraction directory.
            fileLocation = Utils.unzipFile(downloadInfo.getFileDestination(), fileLocation);
        }

        return fileLocation;
    }

    private String copyTempFileToRequestedLocation(File tempDownloadedFile) throws IOException
    {
        File downloadDestination = getDestinationFile(tempDownloadedFile);
        try
        {

            _log.log(Level.DEBUG, "Copy from temp location: " + tempDownloadedFile.toString() + "to: " + downloadDestination.toString(), null);
            FileUtils.copyFile(tempDownloadedFile, downloadDestination);
        }
        catch (IOException e)
        {
            _log.log(Level.WARN, "Failed to copy file from temp location to " + tempDownloadedFile.toString() + e.getMessage(), e);
            throw e;
        }
        finally
        {
            // The temp file is removed whether or not the copy succeeded.
            Utils.deleteFileOrDirectory(tempDownloadedFile);
        }

        return downloadDestination.getAbsolutePath();
    }

    /**
     * If the destination is an existing directory, the file keeps the server-given name inside it,
     * e.g. destination /out and name report.zip give /out/report.zip. Otherwise the destination
     * path is used as the file itself.
     */
    private File getDestinationFile(File tempDownloadedFile)
    {
        File downloadDestination = Utils.prepareDownloadDestination(downloadInfo.getFileDestination());
        if (downloadDestination.isDirectory())
        {
            return new File(downloadInfo.getFileDestination(), tempDownloadedFile.getName());
        }
        else
        {
            return new File(downloadInfo.getFileDestination());
        }
    }

    private String getFileName(HttpResponse httpResponse)
    {
        try
        {
            // A missing header makes the array index fail, and that failure is reported as an
            // IllegalArgumentException.
            return httpResponse.getHeaders(FILE_NAME)[0].getValue();
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("Not found file location at http response", e);
        }
    }

    @Override
    protected String handleFailureResponse(HttpResponse httpResponse) throws IOException
    {

        String msg = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
        _log.log(Level.WARN, "Downloading file error " + msg, null);
        // executeRequest catches this and rethrows it as an InternalException with
        // OPERATION_FAILURE.
        throw new RuntimeException("Could not download file : " + msg);
    }

    @Override
    protected String getContext() throws IllegalArgumentException
    {
        return "fileDownload";
    }
}
