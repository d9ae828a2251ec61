// Stand-in for the operations centre's XML NBI server, which is not to be had here. It listens on
// port 8100 of this machine, serves each client on a thread of its own until stopped, and answers
// every line that a client sends with that same line, flushed at once.
// Start: java stubs/NbiServer.java
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class NbiServer {

	public static void main(String args[]) throws Exception {
		ServerSocket server = new ServerSocket(8100);
		System.out.println("NBI stand-in listening on port 8100");
		while (true) {
			Socket client = server.accept();
			new Thread(() -> echo(client)).start();
		}
	}

	static void echo(Socket client) {
		try (client) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream()));
			PrintWriter writer = new PrintWriter(client.getOutputStream(), true);
			String line;
			while ((line = reader.readLine()) != null) {
				writer.println(line);
			}
		} catch (Exception e) {
			System.out.println(e);
		}
	}
}
