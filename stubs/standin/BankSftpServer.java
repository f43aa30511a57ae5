// Stand-in for the bank's SFTP server: Apache MINA SSHD serving the folder of the setting sftp.root on
// localhost, port sftp.port, to the public key in sftp.authorized.key. It adds its host key line to
// ~/.ssh/known_hosts of the JVM's user, which SFTPFileUploader checks strictly, and prints it.
package standin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public class BankSftpServer {
	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(System.getProperty("sftp.port", "2222")), Paths.get(System.getProperty("sftp.root", "demo/sftp")),
				Paths.get(System.getProperty("sftp.authorized.key", "demo/keys/id_rsa.pub")),
				Paths.get(System.getProperty("sftp.host.key", "demo/keys/sftp_host_key")));
		Thread.currentThread().join();
	}

	public static SshServer start(int port, Path root, Path authorizedKey, Path hostKey) throws Exception {
		Files.createDirectories(root);
		SshServer server = SshServer.setUpDefaultServer();
		server.setHost("localhost");
		server.setPort(port);
		SimpleGeneratorHostKeyProvider hostKeys = new SimpleGeneratorHostKeyProvider(hostKey);
		server.setKeyPairProvider(hostKeys);
		server.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(authorizedKey));
		server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		server.setFileSystemFactory(new VirtualFileSystemFactory(root.toAbsolutePath()));
		server.start();

		String knownHostsLine = "[localhost]:" + server.getPort() + " "
				+ PublicKeyEntry.toString(hostKeys.loadKeys(null).iterator().next().getPublic());
		Path knownHosts = Paths.get(System.getProperty("user.home"), ".ssh", "known_hosts");
		Files.createDirectories(knownHosts.getParent());
		if (!knownHosts.toFile().isFile() || !Files.readAllLines(knownHosts).contains(knownHostsLine)) {
			Files.write(knownHosts, List.of(knownHostsLine), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		System.out.println("SFTP stand-in serving " + root.toAbsolutePath() + File.separator + " on port " + server.getPort());
		System.out.println("known_hosts: " + knownHostsLine);
		return server;
	}
}
