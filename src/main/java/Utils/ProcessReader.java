/*
 * Drains a child process's standard output on its own thread, echoing each line to System.out with
 * the given name in brackets in front, such as "[server] started". It first closes the child's
 * standard input so the child sees end of input. run returns once the output stream ends.
 */
package utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ProcessReader implements Runnable
{

    private final Process process;
    private String processName;

    public ProcessReader(Process process, String processName)
    {
        this.process = process;
        this.processName = processName;
    }
    public void run()
    {
        // Renames the running thread so that stack traces printed from here show the process name.
        Thread.currentThread().setName(processName);
        try
        {
            // If closing fails, the trace is printed and reading still goes ahead.
            process.getOutputStream().close();
        }
        catch (IOException e){
            e.printStackTrace();
        }
        try (BufferedReader stdout =
                     new BufferedReader(new InputStreamReader(process.getInputStream())))
        {
            // Reads to the end of the stream, so the lines written just before the exit are
            // printed too.
            String line;
            while ((line = stdout.readLine()) != null)
            {
                System.out.println("[" + processName + "] " + line);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
