package ibase.bankIntegration;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

/**
 * Writes the UTR numbers and value dates of the bank's UTR CSV file to MISC_PAYMENT.
 */
public class UpdateUTR {

	/**
	 * The header row names the columns; each later row sets UTR_NO and UTR_DATE on the payment whose
	 * TRAN_ID is in the reference column. The value date is dd-MMM-yyyy.
	 */
	public void readUTRCsvAndUpdateUTR(String csvFilePath, String refColumn, String utrColumn, String dateColumn,
			UserInfoBean userInfo) throws ITMException {
		BaseLogger.log("3", null, null, "Inside readUTRCsvAndUpdateUTR [" + csvFilePath + "]");
		Connection connection = null;
		PreparedStatement pstmt = null;
		try {
			List<String> lines = Files.readAllLines(Paths.get(csvFilePath), StandardCharsets.UTF_8);
			List<String> header = Arrays.asList(splitCsvLine(lines.get(0)));
			int refIndex = header.indexOf(refColumn);
			int utrIndex = header.indexOf(utrColumn);
			int dateIndex = header.indexOf(dateColumn);

			connection = new ConnDriver().getConnectDB(userInfo.getTransDB());
			pstmt = connection.prepareStatement("UPDATE MISC_PAYMENT SET UTR_NO = ?, UTR_DATE = ? WHERE TRAN_ID = ?");
			for (String line : lines.subList(1, lines.size())) {
				if (line.isBlank()) {
					continue;
				}
				String[] values = splitCsvLine(line);
				String valueDate = CommonMethods.UTRFileDateToSQLDate(values[dateIndex]);
				pstmt.setString(1, values[utrIndex]);
				pstmt.setTimestamp(2, valueDate == null ? null : Timestamp.valueOf(valueDate));
				pstmt.setString(3, values[refIndex]);
				int rows = pstmt.executeUpdate();
				BaseLogger.log("3", null, null, "UTR [" + values[utrIndex] + "] for TRAN_ID [" + values[refIndex] + "] rows [" + rows + "]");
			}
			connection.commit();
		} catch (Exception e) {
			BaseLogger.log("3", null, null, "Exception in readUTRCsvAndUpdateUTR [" + E12GenericUtility.getStackTrace(e) + "]");
			throw new ITMException(e);
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
				BaseLogger.log("3", null, null, "Exception in readUTRCsvAndUpdateUTR [" + E12GenericUtility.getStackTrace(e) + "]");
			}
		}
	}

	// Splits on the commas outside double quotes, and drops the quotes around a value
	private static String[] splitCsvLine(String line) {
		String[] values = line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
		for (int i = 0; i < values.length; i++) {
			values[i] = values[i].trim().replaceAll("^\"|\"$", "");
		}
		return values;
	}
}
