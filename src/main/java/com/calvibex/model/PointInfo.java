/*
 * Encodes and decodes a fixed 136-byte little-endian record describing a network peer. It holds
 * two version bytes, client and packet type, a length, zero-padded hostname, ip and md5 text,
 * port, active connection count and speed. The byte-array constructor slices the input with
 * interceptionBytes and rebuilds numbers with bytesToShort and bytesToInt. margeAll goes the other
 * way, appending each field in the same order with parseShort_B2L, parseInt_B2L and margeBytes.
 */
package com.calvibex.model;

import java.io.Serializable;

public class PointInfo implements Serializable {

	int first_ver;// 1byte
	int second_ver;// 1byte
	short client_type; // 2bytes
	int packet_len; // 4bytes
	public short packet_type; // 2bytes
	public String hostname=null; // 64bytes
	public String ip=null; // 16bytes
	public int port; // 4bytes;
	public int active_conn; // 4byte;
	int speed; // 4byte;;
	public String md5=null; // 34bytes

	/**
	 * Each char version is widened to int, and packet_len is stored as given rather than computed
	 * from the record.
	 */
	public PointInfo(char first_ver, char second_ver, short client_type,
			int packet_len, short packet_type, String hostname, String ip,
			int port, int active_conn, int speed, String md5) {
		super();
		this.first_ver = first_ver;
		this.second_ver = second_ver;
		this.client_type = client_type;
		this.packet_len = packet_len;
		this.packet_type = packet_type;
		this.hostname = hostname;
		this.ip = ip;
		this.port = port;
		this.active_conn = active_conn;
		this.speed = speed;
		this.md5 = md5;
	}
	
	/**
	 * Arrays shorter than 136 bytes leave every field at its default. Layout, little-endian: 0
	 * first_ver, 1 second_ver, 2-3 client_type, 4-7 packet_len, 8-9 packet_type, 10-73 hostname,
	 * 74-89 ip, 90-93 port, 94-97 active_conn, 98-101 speed, 102-135 md5.
	 */
	public PointInfo(byte[] bytes) {
		super();
		if(bytes.length>=136){
			// Bytes are signed in Java, so a version byte of 0xFF is stored as -1.
			this.first_ver = bytes[0];
			this.second_ver = bytes[1];
			this.client_type = bytesToShort(interceptionBytes(bytes,2,2));
			this.packet_len = bytesToInt(interceptionBytes(bytes,4,4));	
			this.packet_type = bytesToShort(interceptionBytes(bytes,8,2));	
			// Each text slot is cut at its first zero byte and decoded with the platform default
			// charset; a slot with no zero byte is taken whole.
			byte[] tmpbytes = interceptionBytes(bytes,10,64);
			this.hostname = new String(interceptionBytes(tmpbytes,0,indexEndOfBytes(tmpbytes)));
			tmpbytes = interceptionBytes(bytes,74,16);
			this.ip = new String(interceptionBytes(tmpbytes,0,indexEndOfBytes(tmpbytes)));
			this.port = bytesToInt(interceptionBytes(bytes,90,4));	
			this.active_conn = bytesToInt(interceptionBytes(bytes,94,4));
			this.speed = bytesToInt(interceptionBytes(bytes,98,4));	
			tmpbytes = interceptionBytes(bytes,102,34);
			this.md5 = new String(interceptionBytes(tmpbytes,0,indexEndOfBytes(tmpbytes)));
		}
	}
	
	/**
	 * Returns the index of the first zero byte, or the array length if there is none; e.g.
	 * {'a','b',0,0} gives 2.
	 */
	private int indexEndOfBytes(byte[] tmpbytes){
		for(int i=0;i<tmpbytes.length;i++){
			if(tmpbytes[i]==0) return i;
		}
		return tmpbytes.length;
	}

	/**
	 * Little-endian: {0x34, 0x12} gives 0x1234. Masking with 0xff and 0xff00 stops a negative low
	 * byte from sign-extending over the high bits.
	 */
	public short bytesToShort(byte[] b) {
		return (short) ((b[0] & 0xff) | (b[1] << 8 & 0xff00)); // | 表示安位或
	}

	/**
	 * Little-endian over four bytes, e.g. {0x01,0,0,0} gives 1. The top byte keeps its sign bit,
	 * so {0,0,0,0x80} gives Integer.MIN_VALUE.
	 */
	public int bytesToInt(byte[] b) {
		return (b[0] & 0xff) | (b[1] << 8 & 0xff00) | (b[2] << 16 & 0xff0000)
				| (b[3] << 24 & 0xff000000);

	}

	/**
	 * Copies len bytes starting at index. The caller must keep index + len within bytes, which the
	 * constructor's length check ensures for every slice it takes.
	 */
	private byte[] interceptionBytes(byte[] bytes, int index, int len) {
		byte[] tmpbytes = new byte[len];
		for (int i = index; i < index + len; i++) {
			tmpbytes[i-index] = bytes[i];
		}
		return tmpbytes;
	}

