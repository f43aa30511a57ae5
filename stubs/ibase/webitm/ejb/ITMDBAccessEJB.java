// Stand-in for the ERP host's ITMDBAccessEJB, which this module only creates.
package ibase.webitm.ejb;

public class ITMDBAccessEJB {
}
