/*
 * Defines an unchecked exception that carries a string cause type next to its message, plus static
 * helpers for reporting failures. Each constructor folds the cause type into the message as "
 * Type: X Message: Y" and also stores it on its own, so callers can branch on getCauseType(). The
 * public string constants supply the usual cause-type values. The two static helpers turn any
 * Throwable into printable text, or into the "Class.method()" of the first matching frame in a
 * class hierarchy.
 */
package Utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * We do not check at compile-time whether or not we handled AutomationException cases.
 */
 public class AutomationException extends RuntimeException {

	private static final long serialVersionUID = -1L;

	/**
	 * Holds the cause type, which is separate from Throwable's own cause. It starts as a single
	 * space, and each constructor overwrites it with causeId.
	 */
	private String cause = " ";
	public static final String OTHER = "OTHER";
	public static final String SERVERS_DOWN = "SERVERS_DOWN";
	public static final String TIMEOUT = "TIMEOUT";
	public static final String NOT_SUPPORTED = "NOT_SUPPORTED";
	public static final String FAILED_VERIFY_APP_IS_UP = "FAILED_VERIFY_APP_IS_UP";
	public static final String FAILED_TO_BOOT_GRID_NODE = "FAILED_TO_BOOT_GRID_NODE";
	public static final String FAILED_IN_BEFORE_SETUP = "FAILED_IN_BEFORE_SETUP";
	public static final String FAILED_TO_SET_DEVICE= "FAILED_TO_SET_DEVICE";
	public static final String FAILED_TO_INSTALL_APP= "FAILED_TO_INSTALL_APP";
	public static final String FAILED_TEST = "FAILED_TEST";

	public static final String FILE_NOT_FOUND = "FILE_NOT_FOUND";
	public static final String PROPERTY_NOT_FOUND = "PROPERTY_NOT_FOUND";

	public static final String FAILED_TO_GET_SYSTEM_PROPERTY = "FAILED_TO_GET_SYSTEM_PROPERTY";
	public static final String FAILED_TO_SET_SYSTEM_PROPERTY = "FAILED_TO_SET_SYSTEM_PROPERTY";
	public static final String FAILED_TO_REMOVE_SYSTEM_PROPERTY = "FAILED_TO_REMOVE_SYSTEM_PROPERTY";
	public static final String CLIENT_FOR_MACHINE_FAULT = "CLIENT_FOR_MACHINE_FAULT";

	/**
	 * Several values here are sentences rather than the constant's own name, so comparisons must
	 * use the constant and not its spelling.
	 */
	public static final String DATE_FROM_REMOTE_MACHINE_WRONG = "FAILED TO GET VALID DATE FROM REMOTE DESKTOP";
	public static final String IGNORE = "IGNORE";


	//basic errors - initial machine
	public static final String FAILED_DURING_CHECK_SERVER_IS_UP = "FAILED DURING CHECK SERVER IS UP IN RUN INIT MACHINE:";
	public static final String FAILED_DURING_CLEAR_ANT_AGENT_EXECUTION_DATA = "FAILED DURING CLEARING ANT AGENT EXECUTION DATA IN RUN INIT MACHINE:";
	public static final String FAILED_DURING_KILL_ADB = "FAILED DURING KILL ADB IN RUN INIT MACHINE:";
	public static final String FAILED_DURING_DELETING_FOLDER = "FAILED DURING DELETING FILES RUN INIT MACHINE:";
	public static final String FAILED_DURING_CHECKOUT_PROJECT = "FAILED DURING CHECKOUT PROJECT RUN INIT MACHINE:";

	//test errors
	public static final String ERROR_DURING_TEST = "ERROR_DURING_TEST:";

	public static final String LOG_CUTTER_TYPE_NOT_FOUND = "LOG_CUTTER_TYPE_NOT_FOUND:";

	/**
	 * Has the same value as FAILED_VERIFY_APP_IS_UP, so getCauseType() cannot tell these two
	 * apart.
	 */
	public static final String CLIENT_NOT_CREATED = AutomationException.FAILED_VERIFY_APP_IS_UP;

	public AutomationException(Throwable cause, String message, String causeId) {
		// calling the constructor of parent Exception
        super(" Type: " + causeId + " Message: " + message , cause);
        this.cause=causeId;
    }

	public AutomationException(String message, String causeId) {
		// calling the constructor of parent Exception
		super(" Type: " + causeId + " Message: " + message);
		this.cause=causeId;
	}

	public String getCauseType(){
		return cause;
	}

	public void setCauseType(String causeId){
		cause=causeId;
	}

	/**
	 * Prints the full stack trace, with any chained causes, into an in-memory writer and returns
	 * that text.
	 */
	public static String getStackTrace(final Throwable throwable) {
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		throwable.printStackTrace(pw);
		return sw.toString();
	}

	/**
	 * Walks up from testClass through its superclasses, and for each class scans every frame of t
	 * for one whose class name equals getName() exactly; the first hit gives e.g.
	 * "LoginTest.setUp()". Returns null when t is null, when topSuperClass is passed with no
	 * match, or when a class with a null superclass is reached, so Object is never scanned. Frames
	 * of inner or anonymous classes carry other names and do not match.
	 */
	public static String getExceptionMethodInClass(Throwable t, Class testClass, Class topSuperClass){
		if(t == null){
			return null;
		}
		Class expClass = testClass;
		while(expClass.getSuperclass() != null){
			for(StackTraceElement stack : t.getStackTrace()){
				if(stack.getClassName().equals(expClass.getName())){
					return expClass.getSimpleName() + "." + stack.getMethodName() + "()";
				}
			}
			// topSuperClass has just been scanned, so the walk stops after it rather than before
			// it.
			if(expClass.equals(topSuperClass)){
				return null;
			}
			expClass = expClass.getSuperclass();
		}

	return null;
	}


}
