/*
 * Upload request built on FileTransfer: the constructor records the file's name and the decompress
 * flag as additional info before any request exists, and buildRequest and the two response
 * handlers are the overridden hooks. The success hook returns the body as text, while the failure
 * hook always throws.
 */
package com.torlelin.client.file.transfer;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.FileEntity;
import org.apache.http.util.EntityUtils;

/**
 * Posts a file's bytes to the execution host; the host answers the path where it stored the file,
 * or the folder it was unzipped into.
 */
public class UploadFile extends FileTransfer
{
    private static final String FILE_NAME = "file-name";
    private static final String DECOMPRESS_FILE = "decompress-file";

    private File file;

    public UploadFile(File file, boolean toDecompressFile, ConnectionInfo connectionInfo)
    {
        super(connectionInfo);
        // Only the file's name is recorded, not its folder.
        addAdditionalInfo(FILE_NAME, file.getName());
        addAdditionalInfo(DECOMPRESS_FILE, String.valueOf(toDecompressFile));
        this.file = file;
    }

    @Override
    protected HttpUriRequest buildRequest(String url)
    {
        HttpPost post = new HttpPost(url);
        // The body is the raw file bytes, with no multipart wrapping.
        post.setEntity(new FileEntity(file));
        return post;
    }

    @Override
    protected String handleSuccessResponse(HttpResponse httpResponse) throws IOException
    {
        // The whole body, decoded as UTF-8, is the returned path.
        return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
    }

    @Override
    protected String handleFailureResponse(HttpResponse httpResponse) throws IOException
    {
        String msg = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
        // Always throws, so this hook never returns a value; the server's body becomes part of the
        // message.
        throw new RuntimeException("Could not upload file : " + msg);
    }

    @Override
    protected String getContext()
    {
        return "fileUpload";
    }
}
