/*
 * Chooses and builds the connection subclass for a remote host. The two explicit overloads map
 * "windows" to SeeTestPropWindows and "mac" to SeeTestPropIOS, with or without a port. A null
 * system name yields null and a null host throws OTHER. Any other name, including different case
 * such as "Mac", throws NOT_SUPPORTED. The host-only overload instead probes the host through
 * AutomationServerCheck to detect its system.
 */
package Utils;

public class SeeTestPropFactory{

    public static SeeTestProp2 getSeeTestPropOS(String operationSystem, String hostIP, int port){

        // Checked before the host, so a null system name returns null even when the host is also
        // null.
        if(operationSystem == null){
            return null;
        }

        if(hostIP == null){
            throw new AutomationException(null , "You entered host == null , please define new remote host ", AutomationException.OTHER);
        }

        switch (operationSystem) {

            case "windows":
                return new SeeTestPropWindows(hostIP, port);

            case "mac":
                return new SeeTestPropIOS(hostIP, port);

            default:
                throw new AutomationException(null , "Operation System: " + operationSystem + " is not recognized, please try mac or windows" , AutomationException.NOT_SUPPORTED);
        }
    }

    public static SeeTestProp2 getSeeTestPropOS(String operationSystem, String hostIP){

        if(operationSystem == null){
            return null;
        }

        if(hostIP == null){
            throw new AutomationException(null , "You entered host == null , please define new remote host ", AutomationException.OTHER);
        }
        switch (operationSystem) {

            case "windows":
                return new SeeTestPropWindows(hostIP);

            case "mac":
                return new SeeTestPropIOS(hostIP);
            default:
                throw new AutomationException(null , "Operation System: " + operationSystem + " is not recognized, please try mac or windows" , AutomationException.NOT_SUPPORTED);
        }
    }

    public static SeeTestProp2 getSeeTestPropOS(String hostIP)
    {
        AutomationServerCheck serverCheck = new AutomationServerCheck(hostIP);
        // Runs a remote echo with a five-second limit, so this call can block for seconds and
        // throw SERVERS_DOWN.
        return serverCheck.retrieveOperatingSystem();
    }
}
