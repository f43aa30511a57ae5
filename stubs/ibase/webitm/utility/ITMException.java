// Stand-in for the ERP host's exception (ibase.webitm.utility.ITMException).
package ibase.webitm.utility;

public class ITMException extends Exception {
	public ITMException(Exception e) {
		super(e);
	}
}
