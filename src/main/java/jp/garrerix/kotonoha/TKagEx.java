/*
 * Builds character sprites by drawing two part images onto a blank bitmap, using layout tables
 * loaded once when the object is created. The constructor keeps the context as the Avg, then reads
 * charlevel.csv, charinit.csv and one "chr<entry>.txt" per infotable entry through avg.tstorage.
 * Part positions and sizes are multiplied by the screen's canvasScale. getImage takes a spec
 * "chr,pose,part1,part2", finds the ChrInfo stored under "chr_pose", makes a bitmap of that
 * ChrInfo's size and draws both parts at their stored offsets.
 */
package jp.garrerix.kotonoha;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TKagEx
{
	/**
	 * Each entry names one chr/pose layout: it is the suffix of the file "chr<entry>.txt" and the
	 * chrInfo key that getImage builds as "chr_pose".
	 */
	private final static String[] infotable =
		{
		"00_0", "00_1", "01_0", "01_1", "01_2", "02_0", "02_1", "02_2", "02_3", "02_4",
		"03_0", "03_1", "03_2", "04_0", "04_1", "04_2", "05_0", "05_1", "06_0", "06_1",
		"06_2", "06_3", "07_0", "07_1", "07_2", "08_0", "08_1", "09_0", "09_1", "09_2",
		"09_3", "10_0", "10_1", "10_2", "10_3", "10_4", "10_5", "11_0", "11_1", "11_2",
		"11_3", "12_0", "12_1", "12_2"
	};
	
	public final static float leveloffset[] = 
		{ 0.375f, 0.5625f, 0.45f, 9.0f };
	public final static float imgscale[] =
		{ 0.375f, 0.5625f, 0.75f, 1.0f };

	private Avg		avg;
	public Map<String, ChrInfo> chrInfo;
	public CharLevel charLevel;
	public CharInit charInit;

	/**
	 * コンストラクタ
	 * 
	 */
	public TKagEx(Context context)
	{
		// This must run before the inner classes below are created, because their constructors
		// read avg.tstorage and avg.tScreenStatus.
		avg = (Avg) context;

		// 文字情報取得
		chrInfo = new HashMap<String, ChrInfo>();
		charLevel = new CharLevel();
		charInit = new CharInit();
		// Every layout is loaded now, so getImage only ever does map lookups.
		for (int i = 0; i < infotable.length; i++)
		{
			chrInfo.put(infotable[i], new ChrInfo(infotable[i]));
		}
	}

	public Bitmap getImage(String filename)
	{
		// Expects at least four comma-separated fields: character, pose, then the status keys of
		// the two parts, in drawing order.
		String p[] = filename.split(",");

		String chr = p[0];
		String pose = p[1];

		// For example "05,1,A,B" looks up "05_1".
		ChrInfo info = chrInfo.get(chr + "_" + pose);

		Bitmap bm = null;
		Canvas cs = null;
		try
		{
			bm = Bitmap.createBitmap(info.width, info.height, Bitmap.Config.ARGB_8888);
			cs = new Canvas(bm);
		}
		catch (OutOfMemoryError e1)
		{
			// メモリ不足のため、画像の生成に失敗した
			System.gc();

			try
			{
				// ARGB_4444 uses 2 bytes per pixel instead of 4, so this retry needs half the
				// memory. If it fails too, the caller gets null.
				bm = Bitmap.createBitmap(info.width, info.height, Bitmap.Config.ARGB_4444);
				cs = new Canvas(bm);
			}
			catch (OutOfMemoryError e2)
			{
				// メモリ不足
				return null;
			}
		}

		// 手 描画
		Bitmap handImage = null;
		ChrInfo.Status s1 = info.getStatus(p[2]);
		
		// The part's number n picks the file. For chr "05", pose "1" and n = 2, the name is
		// "chr/chr05_1_2.img".
		handImage = avg.tstorage.loadImage(info.getFilename(chr, pose, s1.n), false);
		if (handImage == null)
		{
			// 画像がない場合は何もせずに戻る
			return bm;
		}

		ChrInfo.Status s2 = info.getStatus(p[3]);

		Bitmap faceImage = null;
		faceImage = avg.tstorage.loadImage(info.getFilename(chr, pose, s2.n), false);
		if (faceImage == null)
		{
			// 画像がない場合は何もせずに戻る
			handImage.recycle();
			return bm;
		}

		// The second part is drawn after the first, so it covers the first where they overlap.
		cs.drawBitmap(handImage, s1.x, s1.y, null);
		cs.drawBitmap(faceImage, s2.x, s2.y, null);

		if (handImage != null)
		{
			handImage.recycle();
			handImage = null;
		}
		if (faceImage != null)
		{
			faceImage.recycle();
			faceImage = null;
		}

		return bm;
	}

	public class ChrInfo
	{
		public int width;
		public int height;

		public int facex;
		public int facey;

		public Map<String, Status> status;

		/**
		 * Reads the tab-separated layout rows. Rows starting with '0' describe one part. A row
		 * starting with a tab gives the full sprite size. If the file is missing, width and height
		 * stay 0 and status stays empty.
		 */
		public ChrInfo(String numback)
		{
			status = new HashMap<String, Status>();

			float scale = avg.tScreenStatus.canvasScale;
			
			List<String> list = avg.tstorage.loadText("chr" + numback + ".txt");
			if (list == null)
			{
				return;
			}
			
			for (int i = 0; i < list.size(); i++)
			{
				String line = list.get(i);
				char c = line.charAt(0);

				if (c == '0')
				{
					String p[] = line.split("\t");

					String key = p[1];
					// Screen-dependent values are scaled and then truncated. With scale 0.5, a raw
					// 101 becomes 50.
					int x = (int) (scale * Integer.parseInt(p[2]));
					int y = (int) (scale * Integer.parseInt(p[3]));
					int w = (int) (scale * Integer.parseInt(p[4]));
					int h = (int) (scale * Integer.parseInt(p[5]));
					// The image number in column 9 is not scaled, because it is used only to build
					// the file name.
					int n = Integer.parseInt(p[9]);

					if ("顔原点".equals(key))
					{
						facex = x;
						facey = y;
					}
					else
					{
						// If a key appears twice, the later row replaces the earlier one.
						status.put(key, new Status(x, y, w, h, n));
					}
				}
				else if (c == '\t')
				{
					String p[] = line.split("\t");
					width = (int) (scale * Integer.parseInt(p[4]));
					height = (int) (scale * Integer.parseInt(p[5]));
				}
			}
		}

		public Status getStatus(String key)
		{
			return status.get(key);
		}

		public String getFilename(String chr, String pose, int num)
		{
			return "chr/chr" + chr + "_" + pose + "_" + num + ".img";
		}
		
		public class Status
		{
			int x;
			int y;
			int w;
			int h;
			int n;

			public Status(int x, int y, int w, int h, int n)
			{
				this.x = x;
				this.y = y;
				this.w = w;
				this.h = h;
				this.n = n;
			}
		}
	}

	public class CharInit
	{
		Map<String, List<Params> >  charInit;
		class Params
		{
			int xoffset;
			int yoffset;
			int facezoom;
			int facexoff;
			int faceyoff;
			int emorev;

			public Params(int xoffset, int yoffset, 
				int facezoom, 
				int facexoff, int faceyoff)
				{
					this.xoffset = xoffset;
					this.yoffset = yoffset;
					this.facezoom = facezoom;
					this.facexoff = facexoff;
					this.faceyoff = faceyoff;
				}
		}
		/**
		 * Lines starting with '#' are skipped. Column 1 is not read. Rows that share a key in
		 * column 0 are added to one list in file order.
		 */
		public CharInit()
		{
			charInit =  new HashMap<String, List<Params> >();

			List<String> list = avg.tstorage.loadText("charinit.csv");
			if (list == null)
			{
				return;
			}
			
			// 読み込み
			for (int i = 0; i < list.size(); i++)
			{
				String line = list.get(i);
				char c = line.charAt(0);

				if (c == '#')
				{
					continue;
				}

				String p[] = line.split(",");

				String ch	= p[0].trim();
				int xoffset	= Integer.parseInt(p[2].trim());
				int yoffset	= Integer.parseInt(p[3].trim());
				int facezoom= Integer.parseInt(p[4].trim());
				int facexoff= Integer.parseInt(p[5].trim());
				int faceyoff= Integer.parseInt(p[6].trim());
				Params cp = new Params(
					xoffset, yoffset, facezoom, facexoff, faceyoff);
				List<Params> pl;
				
				if (charInit.containsKey(ch))
				{
					pl = charInit.get(ch);
				}
				else
				{
					pl = new ArrayList<Params>();
					charInit.put(ch, pl);
				}
				
				pl.add(cp);
				
			}
		}
	}


	public class CharLevel
	{
		Map<String, List<TPoint[]>>  charLevel;

		/**
		 * Each row gives four points from columns 2–9 as (x, y) pairs. Lines starting with '#' are
		 * skipped. Rows that share a key are added to one list in file order.
		 */
		public CharLevel()
		{
			charLevel = new HashMap<String, List<TPoint[]> >();

			List<String> list = avg.tstorage.loadText("charlevel.csv");
			if (list == null)
			{
				return;
			}

			// 保存
			for (int i = 0; i < list.size(); i++)
			{
				String line = list.get(i);
				char c = line.charAt(0);

				if (c == '#')
				{
					continue;
				}

				String p[] = line.split(",");
				String key = p[0].trim();

				// 基準点 のセット
				TPoint[] point = new TPoint[] 
				{
					new TPoint(Integer.parseInt(p[2].trim()), Integer.parseInt(p[3].trim())),
					new TPoint(Integer.parseInt(p[4].trim()), Integer.parseInt(p[5].trim())),
					new TPoint(Integer.parseInt(p[6].trim()), Integer.parseInt(p[7].trim())),
					new TPoint(Integer.parseInt(p[8].trim()), Integer.parseInt(p[9].trim())),
				};

				List<TPoint[]> lp;
				
				if (charLevel.containsKey(key))
				{
					lp = charLevel.get(key);
				}
				else
				{
					lp = new ArrayList<TPoint[]>();
					charLevel.put(key, lp);
				}
				
				lp.add(point);
			}
		}
	}


}
