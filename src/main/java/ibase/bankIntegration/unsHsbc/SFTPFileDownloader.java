/*
 * Reads host, port, user and key path from the PAY_INT_ARGS JSON once, in the constructor. Each
 * downloadFolder call then opens its own session and SFTP channel, lists one remote folder and
 * copies its regular files locally. Host keys come from SFTPFileUploader.loadKnownHosts, and the
 * channel and session are both disconnected in finally.
 */
package ibase.bankIntegration.unsHsbc;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import ibase.bankIntegration.CommonMethods;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.webitm.utility.ITMException;

import java.io.File;
import java.util.Vector;

import javax.json.JsonObject;

/**
 * Copies the bank's files from its SFTP server, connecting with the same PAY_INT_ARGS, key file and
 * strict host-key checking as SFTPFileUploader.
 */
public class SFTPFileDownloader {

	private final String sftpHost;
	private final int sftpPort;
	private final String sftpUsername;
	private final String privateKeyPath;

	public SFTPFileDownloader(JsonObject payIntArgsJSONObj) {
		this.sftpHost = CommonMethods.getValueFromJson(payIntArgsJSONObj, "host_name");
		// The port arrives as a string, so a non-numeric value makes the constructor throw
		// NumberFormatException.
		this.sftpPort = Integer.parseInt(CommonMethods.getValueFromJson(payIntArgsJSONObj, "port"));
		this.sftpUsername = CommonMethods.getValueFromJson(payIntArgsJSONObj, "username");
		this.privateKeyPath = CommonMethods.getValueFromJson(payIntArgsJSONObj, "private_key_file_path") + File.separator
				+ CommonMethods.getValueFromJson(payIntArgsJSONObj, "private_key_file_name");
	}

	/**
	 * Copies each regular file of remoteDir into localDir, creating localDir when missing.
	 */
	public void downloadFolder(String remoteDir, String localDir) throws ITMException {
		BaseLogger.log("3", null, null, "Inside downloadFolder remoteDir [" + remoteDir + "] localDir [" + localDir + "]");
		JSch jsch = new JSch();
		Session session = null;
		ChannelSftp channelSftp = null;
		try {
			// The identity and known hosts must be loaded before connect. With
			// StrictHostKeyChecking set to yes, a host missing from the loaded hosts makes
			// session.connect fail.
			jsch.addIdentity(privateKeyPath);
			SFTPFileUploader.loadKnownHosts(jsch);
			session = jsch.getSession(sftpUsername, sftpHost, sftpPort);
			session.setConfig("StrictHostKeyChecking", "yes");
			session.connect();

			channelSftp = (ChannelSftp) session.openChannel("sftp");
			channelSftp.connect();

			// The mkdirs result is not checked. If the folder still does not exist, get fails
			// below.
			new File(localDir).mkdirs();
			channelSftp.cd(remoteDir);
			// Listing "." after cd lists remoteDir. The isReg test below skips directories,
			// including the "." and ".." entries.
			Vector<ChannelSftp.LsEntry> entries = channelSftp.ls(".");
			for (ChannelSftp.LsEntry entry : entries) {
				if (entry.getAttrs().isReg()) {
					// Each file keeps its remote name under localDir.
					channelSftp.get(entry.getFilename(), localDir + File.separator + entry.getFilename());
					BaseLogger.log("3", null, null, "Downloaded [" + entry.getFilename() + "]");
				}
			}
		} catch (Exception e) {
			BaseLogger.log("3", null, null, "Exception in downloadFolder. [" + E12GenericUtility.getStackTrace(e) + "]");
			// Files copied before a failure stay in localDir.
			throw new ITMException(e);
		} finally {
			// The channel is closed before the session that carries it.
			if (channelSftp != null && channelSftp.isConnected()) {
				channelSftp.disconnect();
			}
			if (session != null && session.isConnected()) {
				session.disconnect();
			}
		}
	}
}
