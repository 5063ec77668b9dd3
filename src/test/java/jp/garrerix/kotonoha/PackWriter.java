package jp.garrerix.kotonoha;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Test helper: writes a pack, <name>.mkh + <name>.mkp, in the format TStorage.PackManager reads.
 * Header: int 0x6d6b7000 ("mkp\0"), 4-byte version, header size, data size, entry count, three
 * zero ints (32 bytes). Then one 32-byte row per entry, sorted by name (PackManager looks names
 * up by binary search): offset and size (int ^ 0xa7a7a7a7), name length (byte ^ 0xa7) and the
 * name in 23 bytes (^ 0xa7). The .mkp holds each entry's bytes XOR 0xa7 (PackManager.FD.read
 * undoes it for every entry, scripts and images alike). An entry listed as not imported keeps
 * its place and size but is all zero bytes: a first data byte of 0 is what isImported reads as
 * "not imported".
 */
public class PackWriter {
	/**
	 * Written as exactly 4 ASCII bytes. A shorter version string throws in write, and a longer one
	 * is cut to its first 4 bytes.
	 */
	public static final String Version = "0100";

	/** A folder's files as entries, named by their lowercased file names (as loadImage looks them up). */
	public static void write(File folder, File storage, String name, String version, Collection<String> notImported) throws IOException {
		Map<String, byte[]> entries = new TreeMap<String, byte[]>();
		// listFiles gives null when the folder is not a directory. Subfolders are skipped, and of
		// two files whose lowercased names clash, whichever comes later in listing order wins.
		for (File f : folder.listFiles()) {
			if (f.isFile()) entries.put(f.getName().toLowerCase(), Files.readAllBytes(f.toPath()));
		}
		write(entries, storage, name, version, notImported);
	}

	public static void write(Map<String, byte[]> entries, File storage, String name, String version, Collection<String> notImported) throws IOException {
		// null means every entry is imported.
		if (notImported == null) notImported = Collections.emptySet();
		// TreeMap's string order matches byte order for ASCII names, which is the order the binary
		// search relies on.
		Map<String, byte[]> sorted = new TreeMap<String, byte[]>(entries);
		storage.mkdirs();
		int offset = 0;
		try (DataOutputStream h = new DataOutputStream(new FileOutputStream(new File(storage, name + TStorage.HeaderExt)));
				FileOutputStream p = new FileOutputStream(new File(storage, name + TStorage.PackExt))) {
			// Counts not-imported entries too, since their zero bytes still take their place in
			// the .mkp.
			int size = 0;
			for (byte[] b : sorted.values()) size += b.length;
			h.writeInt(0x6d6b7000);
			h.write(version.getBytes(StandardCharsets.US_ASCII), 0, 4);
			// Header size: 32 plus one row per entry; with 3 entries, 32 + 96 = 128.
			h.writeInt(32 + 32 * sorted.size());
			h.writeInt(size);
			h.writeInt(sorted.size());
			h.writeInt(0);
			h.writeInt(0);
			h.writeInt(0);
			for (Map.Entry<String, byte[]> e : sorted.entrySet()) {
				byte[] n = e.getKey().getBytes(StandardCharsets.UTF_8);
				// The limit is in UTF-8 bytes, not characters: a kana takes 3 bytes, so at most 7
				// fit.
				if (n.length > 23) throw new IOException("pack entry name longer than 23 bytes: " + e.getKey());
				byte[] row = new byte[23];
				System.arraycopy(n, 0, row, 0, n.length);
				// The zero padding after the name is XORed too, so it reads 0xa7 on disk.
				for (int i = 0; i < row.length; i++) row[i] ^= 0xa7;
				// Offset into the .mkp: the sum of the sizes of all earlier entries.
				h.writeInt(offset ^ 0xa7a7a7a7);
				h.writeInt(e.getValue().length ^ 0xa7a7a7a7);
				// write(int) keeps only the low byte of the length.
				h.write(n.length ^ 0xa7);
				h.write(row);

				byte[] data = new byte[e.getValue().length];
				if (!notImported.contains(e.getKey())) {
					for (int i = 0; i < data.length; i++) data[i] = (byte)(e.getValue()[i] ^ 0xa7);
				}
				p.write(data);
				offset += data.length;
			}
		}
	}
}
