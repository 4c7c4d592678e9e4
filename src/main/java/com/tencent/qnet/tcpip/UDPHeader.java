/*
 * Reads and writes the four 16-bit fields of a UDP header in place, through
 * CommonMethods.readShort and writeShort, at m_Offset inside the caller's array. Nothing is
 * copied: getters read the shared array when called and setters change it directly, so the array
 * must hold at least HEADER_LENGTH bytes from m_Offset.
 */
package com.tencent.qnet.tcpip;

public class UDPHeader {
	static final short offset_src_port = 0; // Source port
	static final short offset_dest_port = 2; // Destination port
	static final short offset_tlen = 4; // Datagram length
	static final short offset_crc = 6; // Checksum

	public static final int HEADER_LENGTH = 8;

	public byte[] m_Data;
	public int m_Offset;

	public UDPHeader(byte[] data, int offset) {
		this.m_Data = data;
		this.m_Offset = offset;
	}

	public short getSourcePort() {
		return CommonMethods.readShort(m_Data, m_Offset + offset_src_port);
	}

	public void setSourcePort(short value) {
		CommonMethods.writeShort(m_Data, m_Offset + offset_src_port, value);
	}

	public short getDestinationPort() {
		return CommonMethods.readShort(m_Data, m_Offset + offset_dest_port);
	}

	public void setDestinationPort(short value) {
		CommonMethods.writeShort(m_Data, m_Offset + offset_dest_port, value);
	}

	public int getTotalLength() {
		// The mask turns the signed short into 0 to 65535, so a raw -32768 comes back as 32768.
		return CommonMethods.readShort(m_Data, m_Offset + offset_tlen) & 0xFFFF;
	}

	public void setTotalLength(int value) {
		// Only the low 16 bits survive the cast, so 65536 is stored as 0.
		CommonMethods.writeShort(m_Data, m_Offset + offset_tlen, (short) value);
	}

	public short getCrc() {
		return CommonMethods.readShort(m_Data, m_Offset + offset_crc);
	}

	public void setCrc(short value) {
		CommonMethods.writeShort(m_Data, m_Offset + offset_crc, value);
	}

	@Override
	public String toString() {
		return String.format("%d->%d", getSourcePort() & 0xFFFF, getDestinationPort() & 0xFFFF);
	}
}
