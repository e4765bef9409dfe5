/*
 * Decides whether a remote host should be driven as a Mac or a Windows machine by running "echo
 * $HOME" through a Mac connection and reading the output. retrieveOperatingSystem creates a
 * single-thread executor and hands it to checkServerDown. That method runs the command as a
 * TimeoutClass task with a five-second limit and maps any failure to the marker "MainServerDown".
 * The executor is shut down afterwards whatever the outcome. setServerUp is separate: it starts a
 * connection's agent and checks that a trivial echo comes back.
 */
package Utils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AutomationServerCheck {

    private String host;

    public AutomationServerCheck(String hostIP)
    {
        this.host = hostIP;
    }

    /**
     * Identifies the remote host's operating system by echoing $HOME on it
     * */
    public SeeTestProp2 retrieveOperatingSystem(){

        // A null host fails fast with cause type OTHER, before any executor is created.
        if(host == null){
            throw new AutomationException(null , "You entered host == null , please define new remote host ", AutomationException.OTHER);
        }

        ExecutorService service = Executors.newSingleThreadExecutor();

        try
        {
            // try to connect as it is a MAC machine
            SeeTestProp2 stpMac = new SeeTestPropIOS(this.host);
            String result = checkServerDown(service, stpMac);

            // a MAC machine expands $HOME to a path under /Users
            if (result.contains("/Users")) {
                return stpMac;
            }

            // Reached when the output has no "/Users". The "MainServerDown" marker contains no
            // "HOME", so a timeout or failure lands here as SERVERS_DOWN. An unexpanded "$HOME"
            // echoed back keeps "HOME" and falls through to Windows.
            if (!result.contains("HOME")) {
                throw new AutomationException(null , "Failed to set STP connection with IP: " + this.host , AutomationException.SERVERS_DOWN);
            }

            // $HOME was not expanded, so treat it as a windows machine
            return new SeeTestPropWindows(this.host);

        } finally {
            service.shutdown();
            try {
                // Waits up to 25 seconds for the task to end. An interrupt is only printed, so the
                // chosen connection or the thrown exception still reaches the caller.
                service.awaitTermination(25 , TimeUnit.SECONDS);
            } catch (InterruptedException e)
            {
                System.err.print("Exception during retrieve operating system for host: " + this.host + " err: ");
                e.printStackTrace();
            }
        }
    }


    /**
     * Wraps the echo command as a Callable, so it can run on the executor and be abandoned after
     * the timeout in checkServerDown.
     */
    public class TimeoutClass implements Callable<String> {

        private SeeTestProp2 seeTestProp;

        public TimeoutClass(SeeTestProp2 stp){
            this.seeTestProp=stp;
        }

        @Override
        public String call() {
            return seeTestProp.runCommandLine("echo $HOME");
        }
    }

    public boolean setServerUp(SeeTestProp2 stp){
        try {
            stp.startAgent();
            // Gives the agent four seconds before probing it. Any exception during the start, the
            // wait or the probe makes the method return false.
            stp.sleep(4000);
            String ans = stp.runCommandLine("echo try");
            // Compares the output to "try" exactly, so a null answer yields false.
            return "try".equals(ans);
        }
        catch (Exception e){
            return false;
        }
    }


    public String checkServerDown(ExecutorService service, SeeTestProp2 stp){
        String answer = "";
        Callable<String> findOSTask = new TimeoutClass(stp);
        Future<String> future = service.submit(findOSTask);

        try {

             // Blocks at most five seconds. On a timeout or any other failure, the answer becomes
             // "MainServerDown" and the task is cancelled with interruption, so the thread is not
             // left busy.
             answer = future.get(5 , TimeUnit.SECONDS);
        }
        catch (TimeoutException te){
            answer = "MainServerDown";
            future.cancel(true);

        }
        catch (AutomationException ae){
            answer = "MainServerDown";
            future.cancel(true);

        }
        catch (Exception e){
            answer = "MainServerDown";
            future.cancel(true);
        }

        return answer;
    }

}
