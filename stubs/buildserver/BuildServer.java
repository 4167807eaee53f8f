/*
 * Stand-in for the KBS build server, which commands other machines and cannot be had here. It
 * accepts each connection, reads the UTF-8 command the client writes ("classify;...", "output;",
 * "patches;", "config;", "fresh") and appends it as one line to a log; a connection that writes
 * nothing is not logged. It runs no task.
 *
 *   java BuildServer.java PORT LOGFILE
 */
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class BuildServer {
	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		while (true) {
			try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
				ByteArrayOutputStream command = new ByteArrayOutputStream();
				in.transferTo(command);
				if (command.size() == 0)
					continue;
				try (Writer log = new FileWriter(args[1], StandardCharsets.UTF_8, true)) {
					log.write(command.toString(StandardCharsets.UTF_8) + "\n");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
