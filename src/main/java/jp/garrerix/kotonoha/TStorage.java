/*
 * Resolves asset and save-file names to bytes. Scripts, text and images are looked up first among
 * the app's raw or drawable resources and otherwise in pack archives on external storage, while
 * save data is written to and read from a directory under external storage. The constructor
 * registers a PackManager for each header file it finds in storagePath whose name lacks "voice",
 * keyed by base name. Later pack lookups take "pack/entry" names, split them on the slash, find
 * the PackManager and read the entry through an FD that undoes the per-byte XOR. Global, kidoku
 * and local save files start with a code byte that tells applyCode whether the rest is XOR-coded,
 * and a one-slot StorageCache keeps the last buffer stored.
 */
package jp.garrerix.kotonoha;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TStorage
{
	/**
	 * Results of isFileExistsPack; initializePack also returns FileExists when it succeeds.
	 */
	final static public int FileExists = 0;
	final static public int FileNotExists = 1;
	final static public int FileNotImported = 2;

	/**
	 * Relative to storagePath and appended with no separator, so storagePath must end with '/' for
	 * these files to land in a "save" subdirectory.
	 */
	final static private String NomediaFileName = "save/.nomedia";
	final static private String GlobalFileName = "save/global.save";
	final static private String KidokuFileName = "save/kidoku.save";
	
	public final static String PackExt = ".mkp";
	public final static String HeaderExt = ".mkh";
	private final static String SoundExt = ".snd";

	/**
	 * External storage root; storagePath is this plus the constructor argument and prefixes every
	 * storage path built in this class.
	 */
	public String sdPath;
	public String storagePath;
	/**
	 * Keyed by base name without extension, so header "bg.mkh" gives key "bg", the first segment
	 * of names such as "bg/title.png".
	 */
	private HashMap<String, PackManager> packManager;
	private Context context;
	private StorageCache cache;
	
	public TStorage(Context _context, String _storagePath)
	{
		context = _context;
		sdPath = Environment.getExternalStorageDirectory().getPath();
		storagePath = sdPath + _storagePath;
		cache = new StorageCache();
		// Runs before the pack scan so the save directory and its marker file exist even when no
		// packs are found.
		initialize();
		
		packManager = new HashMap<String, PackManager>();
		String files[] = new File(storagePath).list();
		if (files != null) {
			for (int i=0; i<files.length; i++) {
				// Voice packs are skipped here; they are only registered through openVoicePack,
				// which keeps at most one "voice" pack registered at a time.
				if (files[i].indexOf("voice") == -1) {
					// For "bg.mkh" the index is 2 and the key is "bg"; a header that fails to open
					// is skipped silently and leaves no entry.
					int index = files[i].lastIndexOf(HeaderExt);
					if (index != -1) {
						String filename = files[i].substring(0, index);
						try {
							PackManager pack = new PackManager();

							pack.initialize(filename);
							packManager.put(filename, pack);
						}
						catch(FileNotFoundException e) {
						}
						catch(IOException e) {
						}
					}
				}
			}
		}
		
		return;
	}

	/**
	 * Creates the save directory and an empty .nomedia file, which the platform media scanner
	 * treats as a sign not to index that folder. Any failure only shows a toast and logs.
	 */
	private void initialize() {

	    try {
		    String nomedia_filepath = storagePath + NomediaFileName;
			mkdir( nomedia_filepath.substring(0, nomedia_filepath.lastIndexOf('/')) );
	        File nomedia_file = new File(nomedia_filepath);
	        if(!nomedia_file.exists())
	        {
	        	nomedia_file.createNewFile();
	        }
	     }
	     catch(Exception e)
	     {
	     	Toast.makeText(context, "save error:nomedia", Toast.LENGTH_SHORT).show();;
	     	LogUtil.log("Exception:"+e);
	     }
	}

	/**
	 * Deletes from the app's internal files directory, not storagePath, every file whose name
	 * contains ".snd". It assumes list() returns an array.
	 */
	public void destroy() {
		String[] files = new File(context.getFilesDir().getPath()).list();
		for (int i=0; i<files.length; i++) {
			if (files[i].indexOf(SoundExt) != -1) {
				LogUtil.log(files[i]);
				rmDataFolder(files[i]);
			}
		}
	}
	
	/**
	 * Resource scripts are decoded here, but pack scripts need no step because FD.read already
	 * undoes the XOR. Returns null when neither source has the name.
	 */
	public List<String> loadScript(String filename) {
		byte []buffer = null;

		buffer = getResourceText(filename);
		// Resource Data
		if (buffer == null) {
			// Pack Data
			buffer = getDataPack(filename);
			if (buffer == null) {
				return null;
			}
		}
		else {
			// decrypt unless the text starts with ";non encode"
			if (buffer.length < 11
			|| buffer[0] != ';'
			|| buffer[1] != 'n'
			|| buffer[2] != 'o'
			|| buffer[3] != 'n'
			|| buffer[4] != ' '
			|| buffer[5] != 'e'
			|| buffer[6] != 'n'
			|| buffer[7] != 'c'
			|| buffer[8] != 'o'
			|| buffer[9] != 'd'
			|| buffer[10] != 'e') {
				// XOR with 0xa7 in place on the array getResourceText returned; applying the same
				// XOR twice restores the bytes.
				for(int i=0; i<buffer.length; i++) buffer[i] = (byte)(buffer[i] ^ 0xa7);
			}
		}

		return loadTextSub(buffer);
	}

	/**
	 * Same lookup order as loadScript, but resource bytes are never decoded, so only plain text
	 * resources read correctly here.
	 */
	public List<String> loadText(String filename) {
		byte []buffer = null;

		buffer = getResourceText(filename);
		// Resource Data
		if (buffer == null) {
			// Pack Data
			buffer = getDataPack(filename);
			if (buffer == null) {
				return null;
			}
		}

		return loadTextSub(buffer);
	}

	/**
	 * Returns lines only when the cache's single slot holds this exact name; otherwise null,
	 * without touching disk or resources.
	 */
	public List<String> loadTextCache(String filename) {
		// check cache
		byte []buffer = cache.get(filename);
		if (buffer == null) return null;
		
		return loadTextSub(buffer);
	}
	
	/**
	 * Decodes the buffer as Shift_JIS and splits it with readLine, which accepts LF, CR or CRLF
	 * and drops them. A trailing terminator adds no empty line. On a decoding error it returns the
	 * lines read so far, possibly an empty list, never null. The buffer must not be null.
	 */
	public List<String> loadTextSub(byte []buffer) {
		ByteArrayInputStream bis = null;
		InputStreamReader in = null;
		BufferedReader br = null;
		List<String> array = new ArrayList<String>();

		try {
			bis = new ByteArrayInputStream(buffer);
			in = new InputStreamReader(bis, "SJIS");
			br = new BufferedReader(in);
			String line = "";

		    while( (line = br.readLine()) != null ) {
		    	array.add(line);
		    }
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (bis != null) bis.close();
				if (in != null) in.close();
				if (br != null) br.close();
			}
			catch(IOException e)
			{
			}
		}

		return array;
	}
	
	/**
	 * Splits the same way as loadTextSub, but into an array sized first by getLineCount, so both
	 * loops must treat line ends identically. "a\r\nb\n" gives two slots, "a" and "b". A line that
	 * fails to decode is logged and not stored, so later lines move up and the last slot stays
	 * null.
	 */
	private String[] loadTextSub2(byte []buffer) {
		String []str = new String[getLineCount(buffer, buffer.length)];

		// load script contents
		int lineptr = 0;
		int srcptr = 0;
		while (srcptr < buffer.length) {
			int start = srcptr;
			while (srcptr < buffer.length && buffer[srcptr] != '\n' && buffer[srcptr] != '\r') srcptr++;
			try {
				str[lineptr] = new String(buffer, start, srcptr-start, "SJIS");
				lineptr++;
			}
			catch(Exception e) {
				LogUtil.log("TStorage#loadTextSub:"+e);
			}

			// Consumes exactly one terminator, treating CRLF as one break, so "a\n\nb" yields "a",
			// "", "b".
			if (srcptr < buffer.length) {
				if (buffer[srcptr] == '\r') {
					srcptr++;
					if (srcptr < buffer.length) {
						if (buffer[srcptr] == '\n') srcptr++;
					}
				}
				else if (buffer[srcptr] == '\n') {
					srcptr++;
				}
			}
		}
		LogUtil.log("TStorage#loadTextSub end");

		return str;
	}

	public Bitmap loadImage(String filename) {
		return loadImage(filename, true);
	}
	
	public Bitmap loadImage(String filename, boolean showDialog) {
		Bitmap bmp = null;
		boolean flag = false;

		// Lowercased before both lookups, so pack entries must be stored under lowercase names to
		// be found by the exact compare in getFileId.
		filename = filename.toLowerCase();	// lowercase
		char firstChar = FilePath.getName(filename).charAt(0);
		// Names whose first character is a digit go straight to the packs without a resource
		// lookup.
		if ( !(firstChar >= '0' && firstChar <= '9') ) {
			Resources res = context.getResources();
			int id = res.getIdentifier(FilePath.getName(filename), "drawable", context.getPackageName());
			if (id != 0) {
				// Decode at the original size
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Turning scaling off keeps the drawable's stored pixel size instead of scaling it
				// to the screen density.
				options.inScaled = false;
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				bmp = BitmapFactory.decodeResource(res, id, options);
				return bmp;
			}
		}
		if (flag == false) {
			byte[] buffer = null;

			// Pack images are read only while external storage is mounted; otherwise bmp stays
			// null.
			if (checkSDCard()) {
				buffer = getDataPack(filename);
			}

			if (buffer != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true;

				try {
					// Decode the image data into a Bitmap
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					bmp = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
				}
				catch (OutOfMemoryError e) {
					// ARGB_4444 uses 2 bytes per pixel against 4, so a 1024x1024 image needs 2 MiB
					// instead of 4 MiB. A second OutOfMemoryError is not caught.
					System.gc();
					Log.v("bmp config=", "argb_4444");
					// Retry with a smaller pixel format
					options.inPreferredConfig = Bitmap.Config.ARGB_4444;
					bmp = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
				}

			}
		}
		
		// Both a toast and a modal dialog report the miss; callers pass false to probe for
		// optional images silently.
		if (bmp == null && showDialog == true) {
			Toast.makeText(context, "file not found: "+filename, Toast.LENGTH_SHORT).show();

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage("file not found: "+filename);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int i) {
				}
			});
			builder.setCancelable(true);
			AlertDialog alert = builder.create();
			alert.show();
		}
		
		return bmp;
	}

	/**
	 * The cache holds only one entry, so this replaces any earlier one; the array is kept by
	 * reference, not copied.
	 */
	public void putCache(String filename, byte []buffer) {
		cache.put(filename, buffer);
	}

	public byte[] getCache(String filename) {
		return cache.get(filename);
	}

	/**
	 * Uses the same digit rule and drawable lookup as loadImage, but without lowercasing the name.
	 */
	public boolean isResource(String filename) {
		boolean rc = false;
		char firstChar = FilePath.getName(filename).charAt(0);
		if ( !(firstChar >= '0' && firstChar <= '9') ) {
			Resources res = context.getResources();
			int id = res.getIdentifier(FilePath.getName(filename), "drawable", context.getPackageName());
			if (id != 0) {
				rc = true;
			}
		}
		return rc;
	}

	/**
	 * Returns null for digit-first names and names with no raw resource. The buffer is sized by
	 * available() and filled by read() until it reports -1. If read throws, the allocated buffer
	 * is returned as filled so far.
	 */
	private byte[] getResourceText(String filename) {
		byte []buffer = null;
		char firstChar = FilePath.getName(filename).charAt(0);
		if ( !(firstChar >= '0' && firstChar <= '9') ) {
			Resources res = context.getResources();
			int id = res.getIdentifier(FilePath.getName(filename), "raw", context.getPackageName());
			if (id != 0) {
				InputStream in = null;
				try {
					in = res.openRawResource(id);
					
					buffer = new byte[in.available()];

					while (in.read(buffer) != -1);
				}
				catch (IOException e) {
				}
				finally {
					try {
						in.close();
					}
					catch (IOException e) {
					}
				}
			}
		}
		
		return buffer;
	}

	/**
	 * Always XOR-decodes, with no check for the marker that loadScript honours.
	 */
	public List<String> getResourceEncText(String filename) {
		List<String> list = null;

		byte []buffer = getResourceText(filename);
		if (buffer != null) {
			// decryption
			for(int i=0; i<buffer.length; i++) buffer[i] = (byte)(buffer[i] ^ 0xa7);
			list = loadTextSub(buffer);
		}
		
		return list;
	}
	
	/**
	 * Reads the whole file with one read sized by available(); null on any IOException, including
	 * a missing file. Results are not cached.
	 */
	public byte[] getStorage(String filename) {
		byte []buffer = null;

		filename = storagePath + filename;
		
		LogUtil.log("Storage#getStorage:"+filename);
		
		try
		{
			FileInputStream fi = new FileInputStream(filename);
			buffer = new byte[fi.available()];
			fi.read(buffer,0,fi.available());
			fi.close();
		}
		catch(IOException e)
		{
			buffer = null;
		}
		return buffer;
	}

	/**
	 * Caching comes first, so getCache and loadTextCache return this data even when storage is
	 * unmounted and nothing is written. A write failure is only logged.
	 */
	public void putStorage(String filename, byte[] buffer) {
		// cache data
		cache.put(filename, buffer);

		if (checkSDCard()) {
			filename = storagePath + filename;	
			// Parent directories are made from the part of the path before the last '/'.
			mkdir(filename.substring( 0, filename.lastIndexOf( '/' ) ));
			LogUtil.log("Storage#puStorage:"+filename);
			try {
				FileOutputStream os = new FileOutputStream(filename);
				os.write(buffer);
				os.close();
			}
			catch(IOException e) {
				LogUtil.log("IOException:"+e);
			}
		}
	}
	
	public void putStorageJpeg(String filename, Bitmap bitmap) {

		if (checkSDCard()) {
			filename = storagePath + filename;	
			mkdir(filename.substring( 0, filename.lastIndexOf( '/' ) ));
			try {
				FileOutputStream os = new FileOutputStream(filename);
				// JPEG quality 86 on the 0 to 100 scale; nothing is cached for this path.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 86, os);
				os.close();
			}
			catch(IOException e) {
				LogUtil.log("IOException:"+e);
			}
		}
	}

	/**
	 * Codes 0 and -83 XOR the buffer in place, and any other code leaves it unchanged. -83 is the
	 * signed byte 0xad, which equals 0x0a ^ 0xa7, the code byte of saves written with debugFlag
	 * false. Debug saves keep 0x0a (10) and load unchanged.
	 */
	private void applyCode(int code, byte buffer[]) {
		if (code == 0 || code == -83) {
			for(int i=0; i<buffer.length; i++) buffer[i] = (byte)(buffer[i] ^ 0xa7);
		}
	}

	public void saveGlobalData() {
		{
			// Writes the code byte, a digest-length byte, the MD5 digest and the data, in that
			// order. The separate kidoku file follows it.
			String filename = storagePath + GlobalFileName;
			// Also creates the "save" directory that the kidoku block below writes into without
			// calling mkdir itself.
			mkdir(filename.substring(0, filename.lastIndexOf('/')));
			
			BufferedOutputStream out = null;
			
			try
			{
				out = new BufferedOutputStream(new FileOutputStream(filename) );
				byte []encode = new byte[1];
				encode[0] = 0x0a;
				// context must be an Avg; a failed cast falls into the catch below.
				byte []data = ((Avg)context).globaldata.saveBeta();

				MessageDigest md = MessageDigest.getInstance("MD5");
				byte []digest = md.digest(data);
				byte []header = new byte[1];
				// MD5 digests are 16 bytes, so this byte is 16, stored as 0xb7 once coded.
				header[0] = (byte)digest.length;
				
				if (((Avg)context).debugFlag == false) {
					applyCode(0, data);
					applyCode(0, header);
					applyCode(0, digest);
					applyCode(0, encode);
				}
				// The write order must match the read order in loadGlobalData.
				out.write(encode);
				out.write(header);
				out.write(digest);
				out.write(data);
			}
			catch( Exception e ) {
				e.printStackTrace();
			}
			finally {
				if(out != null) {
					try
					{
						out.close();
					}
					catch(IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		{
			String filename = storagePath + KidokuFileName;
			BufferedOutputStream out = null;
			
			try
			{
				out = new BufferedOutputStream(new FileOutputStream(filename) );
				byte []data = ((Avg)context).globaldata.flags.saveKidokuFlags();
				// Kidoku bytes are coded with code 0 whatever debugFlag is, and loadGlobalData
				// decodes them with the same fixed code.
				applyCode(0, data);
				out.write(data);
			}
			catch( Exception e ) {
				e.printStackTrace();
			}
			finally {
				if(out != null) {
					try
					{
						out.close();
					}
					catch(IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Returns true when there is no global file yet. It returns false on a short file, a digest
	 * mismatch or any exception, and then the kidoku file is not read.
	 */
	public boolean loadGlobalData() {
		boolean rc = false;

		{
			BufferedInputStream in = null;

			String filename = storagePath + GlobalFileName;

			File file = new File(filename);
			if(file.isFile() == false) return true;

			try
			{
				boolean okFlag = false;

				in = new BufferedInputStream(new FileInputStream(filename));
				// More than 2 bytes are needed: the code byte, the length byte and at least one
				// more.
				if (in.available() > 2) {
					byte []encode = new byte[1];
					in.read(encode);
					byte []len = new byte[1];
					in.read(len);

					// The length is decoded with the file's own code byte: 0xb7 with code -83
					// gives 16.
					applyCode(encode[0], len);

					// At least one data byte must remain after the digest; every remaining byte is
					// taken as data.
					if (in.available() > len[0]) {
						byte []digest = new byte[len[0]];
						in.read(digest);

						applyCode(encode[0], digest);

						byte []buffer = new byte[in.available()];
						
						in.read(buffer);

						applyCode(encode[0], buffer);

						MessageDigest md = MessageDigest.getInstance("MD5");
						byte []orgdigest = md.digest(buffer);
						
						// A single differing byte leaves okFlag false, so altered or truncated
						// data is never passed to loadBeta.
						okFlag = true;
						if (digest.length != orgdigest.length) {
							okFlag = false;
						}
						else {
							for (int i=0; i<digest.length; i++) {
								if (digest[i] != orgdigest[i]) okFlag = false;
							}
						}

						if (okFlag) {
							((Avg)context).globaldata.loadBeta(context, buffer);
							rc = true;
						}
					}
				}
			}
			catch( Exception e ) {
				e.printStackTrace();
			}
			finally {
				if(in != null) {
					try
					{
						in.close();
					}
					catch(IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		if (rc == false) return false;

		{
			BufferedInputStream in = null;
			ByteArrayOutputStream out = null;
			
			String filename = storagePath + KidokuFileName;

			try
			{
				in = new BufferedInputStream(new FileInputStream(filename));
				out = new ByteArrayOutputStream();

				
				// The size is not known in advance, so the file is gathered in 4096-byte chunks
				// until read returns -1.
				byte []buffer = new byte[4096];
				while (true) {
					int len = in.read(buffer, 0, buffer.length);
					if (len == -1) break;
					out.write(buffer, 0, len);
				}
			}
			catch( IOException e) {
			}
			catch( Exception e) {
			}
			finally {
				if (in != null) {
					try
					{
						in.close();
					}
					catch(IOException e) {
						e.printStackTrace();
					}
				}
				if (out != null) {
					try
					{
						out.close();
					}
					catch(IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			if (out != null) {
				byte []buffer = out.toByteArray();
				applyCode(0, buffer);
				((Avg)context).globaldata.flags.loadKidokuFlags(buffer);
			}
		}
		
		return true;
	}
	
	/**
	 * Writes a code byte, three 2-byte lengths, the id, title and message strings, a second code
	 * byte and the data from ((Avg)context).localdata.
	 */
	public void saveLocalData(LocalData localdata, String filename) {
		filename = storagePath + filename;	
		mkdir(filename.substring( 0, filename.lastIndexOf( '/' ) ));
		BufferedOutputStream out = null;
		
		try {
			out = new BufferedOutputStream(new FileOutputStream(filename) );
			byte []data = ((Avg)context).localdata.saveBeta();

			// All three strings become bytes through getBytes() with the platform default charset.
			String imeistr = ((Avg)context).settings.imeienc;
			
			String titlestr = ((Avg)context).localdata.script.getSaveTitle();
			
			String msgstr = ((Avg)context).localdata.script.getMessage();
			// With no script message, it uses the selection captions if the selection is visible,
			// otherwise the script's saved message if there is one.
			if (msgstr == null || msgstr.length() == 0) {
				if (((Avg)context).tSelect.getVisible()) {
					msgstr = ((Avg)context).tSelect.getCaptions();
				}
				else {
					if (((Avg)context).tScript.saveMessage != null) msgstr = ((Avg)context).tScript.saveMessage;
				}
			}
			
			// encode version
			byte []encode = new byte[1];
			encode[0] = 0x0a;

			byte []imei = new byte[0];
			byte []title = new byte[0];
			byte []msg = new byte[0];
			if (imeistr != null) imei = imeistr.getBytes();
			if (titlestr != null) title = titlestr.getBytes();
			if (msgstr != null) msg = msgstr.getBytes();
			
			if (((Avg)context).debugFlag == false) {
				applyCode(0, encode);
				applyCode(0, imei);
				applyCode(0, title);
				applyCode(0, msg);
				applyCode(0, data);
			}
			
			out.write(encode);
			
			// Each length is written low byte first and only its low 16 bits are kept: 300 is
			// written as 0x2c then 0x01.
			out.write(imei.length & 0xff);
			out.write((imei.length >> 8) & 0xff);
			out.write(title.length & 0xff);
			out.write((title.length >> 8) & 0xff);
			out.write(msg.length & 0xff);
			out.write((msg.length >> 8) & 0xff);
			if (imei.length > 0) out.write(imei);
			if (title.length > 0) out.write(title);
			if (msg.length > 0) out.write(msg);
			
			// The second code byte separates the strings from the data; loadLocalData skips it as
			// the extra 1.
			out.write(encode);
			out.write(data);
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
		finally {
			if(out != null) {
				try
				{
					out.close();
				}
				catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Skips the strings and passes only the data section to loadBeta. Returns false on any
	 * exception, including one thrown by loadBeta.
	 */
	public boolean loadLocalData(LocalData localdata, String filename) {
		
		BufferedInputStream in = null;
		filename = storagePath + filename;

		try
		{
			in = new BufferedInputStream(new FileInputStream(filename));
			
			// encode version
			byte []encode = new byte[1];
			in.read(encode);
			
			{
				// sizes
				byte []buffer = new byte[6];
				in.read(buffer);
				
				// Rebuilds each little-endian length: 0x2c, 0x01 gives 0x2c | (0x01 << 8) = 300.
				int imeilen = (buffer[0] & 0xff) | ((buffer[1] & 0xff) << 8);
				int titlelen = (buffer[2] & 0xff) | ((buffer[3] & 0xff) << 8);
				int msglen = (buffer[4] & 0xff) | ((buffer[5] & 0xff) << 8);
				
				buffer = new byte[imeilen + titlelen + msglen + 1];	// +1: second encode byte
				in.read(buffer);
			}
			
			// Whatever remains after the second code byte is data, sized by available().
			byte []buffer = new byte[in.available()];
			
			in.read(buffer);

			// The data is decoded with the first code byte; the second one is read and ignored.
			applyCode(encode[0], buffer);

			// load data
			localdata.loadBeta(buffer);
		}
		catch( IOException e) {
			e.printStackTrace();
			return false;
		}
		catch( Exception e) {
			e.printStackTrace();
			return false;
		}
		finally {
			if (in != null) {
				try
				{
					in.close();
				}
				catch(IOException e) {
					e.printStackTrace();
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Returns the id, title and message in slots 0 to 2, each decoded with the file's code byte. A
	 * slot whose length is 0 stays null. On any error, slot 0 becomes "error" and the others null.
	 */
	public String[] loadLocalDataStrings(String filename) {
		String []str = new String[3];
		
		BufferedInputStream in = null;
		filename = storagePath + filename;

		try
		{
			in = new BufferedInputStream(new FileInputStream(filename));

			byte []encode = new byte[1];
			byte []buffer = new byte[6];
			
			// encode version & size
			{
				in.read(encode);
				in.read(buffer);
			}

			// read string
			{
				int imeilen = (buffer[0] & 0xff) | ((buffer[1] & 0xff) << 8);
				int titlelen = (buffer[2] & 0xff) | ((buffer[3] & 0xff) << 8);
				int msglen = (buffer[4] & 0xff) | ((buffer[5] & 0xff) << 8);
				if (imeilen > 0) {
					buffer = new byte[imeilen];
					in.read(buffer);
					applyCode(encode[0], buffer);
					str[0] = (new String(buffer));
				}

				if (titlelen > 0) {
					buffer = new byte[titlelen];
					in.read(buffer);
					applyCode(encode[0], buffer);
					
					str[1] = new String(buffer);
				}

				if (msglen > 0) {
					buffer = new byte[msglen];
					in.read(buffer);
					applyCode(encode[0], buffer);
					
					str[2] = (new String(buffer));
				}
			}
		}
		catch( IOException e) {
			e.printStackTrace();
			if (str != null) {
				str[0] = "error";
				str[1] = null;
				str[2] = null;
			}
		}
		catch( Exception e)
		{
			e.printStackTrace();
			if (str != null) {
				str[0] = "error";
				str[1] = null;
				str[2] = null;
			}
		}
		finally {
			if (in != null) {
				try
				{
					in.close();
				}
				catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return str;
	}
	
	/**
	 * Works only inside storagePath and does nothing if the file is absent.
	 */
	public void rm(String filename) {
		File file = new File(storagePath + filename);
		if(!file.exists()){
			return;
		}
		else{
			file.delete();
			Log.v("delete",filename);
		}
	}

	public void rmDataFolder(String filename) {
		// Targets the internal files directory, not storagePath, using only the name that
		// FilePath.getNameExt returns.
		new File(context.getFilesDir().getPath()+"/"+FilePath.getNameExt(filename)).delete();
	}

	/**
	 * Deletes only plain files directly in storagePath, including pack and header files, and
	 * leaves subdirectories such as "save". Registered packs stay in packManager.
	 */
	public void rmgamedata() {
		File []file = new File(storagePath).listFiles();
		for (int i=0; i<file.length; i++) {
			if (file[i].isFile()) {
				file[i].delete();
			}
		}
	}
	
	public void rmsavedir() {
		rm2(new File(storagePath + "save"));
	}
	
	/**
	 * Deletes depth-first, children before their directory, because File.delete fails on a
	 * directory that is not empty.
	 */
	public void rm2(File f) {
		File []file;
		if(f.exists()){
		 if(f.isFile()){
		     f.delete();
		 }
		 if(f.isDirectory()){
		     file=f.listFiles();
		     for(int i=0;i<file.length;i++){
		    	 rm2(file[i]);
		     }
		     f.delete();
		 }
		}
	}

	/**
	 * Does nothing when the external storage root is absent; mkdirs creates every missing parent
	 * in one call.
	 */
	public final void mkdir(String dirname) {
		if (new File(sdPath).exists()) {
			File f = new File(dirname);
			if (f.exists() == false) f.mkdirs();
		}
	}
	
	public String getTimeStamp(String filename) {
		String timestamp = null;
		
		filename = storagePath + filename;
		File file = new File(filename);
		if (file.exists()) {
			// Minute precision in the default time zone; null when the file is absent.
			timestamp = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(file.lastModified()));
		}

		return timestamp;
	}

	public String getTimeStamp2(String filename) {
		String timestamp = null;
		
		filename = storagePath + filename;
		File file = new File(filename);
		if (file.exists()) {
			// A fixed 14-digit form, so comparing two stamps as strings orders them by time.
			timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(file.lastModified()));
		}

		return timestamp;
	}

	public boolean checkFile(String filename) {
		filename = storagePath + filename;
		File file = new File(filename);
		return file.exists();
	}

	/**
	 * Digit-first names are checked on storage only. Other names count when either a raw resource
	 * or a storage file exists, unlike checkFile, which ignores resources.
	 */
	public boolean isFile(String filename) {
		boolean flag = false;

		char firstChar = FilePath.getName(filename).charAt(0);
		if (firstChar >= '0' && firstChar <= '9') {
			// file
			filename = storagePath + filename;
			File file = new File(filename);
			if (file.exists()) {
				flag = true;
			}
		}
		else {
			Resources res = context.getResources();
			int id = res.getIdentifier(FilePath.getName(filename), "raw", context.getPackageName());
			if (id != 0) {
				flag = true;
			}
			else {
				// file
				filename = storagePath + filename;
				File file = new File(filename);
				if (file.exists()) {
					flag = true;
				}
			}
		}
		return flag;
	}
	
	public int checkFileCount(String filename) {
		String files[] = new File(storagePath).list();
		int count = 0;

		// The name is inserted into the regex unquoted, so a "." in it matches any character, and
		// "save" counts both "save1.dat" and "saves".
		String match = "^"+filename+".*";
		for (int i=0; i<files.length; i++) {
			if (files[i].matches(match)) {
				count++;
			}
		}
		
		return count;
	}
	
	public boolean checkSDCard() {
		// True only for MEDIA_MOUNTED, so a read-only mount counts as unavailable.
		if(Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
		{
			return true;
		}
		return false;
	}

	public PackManager newPack() {
		return new PackManager();
	}
	
	/**
	 * The pack is registered only after initialize returns. A missing header leaves the map
	 * unchanged, and -1 is returned only when an IOException escapes initialize.
	 */
	public int initializePack(PackManager pack, String packname) {
		int rc = FileExists;
		
		try
		{
			pack.initialize(packname);
			packManager.put(packname, pack);
		}
		catch(FileNotFoundException e) {
			e.printStackTrace();
		}
		catch(IOException e) {
			rc = -1;
		}
		
		return rc;
	}

	public void initializePack(String packname) {
		// Registers a PackManager that has not read anything, so its header and filetable stay
		// null.
		packManager.put(packname, new PackManager());
	}

	public int getProgressSizeMax(PackManager pack) {
		return pack.getProgressSizeMax();
	}
	
	public int getProgressSize(PackManager pack) {
		return pack.getProgressSize();
	}

	/**
	 * Returns a sorted copy, so callers can remove from packManager while looping, as
	 * openVoicePack does.
	 */
	public List<String> getKeysPack() {
		Set<String> key = packManager.keySet();
		Iterator<String> iter = key.iterator();
		List<String> list = new ArrayList<String>();
		
		if (key.size() > 0) {
			while (iter.hasNext()) {
				list.add(iter.next());
			}
		}
		
		Collections.sort(list);
		
		return list;
	}
	
	public PackManager getPack(String filename) {
		return packManager.get(filename);
	}

	// open voice pack
	public void openVoicePack(String filename) {
		PackManager pack = packManager.get(filename);
		// Registering is skipped when the name is already present, so reopening the current voice
		// pack changes nothing.
		if (pack == null) {
			// close old voice packs
			List<String> key = getKeysPack();
			for (int i=0; i<key.size(); i++) {
				String pname = key.get(i);
				// indexOf(...) == 0 means the key starts with "voice".
				if (pname != null && pname.indexOf("voice") == 0) packManager.remove(pname);
			}
			
			// open new voice pack
			initializePack(newPack(), filename);
		}
	}
	
	/**
	 * The name must contain a slash, for example "bg/title.png". Returns null when the pack or
	 * entry is unknown, the entry is not imported or lies outside the pack file, the open fails,
	 * or the read comes up short.
	 */
	private byte[] getDataPack(String filename) {
		byte[] data = null;
		String f[] = filename.split("/");
		PackManager pack = packManager.get(f[0]);
		if (pack != null) {
			PackManager.FD fd = pack.getFD(f[1]);
			if (fd != null) {
				if (pack.isImported(fd.id) && isWithinPack(fd)) {
					if (fd.open()) {
						data = new byte[fd.size];
						int len = fd.read(data, 0, fd.size);
						fd.close();
						// A short read, say 100 of 120 bytes, drops the whole buffer.
						if (len != fd.size) {
							data = null;
						}
					}
				}
			}
		}

		return data;
	}

	private boolean isWithinPack(PackManager.FD fd) {
		// Adds in long so a large offset cannot wrap: 2,000,000,000 + 500,000,000 is compared as
		// 2.5 billion, not a negative int.
		return fd.offset >= 0 && fd.size >= 0
			&& (long)fd.offset + fd.size <= new File(fd.packname).length();
	}

	// Copy to App space
	public String copyFilePack(String filename) {
		// Writes the decoded entry into the internal files directory under its entry name. The
		// path is returned once the pack is registered; null when storage is unmounted, the pack
		// is unknown or closing the output fails.
		String result = null;
		if (checkSDCard()) {
			String savefile = null;
			String f[] = filename.split("/");
			savefile = context.getFilesDir().getPath()+"/"+f[1];
			PackManager pack = packManager.get(f[0]);
			if (pack != null) {
				result = savefile;
				PackManager.FD fd = pack.getFD(f[1]);
				if (fd != null) {
					if (fd.open()) {
						OutputStream out = null;
						byte [] buffer = new byte[4096];
						try {
							out = new FileOutputStream(savefile);
							int len;
							// The loop ends when FD.read returns -1 at the end of the entry or
							// after an error.
							while ((len=fd.read(buffer, 0, buffer.length)) > 0) {
								out.write(buffer, 0, len);
							}
						}
						catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						catch (IOException e) {
							e.printStackTrace();
						}
						finally {
							if (out != null) {
								try
								{
									out.close();
								}
								catch(IOException e) {
									e.printStackTrace();
									result = null;
								}
							}
							fd.close();
						}
					}
				}
			}
		}

		return result;
	}

	// Copy to App space
	public String copyFilePack2(String filename) {
		// Copies raw resource bytes without any XOR step. The resource is found by
		// FilePath.getName, while the target file uses the whole filename. Returns null when there
		// is no such resource.
		String result = null;
		String savefile = null;
		savefile = context.getFilesDir().getPath()+"/"+filename;

		Resources res = context.getResources();
		int id = res.getIdentifier(FilePath.getName(filename), "raw", context.getPackageName());
		if (id != 0) {
			result = savefile;
			InputStream in = null;
			OutputStream out = null;
			byte[] buffer = new byte[4096];
			try
			{
				in = res.openRawResource(id);
				out = new FileOutputStream(savefile);
				int len;
				while ((len = (in.read(buffer))) > 0) {
					out.write(buffer, 0, len);
				}
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				if (in != null) {
					try
					{
						in.close();
					}
					catch(IOException e) {
						e.printStackTrace();
						result = null;
					}
				}
				if (out != null) {
					try
					{
						out.close();
					}
					catch(IOException e) {
						e.printStackTrace();
						result = null;
					}
				}
			}
		}
		
		return result;
	}
	
	// fd(RandomAccessFile)
	public RandomAccessFile openPack(String filename) throws FileNotFoundException {
		// The returned handle is opened read-write and positioned at the entry's first byte, whose
		// bytes are still XOR-coded; the caller must close it.
		String f[] = filename.split("/");
		return openPack(f[0],f[1]);
	}

	public RandomAccessFile openPack(String packname, String filename) throws FileNotFoundException {
		PackManager pack = packManager.get(packname);
		if (pack != null) {
			return pack.openFile(filename, "rw");
		}
		else {
			throw new FileNotFoundException();
		}
	}

	/**
	 * Changes only the in-memory flag, with nothing written to the pack file, whereas
	 * deleteFilePack writes the flag byte to disk.
	 */
	public void setImportedFlagPack(String filename) {
		String f[] = filename.split("/");
		setImportedFlagPack(f[0],f[1]);
	}

	public void setImportedFlagPack(String packname, String filename) {
		PackManager pack = packManager.get(packname);
		if (pack != null) {
			int id = pack.getFileId(filename);
			if (id != -1) {
				pack.setImported(id);
			}
		}
	}
	
	// delete file
	public void deleteFilePack(String filename) {
		String f[] = filename.split("/");
		deleteFilePack(f[0],f[1]);
	}

	public void deleteFilePack(String packname, String filename) {
		PackManager pack = packManager.get(packname);
		if (pack != null) {
			pack.deleteFile(filename);
		}
	}
	
	// check exists file
	public int isFileExistsPack(String filename) {
		// The first check of an entry may read its flag byte from the pack file through
		// isImported.
		int rc = FileExists;
		String f[] = filename.split("/");
		PackManager pack = packManager.get(f[0]);
		if (pack != null) {
			int id = pack.getFileId(f[1]);
			LogUtil.log("isFileExistsPack:"+f[0]+","+f[1]+",id:"+id);
			if (id != -1) {
				if (pack.isImported(id)) {
					LogUtil.log("FileExists");
					rc = FileExists;
				}
				else {
					LogUtil.log("FileNotImported");
					rc = FileNotImported;
				}
			}
			else {
				rc = FileNotExists;
			}
		}
		else {
			rc = FileNotExists;
		}

		return rc;
	}

	public String[] getFileList(String packname) {
		// Assumes the pack is registered.
		PackManager pack = packManager.get(packname);
		return pack.getFileList();
	}
	
	public String getVersionPack(String filename) {
		String f[] = filename.split("/");
		PackManager pack = packManager.get(f[0]);
		if (pack != null) {
			return pack.getVersion();
		}
		return null;
	}
	
	public String getVersionPack2(String filename) {
		String header = null;
		filename = storagePath + filename;
		
		DataInputStream in = null;
		try {
			byte[] buf = new byte[4];
			in = new DataInputStream(new FileInputStream(filename));
	
			// The first read skips the 4-byte id and the second keeps bytes 4 to 7, the same
			// version field PackManager.initialize reads.
			in.read(buf);
			in.read(buf);
			header = new String(buf);
		}
		catch(FileNotFoundException e) {
			e.printStackTrace();
		}
		catch(IOException e) {
			e.printStackTrace();
		}
		
		return header;
	}
		
	/**
	 * "bgm.ogg" with ".snd" gives "bgm.snd", and "bgm" gives "bgm.snd".
	 */
	private String changeExtension(String str, String ext)
	{
		int index = str.lastIndexOf('.');
		if (index >= 0)
		{
			str = str.substring(0,index) + ext;
		}
		else
		{
			str += ext;
		}
		
		return str;
	}
	
	/**
	 * XORs each byte with 0x19 in place and returns the same array; null passes through.
	 */
	private byte[] decodeBuffer(byte[] buffer)
	{
		if (buffer != null) {
			for(int i=0; i<buffer.length; i++) buffer[i] = (byte)(buffer[i]^0x19);
		}
		
		return buffer;
	}
	
	/**
	 * One header-file and pack-file pair. The header file holds a 32-byte header followed by
	 * 32-byte records, and the first byte of each entry's region in the pack marks whether it is
	 * imported.
	 */
	class PackManager {
		private static final int FileNameLength = 23;
		private static final int EncryptCode = 0xa7;
		/**
		 * 0xa7 is repeated in all four bytes, so one int XOR decodes each byte of a value read
		 * with readInt.
		 */
		private static final int EncryptCodeDWORD = 0xa7a7a7a7;
		private static final int FileTableSize = 32;
		private static final int HeaderSize = 32;
		private static final int PackID = 0x6d6b7000;	// "mkp\0"
	
		/**
		 * Per-entry flag cache: NoCheck until the flag byte has been read from the pack.
		 */
		private static final int NoCheck = 0;
		private static final int Imported = 1;
		private static final int NotImported = 2;

		private static final int StatusNoError = 0;
		private static final int StatusNotFound = 1;
		private static final int StatusNotImported = 2;
	
		class Header {
			int id;
			String version;
			int headersize;
			int filesize;
			int count;
		}
		
		class FileTable {
			int offset;
			int size;
			int length;
			String name;
			int imported;
		}
		
		private Header header;
		private FileTable[] filetable;

		private String headername;
		private String packname;
		private RandomAccessFile stream;
		private int progressSize;
		private int progressSizeMax;
		private int status;
		/**
		 * Cursor for the open, read, close sequence; a PackManager has only one such stream at a
		 * time.
		 */
		private int filePointer;
		private int fileId;

		private PackManager() {
		}
		
		/**
		 * Header layout: id, 4 version bytes, headersize, filesize, count and three ignored ints,
		 * 32 bytes in all.
		 */
		private void initialize(String filename) throws FileNotFoundException, IOException {
			headername = storagePath + filename + HeaderExt;
			packname = storagePath + filename + PackExt;
			
			header = new Header();
			
			DataInputStream in = null;

			try {
				byte[] buf = new byte[4];

				in = new DataInputStream(new FileInputStream(headername));
			
				header.id = in.readInt();
				in.read(buf);
				header.version = new String(buf);
				header.headersize = in.readInt();
				header.filesize = in.readInt();
				header.count = in.readInt();
			
				in.readInt();
				in.readInt();
				in.readInt();
			
				// With any other id, filetable stays null.
				if (header.id == PackID) {
					try {
						byte buffer[] = new byte[FileNameLength];
						
						// A 352-byte header file allows at most (352 - 32) / 32 = 10 records, so a
						// corrupt count cannot ask for more records than the file could hold.
						if (header.count < 0 || header.count > (new File(headername).length() - HeaderSize) / FileTableSize) {
							throw new IOException("invalid file count");
						}
						filetable = new FileTable[header.count];
						for (int i=0; i<header.count; i++) {
							filetable[i] = new FileTable();
							// Each record is offset (4), size (4), name length (1) and name (23)
							// bytes, which gives 32.
							filetable[i].offset = in.readInt() ^ EncryptCodeDWORD;
							filetable[i].size = in.readInt() ^ EncryptCodeDWORD;
							filetable[i].length = in.read() ^ EncryptCode;
							in.read(buffer);
							for(int j=0; j<buffer.length; j++) buffer[j] = (byte)(buffer[j] ^ EncryptCode);
							// The name takes the record's length byte; a name whose first decoded
							// byte is zero stays null.
							if (buffer[0] != 0) filetable[i].name = new String(buffer,0,filetable[i].length);
						}
					}
					catch (Exception e) {
						// A read error mid-table is only logged; the records read so far stay and
						// the later slots are null.
						e.printStackTrace();
					}
				}
			}
			catch(FileNotFoundException e)
			{
				// Only FileNotFoundException reaches the caller; other IOExceptions are logged, so
				// callers still register the pack.
				throw e;
			}
			catch(IOException e)
			{
				e.printStackTrace();
				if(in != null) {
					try
					{
						in.close();
					}
					catch(IOException ex) {
						e.printStackTrace();
					}
				}
			}
		}
		
		/**
		 * Binary search by exact, case-sensitive compareTo, so the records must be sorted that
		 * way. Searching "c" in a, b, c: m=1 gives x>0, so l=2; m=2 matches and returns 2.
		 */
		private int getFileId(String filename) {
			int l, u, m, x;
	
			l = 0;
			u = filetable.length - 1;
			while(l <= u) {
				m = (l + u) / 2;
				
				x = filename.compareTo(filetable[m].name);
				if(x == 0) {
					return m;
				}
				else if(x > 0) {
					l = m + 1;
				}
				else {
					u = m - 1;
				}
			}
			return -1;
		}
		
		public String getFilename(int index) {
			if ( index >= 0 && index < header.count ) {
				return filetable[index].name;
			}
			else {
				return null;
			}
		}
		
		/**
		 * Copies the entry's position and size into a new FD without opening any stream.
		 */
		private FD getFD(String filename) {
			FD info = null;
			
			int id = getFileId(filename);
			
			if (id != -1) {
				info = (new FD());
				info.packname = packname;
				info.id = id;
				info.offset = filetable[id].offset;
				info.size = filetable[id].size;
				info.stream = null;
			}
			
			return info;
		}
		
		private String[] getFileList() {
			String[] files = new String[filetable.length];
			for (int i=0; i<filetable.length; i++) files[i] = filetable[i].name;
			return files;
		}
		
		/**
		 * Independent reader over one entry with its own file handle, so it never disturbs the
		 * PackManager's stream or fileId.
		 */
		class FD {
			int id = -1;
			String packname;
			int offset;
			int size;
			int pointer;
			
			RandomAccessFile stream;
			
			/**
			 * False when id is -1 or opening or seeking fails.
			 */
			boolean open() {
				boolean rc = false;
				if (id != -1) {
					try {
						stream = new RandomAccessFile(packname, "rw");
						stream.seek(offset);
						pointer = 0;
						rc = true;
					}
					catch(IOException e) {
						e.printStackTrace();
					}
				}
				return rc;
			}

			int read(byte[] buffer, int offs, int len) {
				int returnLength = -1;
				
				try {
					if (stream != null) {
						if (pointer >= size) return -1;
						
						int readLen = len;
						// Clamps to the bytes left in the entry: with size 10, pointer 8 and len
						// 4096, readLen is 2.
						if (size - pointer < readLen) readLen = size - pointer;
						
						returnLength = stream.read(buffer, 0, readLen);
						pointer += returnLength;

						for(int i=0; i<returnLength; i++) buffer[i] = (byte)(buffer[i] ^ EncryptCode);
					}
				}
				catch(IOException e) {
					e.printStackTrace();

					try {
						if (stream != null) stream.close();
					}
					catch(IOException ex) {
						ex.printStackTrace();
					}
					finally {
						stream = null;
					}
				}

				return returnLength;
			}

			void close() {
				try
				{
					if (stream != null) stream.close();
				}
				catch(IOException e) {
					e.printStackTrace();
				}
				finally {
					stream = null;
				}
			}
		}
		
		/**
		 * Resets the stream, fileId and status first; after a false return, status records whether
		 * the entry was missing or not imported.
		 */
		private boolean open(String filename) {
			boolean rc = false;

			stream = null;
			fileId = -1;
			status = StatusNoError;

			if ((fileId = getFileId(filename)) == -1) {
				LogUtil.log("PackManager#open:StatusNotFound");
				status = StatusNotFound;
			}
			else if (filetable[fileId].imported == NotImported) {
				LogUtil.log("PackManager#open:StatusNotImported");
				status = StatusNotImported;
			}
			else {
				try {
					stream = new RandomAccessFile(packname, "r");
					stream.seek(filetable[fileId].offset);

					if (filetable[fileId].imported == NoCheck) {
						// Reads the flag byte once, then seeks back so reading starts at the
						// entry's first byte.
						filetable[fileId].imported = (stream.readByte() != 0 ? Imported : NotImported);
						stream.seek(filetable[fileId].offset);
					}

					if (filetable[fileId].imported == Imported) {
						filePointer = 0;
						rc = true;
					}
					else {
						status = StatusNotImported;
					}
				}
				catch(FileNotFoundException e) {
					e.printStackTrace();
				}
				catch(IOException e) {
					e.printStackTrace();

					try {
						if (stream != null) stream.close();
					}
					catch(IOException ex) {
						ex.printStackTrace();
					}
					finally {
						stream = null;
					}
				}
			}

			return rc;
		}

		private int read(byte[] buffer) {
			int returnLength = -1;

			try {
				if (stream != null) {
					// Bounds come from the entry chosen by fileId.
					if (filePointer >= filetable[fileId].size) return -1;
					int readLen = buffer.length;
					if (filetable[fileId].size - filePointer < readLen) readLen = filetable[fileId].size - filePointer;

					returnLength = stream.read(buffer, 0, readLen);
					filePointer += returnLength;

					for(int i=0; i<returnLength; i++) buffer[i] = (byte)(buffer[i] ^ EncryptCode);
				}
			}
			catch(IOException e) {
				e.printStackTrace();

				try {
					if (stream != null) stream.close();
				}
				catch(IOException ex) {
					ex.printStackTrace();
				}
				finally {
					stream = null;
				}
			}
			
			return returnLength;
		}
		
		private void close() {
			try
			{
				if (stream != null) stream.close();
			}
			catch(IOException e) {
				e.printStackTrace();
			}
			finally {
				stream = null;
			}
		}

		/**
		 * Also assigns fileId, the field read() uses for its bounds.
		 */
		private RandomAccessFile openFile(String filename, String mode) throws FileNotFoundException {
			if ((fileId = getFileId(filename)) == -1) {
				throw new FileNotFoundException();
			}

			RandomAccessFile fd = null;
			try {
				fd = new RandomAccessFile(packname, "rw");
				fd.seek(filetable[fileId].offset);
			}
			catch(IOException e) {
				e.printStackTrace();
			}
			return fd;
		}
		
		// Mark the file as not imported
		private void deleteFile(String filename) {
			// Writes 0 as the entry's flag byte; the in-memory flag changes only after that write
			// succeeds.
			int id = getFileId(filename);
			if (id != -1) {
				RandomAccessFile fd = null;
				try {
					fd = new RandomAccessFile(packname, "rw");
					fd.seek(filetable[id].offset);
					fd.writeByte(0);
					filetable[id].imported = NotImported;
				}
				catch(IOException e) {
					e.printStackTrace();
				}
				finally {
					if (fd != null) {
						try
						{
							fd.close();
						}
						catch(IOException e) {
							e.printStackTrace();
						}
					}
				}
		
			}
		}
		
		// open FD(RandomAccessFile)
		public RandomAccessFile openPack() {
			// Read-only handle to the whole pack, positioned at byte 0.
			RandomAccessFile fd = null;
			try {
				fd = new RandomAccessFile(packname, "r");
			}
			catch(IOException e) {
				e.printStackTrace();
			}
			return fd;
		}
		
		private void setImported(int id) {
			filetable[id].imported = Imported;
		}
		
		// Check Imported
		public boolean isImported(int id) {
			// Reads the flag byte on first use and caches it. If that read fails, the flag stays
			// NoCheck, the call returns false and the next call tries again.
			if (filetable[id].imported == NoCheck) {
				RandomAccessFile fd = null;
				try {
					fd = new RandomAccessFile(packname, "r");
					fd.seek(filetable[id].offset);
					if (fd.readByte() != 0) {
						filetable[id].imported = Imported;
					}
					else {
						filetable[id].imported = NotImported;
					}
				}
				catch(FileNotFoundException e) {
					e.printStackTrace();
				}
				catch(IOException e) {
					e.printStackTrace();
				}
				finally {
					try {
						if (fd != null) fd.close();
					}
					catch(IOException e) {
						e.printStackTrace();
					}
				}
			}
			return (filetable[id].imported == Imported ? true : false);
		}
		
		public boolean isImported(RandomAccessFile fd, int id) {
			// Uses the caller's handle and leaves it one byte past the entry's start.
			if (filetable[id].imported == NoCheck) {
				try {
					LogUtil.log(filetable[id].name);
					fd.seek(filetable[id].offset);
					if (fd.readByte() != 0) {
						filetable[id].imported = Imported;
					}
					else {
						filetable[id].imported = NotImported;
					}
				}
				catch(FileNotFoundException e) {
					e.printStackTrace();
				}
				catch(IOException e) {
					e.printStackTrace();
				}
			}
			return (filetable[id].imported == Imported ? true : false);
		}
		
		private int getStatus() {
			return status;
		}
		
		public String getVersion() {
			return header.version;
		}
		
		private int getProgressSizeMax() {
			return progressSizeMax;
		}
		private int getProgressSize() {
			return progressSize;
		}
		public int getCountHeader() {
			return header.count;
		}
	}

	/**
	 * One slot: each put replaces the previous name and buffer.
	 */
	private class StorageCache {
		public String filename;
		public byte[] data;
		
		public void put(String filename, byte[] data) {
			this.filename = filename;
			this.data = data;
		}
		
		public byte[] get(String filename) {
			if (this.filename != null && this.filename.equals(filename)) return data;
			return null;
		}
	}

	/**
	 * Counts lines by the same rules as loadTextSub2: "" gives 0, "a\r\n" gives 1, and "a\r\rb"
	 * gives 3 ("a", "", "b").
	 */
	private int getLineCount(byte[] buf, int length) {
		int lc = 0, bufptr = 0;

		while (bufptr < length) {
			// skip to end of line
			lc++;
			while (bufptr < length && buf[bufptr] != '\n' && buf[bufptr] != '\r') bufptr++;
			
			// not at EOF
			if (bufptr < length) {
				// skip CR, CRLF or LF
				if (buf[bufptr] == '\r') {
					bufptr++;
					if (bufptr < length && buf[bufptr] == '\n') bufptr++;
				}
				else if (buf[bufptr] == '\n') {
					bufptr++;
				}
			}
		}
		return lc;
	}

}
