/*
 * Value holder for one download: a local destination, a remote path, and a decompress flag that
 * reads as false unless it is Boolean true.
 */
package com.torlelin.client.file.transfer;

/**
 * What to download from the execution host, where to put it, and whether to unzip it there.
 */
public class DownloadInfo
{
    private String fileDestination;
    private String filePathOnRemoteMachine;
    private Boolean toDecompressFile;

    public DownloadInfo(String fileDestination, String filePathOnRemoteMachine)
    {
        // The two-argument form never asks for decompression.
        this(fileDestination, filePathOnRemoteMachine, false);
    }

    public DownloadInfo(String fileDestination, String filePathOnRemoteMachine, Boolean toDecompressFile)
    {
        this.fileDestination = fileDestination;
        this.filePathOnRemoteMachine = filePathOnRemoteMachine;
        this.toDecompressFile = toDecompressFile;
    }

    public String getFileDestination()
    {
        return fileDestination;
    }

    public String getFilePathOnRemoteMachine()
    {
        return filePathOnRemoteMachine;
    }

    public boolean toDecompressFile()
    {
        // A null flag given to the three-argument constructor reads as false here.
        return Boolean.TRUE.equals(toDecompressFile);
    }
}
