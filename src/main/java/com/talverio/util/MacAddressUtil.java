/*
 * Reads the device's hardware address as uppercase text. It tries the wlan0 interface through a
 * cat process first and the eth0 sysfs file second, and returns an empty string when both fail.
 */
package com.talverio.util;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;

public class MacAddressUtil {

	public static String readMacAddress(){
		
		String macAddress = "";
		
		try {
			java.lang.Process process = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
			InputStreamReader ir = new InputStreamReader(process.getInputStream());
			LineNumberReader input = new LineNumberReader(ir);
			String line="";
			while (line != null) {
				// Only the first line is kept because the loop breaks on it; if the process prints
				// nothing, the result stays empty.
				line = input.readLine();
				if (line != null) {
					macAddress = line.trim().toUpperCase();
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(macAddress == null || "".equals(macAddress)) {
			try {
				// Seventeen characters is the length of six colon-separated hex pairs, which drops
				// any trailing newline; a shorter file makes substring throw, and that is caught
				// below.
				macAddress = readFileToString("/sys/class/net/eth0/address").toUpperCase().substring(0, 17);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		
		return macAddress;
	}
	
	public static String readFileToString(String path) throws IOException {
		
		Reader in = new FileReader(path);
        String contents = readAll(in);
        in.close();
        return contents;
    }
	
   public static String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        while (true) {
            // Reads 4096-char chunks until read returns -1 at the end of the stream.
            int len = rd.read(buf);
            if (len < 0) {
                break;
            }
            sb.append(buf, 0, len);
        }
        return sb.toString();
    }
}
