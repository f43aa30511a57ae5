// Stand-in for the ERP scheduler's job interface (ibase.scheduler.utility.interfaces.Schedule).
package ibase.scheduler.utility.interfaces;

import java.util.HashMap;

public interface Schedule {
	String schedule(HashMap params) throws Exception;

	String schedule(String scheduleXml) throws Exception;

	String schedulePriority(String scheduleXml) throws Exception;
}
