// Stand-in for the ERP host's constants (ibase.utility.CommonConstants): the temp folder comes from the
// setting erp.temp.folder, and exists as the host's temp folder does.
package ibase.utility;

import java.io.File;

public class CommonConstants {
	public static String TEMP_FOLDER = System.getProperty("erp.temp.folder", "demo/temp");

	static {
		new File(TEMP_FOLDER).mkdirs();
	}
}
