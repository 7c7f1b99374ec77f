/*
 * Callbacks GTFSManager sends to whoever runs an update, one for each step: start, download
 * progress and its end or cancellation, backup of the current database, unzip, SQL check, removal
 * of the backup and of the zip, and finish. They also carry the online file's modification date
 * and size from a check, or its failure. The SQL check callbacks come only while an update is
 * running.
 */
package com.landatra.umassbustrack.gtfs;

import java.util.Date;

public interface GTFSUpdateDelegate {
  // didStart
  // willDownload
  // didDownload
  // didUnzip
  // didFinish
  // didFail
  public void managerDidStartUpdate(GTFSManager manager);

  public void managerWillStartGTFSFileDownload(GTFSManager manager);

  public void managerIsDownloadingGTFSFile(GTFSManager manager, int progress);

  public void managerDidFinishGTFSFileDownload(GTFSManager manager);

  public void managerDidCancelGTFSFileDownload(GTFSManager manager);

  public void managerWillUnzipGTFSFile(GTFSManager manager);

  public void managerDidUnzipGTFSFile(GTFSManager manager);

  public void managerDidFailToUnzipGTFSFile(GTFSManager manager);

  public void managerDidCheckOnlineFile(GTFSManager manager, Date modificationDate, int fileSizeInBytes);

  public void managerDidFailToCheckOnlineFileDate(GTFSManager manager);

  public void managerDidBackupCurrentGTFSFile(GTFSManager manager);

  public void managerWillCheckSQLFile(GTFSManager manager);

  public void managerDidCheckSQLFile(GTFSManager manager);

  public void managerDidFailToCheckSQL(GTFSManager manager);

  public void managerDidDeleteBackupGTFSFile(GTFSManager manager);

  public void managerDidDeleteGTFSFile(GTFSManager manager);

  public void managerDidFailToDownloadGTFSFile(GTFSManager manager);

  public void managerDidFinishUpdate(GTFSManager manager);

}
