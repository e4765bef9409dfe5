/*
 * Static entry points for transfers. Each call logs the operation, builds one new UploadFile or
 * DownloadFile for the given connection, runs its executeRequest and returns the resulting string.
 * Folder and file uploads differ only in the toDecompressFile flag passed to UploadFile. Failures
 * reach the caller as the InternalException thrown by executeRequest.
 */
package com.torlelin.client.file.transfer;

import com.torlelin.client.Utils;
import com.torlelin.client.log.ILogger;
import com.torlelin.client.log.Level;

import java.io.File;

public class FileTransferService
{
    private static ILogger logger = Utils.initDefaultLogger(Level.INFO);

    public static String uploadFolderToRemoteMachine(File filePathToTransfer,ConnectionInfo connectionInfo)
    {
        return uploadFileToRemoteMachine(filePathToTransfer,true,connectionInfo);
    }
    
    public static String uploadFileToRemoteMachine(File filePathToTransfer,ConnectionInfo connectionInfo)
    {
        return uploadFileToRemoteMachine(filePathToTransfer,false,connectionInfo);
    }
    
    private static String uploadFileToRemoteMachine(File filePathToTransfer,boolean toDecompressFile,ConnectionInfo connectionInfo)
    {
        logger.log(Level.INFO, "Uploading file: " + filePathToTransfer.getAbsolutePath() + " to remote machine: " + connectionInfo.toString(), null);
        // A fresh transfer object is built per call, so nothing carries over between calls except
        // the static loggers.
        FileTransfer uploadFile = new UploadFile(filePathToTransfer,toDecompressFile,connectionInfo);
        return uploadFile.executeRequest();
    }

    public static String downloadFileFromRemoteMachine(DownloadInfo downloadInfo,ConnectionInfo connectionInfo)
    {
        // The session ID is stripped from the remote path before it is logged.
        logger.log(Level.INFO, "Downloading file: " + Utils.removeSessionID(downloadInfo.getFilePathOnRemoteMachine(), connectionInfo.getSessionId()) + " to destination: " + downloadInfo.getFileDestination() + " from remote machine: " + connectionInfo.toString(), null);
        FileTransfer downloadFile = new DownloadFile(connectionInfo,downloadInfo);
        return downloadFile.executeRequest();
    }
}
