/*
 * Uploads local files to an SFTP server using public-key login and then moves them into an archive
 * folder beside them. The constructor reads host, port, username and key location from a JSON
 * object into fields that both upload methods read. Each upload opens its own session: it adds the
 * key identity, loads the user's known_hosts if present, requires strict host key checking, opens
 * an sftp channel, puts the file, and disconnects in finally. uploadFile returns a failure's stack
 * trace as its result and archives only on success, while uploadSingleFile rethrows as
 * ITMException and attempts the archive move after every call.
 */
package ibase.bankIntegration.unsHsbc;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import ibase.bankIntegration.CommonMethods;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.webitm.utility.ITMException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.json.JsonObject;

public class SFTPFileUploader {

    /**
     * Set once by the constructor; the upload methods read these values and never change them.
     */
    String sftpHost = "";
    int sftpPort = 0;
    String sftpUsername = "";
    String privateKeyPath = "";

    /**
     * Each instance keeps the settings of its own bank. A missing or non-numeric "port" throws
     * NumberFormatException.
     */
    public SFTPFileUploader(JsonObject payIntArgsJSONObj){
        this.sftpHost = CommonMethods.getValueFromJson(payIntArgsJSONObj,"host_name");
        this.sftpPort = Integer.parseInt(CommonMethods.getValueFromJson(payIntArgsJSONObj,"port"));
        this.sftpUsername = CommonMethods.getValueFromJson(payIntArgsJSONObj,"username");
        String privateKeyFileName  = CommonMethods.getValueFromJson(payIntArgsJSONObj,"private_key_file_name");
        // The key path is the directory value, the platform separator and the file name, so
        // directory /keys and name id_rsa give /keys/id_rsa on Unix.
        this.privateKeyPath = CommonMethods.getValueFromJson(payIntArgsJSONObj,"private_key_file_path")+File.separator+privateKeyFileName;
        System.out.println("SFTP_HOST....::["+sftpHost+"]");
        System.out.println("SFTP_PORT....::["+sftpPort+"]");
        System.out.println("SFTP_USERNAME....::["+sftpUsername+"]");
        System.out.println("PRIVATE_KEY_PATH....::["+privateKeyPath+"]");
    }

