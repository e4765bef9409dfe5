/*
 * Lists the two supported remote systems, each paired with a lowercase name.
 */
package Utils;

public enum OperationSystems {

    WINDOWS("windows"),
    MAC("mac");

    private String os;
    OperationSystems(String operationSystem){
        this.os=operationSystem;
    }

    public String getOperationSystem()
    {
        return this.os;
    }

}
