/*
 * Keeps a map from ad id to a boolean flag, mirrored in a comma-separated file in the app cache
 * directory. The constructor loads the file if it exists. checkAdId adds unseen ids, and
 * changeFlag and delWriteFile append map entries back to the file. Lines are only ever appended,
 * and readFile lets the last line for an id win because each put overwrites.
 */
package com.talrevex.object.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CacheFile {

	private Map<String, Boolean> mapFlag;
	private File file;

	public CacheFile(Context context, String fileName) {
		file = new File(context.getCacheDir(), fileName);
		if (file.exists()) {
			readFile();
		} else {
			if (mapFlag == null) {
				mapFlag = new HashMap<String, Boolean>();
			}
		}
	}

	public void delFile() {
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Returns the stored flag for a known id. An unseen id, including any id while the map is
	 * empty, is stored as Boolean.valueOf(flag), appended to the file and reported as true
	 * whatever flag holds.
	 */
	public boolean checkAdId(String adId, String flag) {
		if (mapFlag == null) {
			mapFlag = new HashMap<String, Boolean>();
		}
		
		if (mapFlag.size() == 0) {
			mapFlag.put(adId, Boolean.valueOf(flag));
			writeFile(adId, flag);
			return true;
		} 
		
		if (mapFlag.containsKey(adId)) {
			return mapFlag.get(adId);
		} else {
			mapFlag.put(adId, Boolean.valueOf(flag));
			writeFile(adId, flag);
			return true;
		}
		
	}

	/**
	 * Ids not in the map are ignored. Otherwise every entry, not just the changed one, is
	 * appended, and the file is opened once per entry.
	 */
	public void changeFlag(String adId, boolean flag) {
		if (mapFlag != null && mapFlag.containsKey(adId)) {
			mapFlag.put(adId, flag);
			Iterator<String> key = mapFlag.keySet().iterator();
			while (key.hasNext()) {
				Object adKey = key.next();
				try {
					BufferedWriter bw = new BufferedWriter(new FileWriter(
							file, true));
					String v = adKey + "," + mapFlag.get(adKey);
					bw.write(v);
					bw.newLine();
					bw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Appends every entry except adId; nothing is removed from the map or from lines already in
	 * the file.
	 */
	public void delWriteFile(String adId) {
		if (mapFlag != null && mapFlag.containsKey(adId)) {
			Iterator<String> key = mapFlag.keySet().iterator();
			while (key.hasNext()) {
				Object adKey = key.next();
				if (!adKey.equals(adId)) {
					try {
						BufferedWriter bw = new BufferedWriter(new FileWriter(
								file, true));
						String v = adKey + "," + mapFlag.get(adKey);
						bw.write(v);
						bw.newLine();
						bw.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Boolean.valueOf reads anything but "true" (ignoring case) as false. A line without a comma
	 * throws inside the loop; the catch-all stops reading there and keeps the entries already
	 * loaded.
	 */
	public void readFile() {
		if (mapFlag == null) {
			mapFlag = new HashMap<String, Boolean>();
		}

		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			String line;
			while (null != (line = br.readLine())) {
				String v[] = line.split(",");
				mapFlag.put(v[0], Boolean.valueOf(v[1]));
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void writeFile(String adId, String flag) {
		BufferedWriter bw;
		try {
			bw = new BufferedWriter(new FileWriter(file, true));
			String v = adId + "," + flag;
			bw.write(v);
			bw.newLine();
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
