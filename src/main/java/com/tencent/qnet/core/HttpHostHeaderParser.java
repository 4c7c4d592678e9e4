/*
 * Extracts the destination host name from the first bytes a client sends on a connection. The
 * first byte chooses between reading the Host header of a plain-text HTTP request and reading the
 * server_name extension of a TLS ClientHello. parseHost is the entry point: it dispatches to
 * getHttpHost or getSNI, catches any exception from either, and returns null whenever no host is
 * found. The decodeString helper rebuilds each literal that the parsers compare against, split on
 * or log.
 */
package com.tencent.qnet.core;

import com.tencent.qnet.tcpip.CommonMethods;

import java.util.Locale;

public class HttpHostHeaderParser {
	/**
	 * Only buffer[offset] picks the parser. The listed letters are the initials of the HTTP
	 * methods and 0x16 is the TLS handshake record type, so any other first byte yields null
	 * without reading further.
	 */
	public static String parseHost(byte[] buffer, int offset, int count) {
		try{
			switch (buffer[offset]) {
			case 'G'://GET
			case 'H'://HEAD
			case 'P'://POST, PUT
			case 'O'://OPTIONS
			case 'D'://DELETE
			case 'T'://TRACE
			case 'C'://CONNECT
				return getHttpHost(buffer, offset, count);

			case 0x16://SSL
				return getSNI(buffer, offset, count);
			}
		} catch(Exception e) {
			// Malformed input, such as an index past the end of the array, lands here and is
			// logged, and the method then falls through to return null.
			e.printStackTrace();
			LocalVpnService.Instance.writeLog(decodeString("".toCharArray()).intern(),e);
		}
		return null;
	}

	static String getHttpHost(byte[] buffer, int offset, int count) {
		String headerString = new String(buffer, offset, count);
		String[] headerLines = headerString.split(decodeString("".toCharArray()).intern());
		String hostLine = headerLines[0];
		boolean isHttpMethodLine = hostLine.startsWith(decodeString("".toCharArray()).intern());
		if(!isHttpMethodLine){
			isHttpMethodLine = hostLine.startsWith(decodeString("".toCharArray()).intern());
			if(!isHttpMethodLine){
			isHttpMethodLine = hostLine.startsWith(decodeString("".toCharArray()).intern());
			if(!isHttpMethodLine){
			isHttpMethodLine = hostLine.startsWith(decodeString("".toCharArray()).intern());}}
		}
		if (!isHttpMethodLine) {
			return null;
		}

		for (int i = 1; i < headerLines.length; i++) {
			String pair = headerLines[i];
			String[] pairString = pair.split(decodeString("".toCharArray()).intern());
			// Only lines that split into exactly two parts are considered. The name is lowercased
			// with the English locale and trimmed, so the comparison ignores case and surrounding
			// spaces, and the first match wins.
			if (pairString.length == 2) {
				String name = pairString[0].toLowerCase(Locale.ENGLISH);
				name = name.trim();
				String value = pairString[1].trim();
				if (decodeString("".toCharArray()).intern().equals(name)) {
					return value;
				}
			}
		}

		return null;
	}


	static String getSNI(byte[] buffer, int offset, int count) {
		int limit = offset + count;

		//TLS Client Hello
		if (count > 43 && buffer[offset] == 0x16) {

			//Skip 43 byte header
			offset += 43;

			//sessionID
			if (offset + 1 > limit) {
				return null;
			}
			// Lengths are masked to unsigned values, so a session ID length byte of 0xE0 reads as
			// 224, not -32. Each read is preceded by a check that the field lies before limit.
			int sessionIDLength = buffer[offset++] & 0xFF;
			offset += sessionIDLength;

			//cipherSuites
			if (offset + 2 > limit) {
				return null;
			}
			int cipherSuitesLength = CommonMethods.readShort(buffer, offset) & 0xFFFF;
			offset += 2;
			offset += cipherSuitesLength;

			//compressionMethods
			if (offset + 1 > limit) {
				return null;
			}
			int compressionMethodLength = buffer[offset++] & 0xFF;
			offset += compressionMethodLength;
			// Reaching limit right after the compression methods means the hello carries no
			// extensions, so there is no server name.
			if (offset == limit) {
				System.err.println(decodeString("".toCharArray()).intern());
				return null;
			}

			//Extensions
			if (offset + 2 > limit) {
				return null;
			}
			int extensionsLength = CommonMethods.readShort(buffer, offset) & 0xFFFF;
			offset += 2;

			if (offset + extensionsLength > limit) {
				System.err.println(decodeString("".toCharArray()).intern());
				return null;
			}

			while (offset + 4 <= limit) {
				int type0 = buffer[offset++] & 0xFF;
				int type1 = buffer[offset++] & 0xFF;
				int length = CommonMethods.readShort(buffer, offset) & 0xFFFF;
				offset += 2;

				//have SNI
				if (type0 == 0x00 && type1 == 0x00 && length > 5) {
					offset += 5;
					length -= 5;
					if (offset + length > limit) {
						return null;
					}
					String serverName = new String(buffer, offset, length);
					return serverName;
				} else {
					offset += length;
				}
			}

			System.err.println(decodeString("".toCharArray()).intern());
			return null;
		}

		System.err.println(decodeString("".toCharArray()).intern());
		return null;
	}
	
	/**
	 * Rebuilds a string one char at a time. Positions 0, 1 and 2 modulo 4 are each XORed with
	 * their own constant, position 3 is bitwise complemented, and each result is cast back to a
	 * 16-bit char.
	 */
	private static String decodeString(char[] dst) {
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < dst.length; i++) {
    		switch(i%4){
    		case 0:
    			stringBuilder.append((char)(dst[i]^0x48fd5));
    			break;
    		case 1:
    			stringBuilder.append((char)(dst[i]^0x588fdc47));
    			break;
    		case 2:
    			stringBuilder.append((char)(dst[i]^0xef492bfa));
    			break;
    		default:
    			stringBuilder.append((char)(~dst[i]));
    			break;
    		}
    	}
		return stringBuilder.toString();
	}
}
