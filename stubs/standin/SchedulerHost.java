// Stand-in for the ERP's scheduler: hands a Schedule class the scheduler XML for the user of the settings,
// then records the run, by its start time, in schedule_log.
// Usage: SchedulerHost <Schedule class> <schedule id> <bank code>
package standin;

import ibase.scheduler.utility.interfaces.Schedule;
import ibase.system.config.ConnDriver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

public class SchedulerHost {
	public static void main(String[] args) throws Exception {
		run(args[0], args[1], args[2]);
	}

	public static String run(String className, String scheduleId, String bankCode) throws Exception {
		Timestamp started = new Timestamp(System.currentTimeMillis());
		String xml = "<ROOT><SCHEDULE id=\"" + scheduleId + "\"/><USERINFOXML>" + SignedInUser.xml()
				+ "</USERINFOXML><ACTUALPARAMETER name=\"BANK_CODE\">" + bankCode + "</ACTUALPARAMETER></ROOT>";
		Schedule schedule = (Schedule) Class.forName(className).getDeclaredConstructor().newInstance();
		String result = schedule.schedule(xml);
		try (Connection conn = new ConnDriver().getConnectDB(SignedInUser.bean().getTransDB());
				PreparedStatement pstmt = conn.prepareStatement("INSERT INTO schedule_log (SCH_ID, LAST_EXE_DATE) VALUES (?, ?)")) {
			pstmt.setString(1, scheduleId);
			pstmt.setTimestamp(2, started);
			pstmt.executeUpdate();
			conn.commit();
		}
		System.out.println("Schedule " + scheduleId + " ran: " + result);
		return result;
	}
}