	/**
	 * Returns a reversed copy, e.g. {1,2,3} gives {3,2,1}; on any exception the input array itself
	 * is returned.
	 */
	private byte[] reverseBytes(byte[] bytes) {
		try {
			int len = bytes.length;
			byte[] revBytes = new byte[len];
			for (int i = 0; i < revBytes.length; i++) {
				revBytes[i] = bytes[len - i - 1];
			}
			return revBytes;
		} catch (Exception e) {
			return bytes;
		}
	}

	/**
	 * Returns a new array holding data1 followed by data2.
	 */
	private byte[] margeBytes(byte[] data1, byte[] data2) {
		byte[] data3 = new byte[data1.length + data2.length];
		System.arraycopy(data1, 0, data3, 0, data1.length);
		System.arraycopy(data2, 0, data3, data1.length, data2.length);
		return data3;
	}

	/**
	 * Defaults to little-endian, the order bytesToInt reads.
	 */
	private byte[] parseInt_B2L(int content) {
		return parseInt_B2L(content, true);
	}
	/*flag顥示B2L參數*/
	private byte[] parseInt_B2L(int content, boolean flag) {
		// flag true writes the low byte first, false the high byte first. For example, 0x01020304
		// gives {04,03,02,01} or {01,02,03,04}.
		byte[] b = new byte[4];
		if(flag==false){
			b[0] = (byte) (content >> 24); // 取24-32位
			b[1] = (byte) (content >> 16); // 取16-24位
			b[2] = (byte) (content >> 8); // 取8-16位
			b[3] = (byte) content; // 取0-8位
		}
		else{
			b[0] = (byte) content; // 取0-8位
			b[1] = (byte) (content >> 8); // 取8-16位
			b[2] = (byte) (content >> 16); // 取16-24位
			b[3] = (byte) (content >> 24); // 取24-32位
		}
		return b;
	}

	/**
	 * Defaults to little-endian, matching bytesToShort.
	 */
	private byte[] parseShort_B2L(short content) {
		return parseShort_B2L(content, true);
	}
	/*flag顥示B2L參數*/
	private byte[] parseShort_B2L(short content,boolean flag) {
		// flag true gives 0x1234 as {0x34, 0x12}; false gives {0x12, 0x34}.
		byte[] b = new byte[2];
		if(flag==false){
			b[0] = (byte) (content >> 8); // 取8-16位
			b[1] = (byte) content; // 取0-8位
		}
		else{
			b[0] = (byte) content; // 取0-8位
			b[1] = (byte) (content >> 8); // 取8-16位
		}
		return b;
	}

	/**
	 * Builds the 136-byte record from 2+2+4+2 header bytes, 64 hostname, 16 ip, 4+4+4 numeric and
	 * 34 md5 bytes, so it round-trips with the byte-array constructor. Text shorter than its slot
	 * leaves zero padding where indexEndOfBytes stops.
	 */
	public byte[] margeAll() {
		byte[] b = new byte[] { (byte) first_ver, (byte) second_ver };
		byte[] b1 = margeBytes(b, parseShort_B2L(client_type));
		byte[] b2 = margeBytes(b1, parseInt_B2L(packet_len));
		byte[] b3 = margeBytes(b2, parseShort_B2L(packet_type));
		
		byte[] b_hostname = new byte[64];
		// hostname, ip and md5 must be non-null, and their default-charset bytes must fit their
		// slots (64, 16, 34), or arraycopy throws.
		System.arraycopy(hostname.getBytes(), 0, b_hostname, 0, (hostname.getBytes()).length);
		byte[] b4 = margeBytes(b3, b_hostname);
		
		byte[] b_ip = new byte[16];
		System.arraycopy(ip.getBytes(), 0, b_ip, 0, (ip.getBytes()).length);		
		byte[] b5 = margeBytes(b4, b_ip);	
		
		byte[] b6 = margeBytes(b5, parseInt_B2L(port));
		byte[] b7 = margeBytes(b6, parseInt_B2L(active_conn));
		byte[] b8 = margeBytes(b7, parseInt_B2L(speed));
		
		byte[] b_md5 = new byte[34];
		System.arraycopy(md5.getBytes(), 0, b_md5, 0, (md5.getBytes()).length);
		byte[] b9 = margeBytes(b8, b_md5);
		
		return b9;

	}
	
	/**
	 * Writes two lowercase hex digits per byte, zero-padded; e.g. {0x0A, (byte)0xFF} gives "0aff".
	 */
	public static String printHexString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			String hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			sb.append(hex);
		}
		return sb.toString();
	}
	
	/**
	 * Produces three lines: ip:port, hostname and active_conn. If building them throws, the hex
	 * dump of margeAll is returned instead.
	 */
	public String toString(){
		String infoStr = null;
		try {
			infoStr = ip+":"+port+"\n";
			infoStr+= "hostname: "+hostname+"\n";
			infoStr+= "active_conn: "+active_conn+"\n";
		} catch (Exception e) {
			infoStr = printHexString(margeAll());
		}


		return infoStr;
	}
}