    /**
     * Returns the exact text "File uploaded successfully" on success, otherwise the stack trace of
     * the failure; the finally block compares against that same literal, so the two strings must
     * stay identical.
     */
    public String uploadFile(String localFilePath,String remoteFilePath) {

        System.out.println("Inside uploadFile localFilePath ....::[" + localFilePath + "] remoteFilePath [" + remoteFilePath + "]");
        System.out.println("Inside uploadFile SFTP_HOST ....::[" + sftpHost + "]");
        System.out.println("Inside uploadFile SFTP_PORT....::[" + sftpPort + "]");
        System.out.println("Inside uploadFile SFTP_USERNAME....::[" + sftpUsername + "]");
        System.out.println("Inside uploadFile PRIVATE_KEY_PATH....::[" + privateKeyPath + "]");
        JSch jsch = new JSch();
        Session session = null;
        ChannelSftp channelSftp = null;
        InputStream inputStream = null;
        String result ="";
        try {
            // Set up SSH session
            jsch.addIdentity(privateKeyPath);
            // Must run before connect: with StrictHostKeyChecking set to yes, a host not found in
            // the loaded known hosts makes session.connect throw JSchException.
            loadKnownHosts(jsch);
            session = jsch.getSession(sftpUsername, sftpHost, sftpPort);
            session.setConfig("StrictHostKeyChecking", "yes");
            session.connect();

            channelSftp = (ChannelSftp) session.openChannel("sftp");
            channelSftp.connect();

            // Cuts at the last slash, so /out/pay/a.xml gives /out/pay; a path with no slash makes
            // lastIndexOf return -1 and substring throw, which the general catch turns into a
            // returned stack trace.
            String remoteDirectory = remoteFilePath.substring(0, remoteFilePath.lastIndexOf("/"));
            // Create remote directories if they don't exist
            createRemoteDirectory(channelSftp, remoteDirectory);
            inputStream = new FileInputStream(localFilePath);
            channelSftp.put(inputStream, remoteFilePath);
            System.out.println("File uploaded successfully.");
            result = "File uploaded successfully";

        } catch (JSchException | SftpException | IOException e) {
            result = E12GenericUtility.getStackTrace(e);
            BaseLogger.log("3", null, null, "Exception in uploadFile. [" + result + "]");
            e.printStackTrace();
            // Returning here still runs finally, which closes the stream and disconnects, and
            // skips archiving because result now holds the stack trace.
            return result;
        }catch (Exception e){
            result = E12GenericUtility.getStackTrace(e);
            BaseLogger.log("3", null, null, "Exception[excpetion block] in uploadFile. [" + result + "]");
            e.printStackTrace();
            return result;
        }
        finally {
            if(inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Disconnect SFTP channel and session
            if (channelSftp != null && channelSftp.isConnected()) {
                channelSftp.disconnect();
            }
            if (session != null && session.isConnected()) {
                session.disconnect();
            }

            System.out.println("result gsb:[["+result +"]]");
            File localFile = new File(localFilePath);
            // Only an uploaded file is archived; after a failure it stays for the next try.
            if ("File uploaded successfully".equals(result)) {
                moveFileToArchive(localFile);
            }
        }

        return result;
    }

    /**
     * Unlike uploadFile, failures surface as ITMException instead of a returned string, and
     * remoteFilePath is never read.
     */
    public String uploadSingleFile(String absoluteFilePath, String remoteFilePath) throws ITMException {
    	
        String result = "";
        File localFile = new File(absoluteFilePath);
        System.out.println("Inside uploadSingleFile absoluteFilePath ....::[" + absoluteFilePath + "]");
        System.out.println("Inside uploadSingleFile SFTP_HOST ....::[" + sftpHost + "]");
        System.out.println("Inside uploadSingleFile SFTP_PORT....::[" + sftpPort + "]");
        System.out.println("Inside uploadSingleFile SFTP_USERNAME....::[" + sftpUsername + "]");
        System.out.println("Inside uploadSingleFile PRIVATE_KEY_PATH....::[" + privateKeyPath + "]");

        JSch jsch = new JSch();
        Session session = null;
        ChannelSftp channelSftp = null;

        try {
            jsch.addIdentity(privateKeyPath);
            loadKnownHosts(jsch);
            session = jsch.getSession(sftpUsername, sftpHost, sftpPort);
            session.setConfig("StrictHostKeyChecking", "yes");
            session.connect();

            channelSftp = (ChannelSftp) session.openChannel("sftp");
            channelSftp.connect();

            if (localFile.isFile()) {
                // Uploaded under its own name into the session's current remote directory
                String remoteFileName = localFile.getName();
                try (InputStream fileStream = new FileInputStream(localFile)) {
                    channelSftp.put(fileStream, remoteFileName);
                }
                System.out.println("File uploaded successfully.");
                result = "File uploaded successfully";
            } else {
                // Thrown inside the try, so the catch wraps it in ITMException like a connection
                // failure; a directory or missing path is only rejected after the session is
                // already open.
                throw new IllegalArgumentException("The provided path does not point to a valid file.");
            }

        } catch (Exception e) {
            result = E12GenericUtility.getStackTrace(e);
            BaseLogger.log("3", null, null, "Exception in uploadSingleFile. [" + result + "]");
            throw new ITMException(e);
        } finally {
            if (channelSftp != null && channelSftp.isConnected()) {
                channelSftp.disconnect();
            }
            if (session != null && session.isConnected()) {
                session.disconnect();
            }
            System.out.println("result gsb:[[" + result + "]]");
            // Runs even after a failure, so the local file is moved to the archive whether or not
            // it reached the server.
            moveFileToArchive(localFile);
        }

        return result;
    }

    /**
     * If ~/.ssh/known_hosts is not a regular file nothing is loaded, and with strict checking the
     * fresh JSch instance then has no host key to accept.
     */
    static void loadKnownHosts(JSch jsch) throws JSchException {
        File knownHosts = new File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts");
        if (knownHosts.isFile()) {
            jsch.setKnownHosts(knownHosts.getAbsolutePath());
        }
    }

    /**
     * First tries the whole path. If that fails, it walks each segment from the root for an
     * absolute path, creating any that are missing, and skips the empty segments left by leading
     * or doubled slashes. Either way the channel's working directory is left at the target, and a
     * failed mkdir propagates as SftpException.
     */
    private void createRemoteDirectory(ChannelSftp channelSftp, String directory) throws SftpException {
        try {
            channelSftp.cd(directory);
        } catch (SftpException e) {
            if (directory.startsWith("/")) {
                // Returning to the root keeps an absolute path from being built under whatever
                // directory the session started in; a relative path is built from the current
                // directory.
                channelSftp.cd("/");
            }
            // For /out/pay the split gives "", "out" and "pay"; the empty first entry is skipped,
            // then out and pay are each entered, or created and entered.
            String[] dirs = directory.split("/");
            for (String dir : dirs) {
                if (dir.length() > 0) {
                    try {
                        channelSftp.cd(dir);
                    } catch (SftpException ex) {
                        channelSftp.mkdir(dir);
                        channelSftp.cd(dir);
                    }
                }
            }
        }
    }

    /**
     * Any exception is logged and swallowed, so archiving never changes the result the upload
     * methods return; a file given without a parent has a null parent, and the archive folder then
     * resolves against the process's working directory.
     */
    private void moveFileToArchive(File fileToMove) {
       try {
    	   BaseLogger.log("3", null, null, "Inside moveFileToArchive fileToMove [" + fileToMove.getParentFile() + "]");
    	   // Get the parent directory of the file to move
           File directory = fileToMove.getParentFile();

           // Create the archive directory if it doesn't exist
           File archiveDir = new File(directory, "Consolidated_XML_Archive_directory");
           if (!archiveDir.exists()) {
               archiveDir.mkdirs();
           }

           // Create a File object for the file in the archive directory
           File archivedFile = new File(archiveDir, fileToMove.getName());

           // renameTo reports failure by returning false instead of throwing, so a failed move is
           // only printed and the file stays where it was.
           if (fileToMove.renameTo(archivedFile)) {
               System.out.println("File moved to archive directory successfully.");
           } else {
               System.out.println("Failed to move file to archive directory.");
           }
       }catch (Exception e) {
    	   BaseLogger.log("3", null, null, "moveFileToArchive exception[" + E12GenericUtility.getStackTrace(e) + "]");
       }
       
    }

}
