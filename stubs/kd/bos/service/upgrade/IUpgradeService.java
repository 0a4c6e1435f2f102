// Stand-in of the hosting platform: an upgrade step run around the SQL scripts of an upgrade; a step
// overrides the method for its moment, the other answers null (nothing done).
package kd.bos.service.upgrade;

public interface IUpgradeService {
    default UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return null;
    }

    default UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return null;
    }
}
