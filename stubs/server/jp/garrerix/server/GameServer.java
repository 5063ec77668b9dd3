package jp.garrerix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

import jp.garrerix.kotonoha.PackWriter;

/**
 * Stand-in for the game's server (THttp, TDownloadFiles2): serves one folder over HTTP on a
 * loopback port.
 *   GET /FILE                     the file as it is (THttp.execute(file, "direct"), TDownloadFiles2)
 *   GET /ANY?pack=NAME&file=ENTRY  the bytes of entry ENTRY as NAME.mkp stores them, found through
 *                                 NAME.mkh's entry table (THttp.executeCgi, settings.serverCgi)
 * The app reaches it through _config "url=http://127.0.0.1:PORT/".
 * Command line (after mvn test-compile): java -cp target/test-classes jp.garrerix.server.GameServer
 * FOLDER PORT [VERSION] serves a copy of FOLDER laid out as Play's storage folder: plain files as
 * they are, each subfolder as a pack of that name with header version VERSION (default "0100").
 */
public class GameServer {
	private final File folder;
	private final HttpServer server;

	/** Starts serving folder on 127.0.0.1:port (0 for a free port). */
	public GameServer(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The base URL for _config "url=". */
	public String getURL() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		byte[] body = null;
		try {
			String query = ex.getRequestURI().getRawQuery();
			if (query == null) {
				File file = new File(folder, ex.getRequestURI().getPath());
				if (file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator) && file.isFile()) {
					body = Files.readAllBytes(file.toPath());
				}
			} else {
				String pack = null, entry = null;
				for (String param : query.split("&")) {
					String[] kv = param.split("=", 2);
					if (kv.length != 2) continue;
					if (kv[0].equals("pack")) pack = URLDecoder.decode(kv[1], "UTF-8");
					if (kv[0].equals("file")) entry = URLDecoder.decode(kv[1], "UTF-8");
				}
				if (pack != null && entry != null && !pack.contains("/") && !pack.contains("\\")) body = readEntry(pack, entry);
			}
		} catch (IOException e) {
			body = null;
		}
		System.out.println("GameServer: " + ex.getRequestURI() + (body == null ? " 404" : " " + body.length));
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}

	/** The entry table as TStorage.PackManager reads it: 32 header bytes, then 32 per entry. */
	private byte[] readEntry(String pack, String entry) throws IOException {
		File header = new File(folder, pack + ".mkh");
		if (!header.isFile()) return null;
		try (DataInputStream in = new DataInputStream(new FileInputStream(header))) {
			in.skipBytes(16);
			int count = in.readInt();
			in.skipBytes(12);
			byte[] name = new byte[23];
			for (int i = 0; i < count; i++) {
				int offset = in.readInt() ^ 0xa7a7a7a7;
				int size = in.readInt() ^ 0xa7a7a7a7;
				int length = in.read() ^ 0xa7;
				in.readFully(name);
				for (int j = 0; j < name.length; j++) name[j] ^= (byte) 0xa7;
				if (length <= name.length && entry.equals(new String(name, 0, length))) {
					byte[] data = new byte[size];
					try (RandomAccessFile f = new RandomAccessFile(new File(folder, pack + ".mkp"), "r")) {
						f.seek(offset);
						f.readFully(data);
					}
					return data;
				}
			}
		}
		return null;
	}

	public static void main(String[] args) throws IOException {
		File served = Files.createTempDirectory("gameserver").toFile();
		for (File f : new File(args[0]).listFiles()) {
			if (f.isDirectory()) PackWriter.write(f, served, f.getName(), args.length > 2 ? args[2] : PackWriter.Version, null);
			else Files.copy(f.toPath(), new File(served, f.getName()).toPath());
		}
		GameServer server = new GameServer(served, Integer.parseInt(args[1]));
		System.out.println("GameServer: " + args[0] + " at " + server.getURL());
	}
}
