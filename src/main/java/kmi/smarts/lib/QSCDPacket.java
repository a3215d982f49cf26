package kmi.smarts.lib;

import kmi.q330.Q330CRC;
import kmi.tools.ByteUtil;
import kmi.tools.Misc;

/**
 * This class represents a QSCD data packet.  Almost like a bean but with
 * a raw byte array holding all the data.
 *
 */
public class QSCDPacket
	{
	// -------------------------------------------------------
	// Package constants
	// -------------------------------------------------------

	/**
	 * Size of the packet in bytes
	 */
	private static final int PACKET_SIZE = 120;

	/**
	 * Packet bytes
	 */

	private static final int PKT_CRC			= 0;
	/**
	 * Layout: CRC int at 0-3, quality byte at 4, data type byte at 5, byte 6 unused, station code
	 * at 7-11, time at 12-15, then 4-byte floats from 16 through 115, channel codes at 116 and
	 * 117, and location code at 118-119. The fields abut, so changing one offset or width shifts
	 * every field after it.
	 */
	private static final int PKT_QUALITY		= 4;
	private static final int PKT_DATATYPE		= 5;
	private static final int PKT_UNUSED1		= 6;
	private static final int PKT_STATIONCODE	= 7;
	/**
	 * The time starts here, which leaves exactly 5 bytes (7 to 11) for the station code; this
	 * matches the limit of 5 passed in setStationCode and getStationCode.
	 */
	private static final int PKT_DATATIME		= 12;
	private static final int PKT_UD_WIN_MINIMUM	= 16;
	private static final int PKT_UD_WIN_MAXIMUM	= 20;
	private static final int PKT_UD_WIN_AVERAGE	= 24;
	private static final int PKT_NS_WIN_MINIMUM	= 28;
	private static final int PKT_NS_WIN_MAXIMUM	= 32;
	private static final int PKT_NS_WIN_AVERAGE	= 36;
	private static final int PKT_EW_WIN_MINIMUM	= 40;
	private static final int PKT_EW_WIN_MAXIMUM	= 44;
	private static final int PKT_EW_WIN_AVERAGE	= 48;
	private static final int PKT_UD_TRUE_MINIMUM= 52;
	private static final int PKT_UD_TRUE_MAXIMUM= 56;
	private static final int PKT_NS_TRUE_MINIMUM= 60;
	private static final int PKT_NS_TRUE_MAXIMUM= 64;
	private static final int PKT_EW_TRUE_MINIMUM= 68;
	private static final int PKT_EW_TRUE_MAXIMUM= 72;
	private static final int PKT_EW_MAXIMUM		= 76;
	private static final int PKT_NS_MAXIMUM		= 80;
	private static final int PKT_UD_MAXIMUM		= 84;
	private static final int PKT_HORIZONTAL_PGA	= 88;
	private static final int PKT_TOTAL_PGA		= 92;
	private static final int PKT_UD_SI			= 96;
	private static final int PKT_EW_SI			= 100;
	private static final int PKT_NS_SI			= 104;
	private static final int PKT_HORIZONTAL_SI	= 108;
	private static final int PKT_CORRELATION	= 112;
	private static final int PKT_CHANNEL_CODE_1	= 116;
	private static final int PKT_CHANNEL_CODE_2	= 117;
	/**
	 * The location code is 2 bytes: 118 + 2 = 120 = PACKET_SIZE, so the last field ends exactly at
	 * the end of the packet.
	 */
	private static final int PKT_LOCATIONCODE	= 118;
	// 2 bytes

	/**
	 * Quality flags
	 */
	public static final int FLAGS_TIMEBAD		= 0x01;
	public static final int FLAGS_STARTUP		= 0x02;
	public static final int FLAGS_SPIKE			= 0x08;
	public static final int FLAGS_CALIBRATE		= 0x04;

	/**
	 * Data types
	 */
	public static final int DATATYPE_WMMA		= 0x01;
	/**
	 * Each data type is a single bit, so several can share the one byte that setDataTypeFlags ORs
	 * into.
	 */
	public static final int DATATYPE_TMM		= 0x02;
	public static final int DATATYPE_MEC		= 0x04;
	public static final int DATATYPE_HPGA		= 0x08;
	public static final int DATATYPE_TPGA		= 0x10;
	public static final int DATATYPE_SI			= 0x20;
	public static final int DATATYPE_CORR		= 0x40;

	/**
	 * Minimum good Q330 Clock Quality
	 */
	public static final int MIN_GOOD_CLOCKQUAL	= 90;

	// -------------------------------------------------------
	// Package variables
	// -------------------------------------------------------

	/**
	 * The packet bytes
	 */
	byte [] _pkt = new byte[PACKET_SIZE];

	// -------------------------------------------------------
	// Public instantanious methods
	// -------------------------------------------------------

	/**
	 * Create a new packet
	 */
	public QSCDPacket()
		{
		//initialize
		for (int i = 0; i < PACKET_SIZE; i++)
			_pkt[i] = (byte)0;
		}

	/**
	 * Create a new packet via a byte array
	 */
	public QSCDPacket(byte [] newData)
		{
		// Only the first PACKET_SIZE bytes are copied. A shorter array throws
		// ArrayIndexOutOfBoundsException, and extra bytes in a longer one are ignored. The packet
		// keeps its own copy, so later changes to newData do not reach it.
		for (int i = 0; i < PACKET_SIZE; i++)
			_pkt[i] = newData[i];
		}

	/**
	 * Get the bytes of the packet
	 */
	public byte[] getPkt()
		{
		// Returns the live array, not a copy. Writes through it change this packet and make the
		// stored CRC out of date.
		return _pkt;
		}

	/**
	 * Get the packet size
	 */
	public static int getPktSize()
		{
		return PACKET_SIZE;
		}

	/**
	 * Set the Time
	 */
	public void setTime(int val)
		{
		// The time is kept as a 4-byte int, and getTime reads back the same 4 bytes.
		ByteUtil.stuffInt(val, _pkt, PKT_DATATIME);
		}

	/**
	 * Get the Time
	 */
	public int getTime()
		{
		return ByteUtil.toInt4(_pkt, PKT_DATATIME);
		}
	
	/**
	 * Set the quality flags
	 */
	public void setQualityFlags(int val)
		{
		// Only the low 8 bits are kept, so 0x1FF is stored as 0xFF.
		_pkt[PKT_QUALITY] = (byte)val;
		}

	/**
	 * Get the quality flags
	 */
	public int getQualityFlags()
		{
		return ByteUtil.toInt1(_pkt, PKT_QUALITY);
		}

	/**
	 * Set the data type flags
	 */
	public void setDataTypeFlags(int val)
		{
		// ORs into the existing byte, so bits accumulate across calls and are never cleared here.
		// Setting DATATYPE_WMMA and then DATATYPE_SI leaves 0x21.
		_pkt[PKT_DATATYPE] |= (byte)val;
		}

	/**
	 * Get the data type flags
	 */
	public int getDataTypeFlags()
		{
		return ByteUtil.toInt1(_pkt, PKT_DATATYPE);
		}

	/**
	 * Set the station code
	 */
	public void setStationCode(String val)
		{
		// At most 5 characters are written, so "ABCDEFG" is stored as "ABCDE".
		limitedStringCopy(val, PKT_STATIONCODE, 5);
		}

	/**
	 * Get the station code
	 */
	public String getStationCode()
		{
		return limitedStringFetch(PKT_STATIONCODE, 5);
		}

	/**
	 * Set the location code
	 */
	public void setLocationCode(String val)
		{
		// At most 2 characters are written, matching the 2 bytes left at the end of the packet.
		limitedStringCopy(val, PKT_LOCATIONCODE, 2);
		}

	/**
	 * Get the location code
	 */
	public String getLocationCode()
		{
		return limitedStringFetch(PKT_LOCATIONCODE, 2);
		}

	/**
	 * Set the UD Window Min
	 */
	public void setUDWinMin(double val)
		{
		// Values are narrowed to float on every float setter. For example, 0.1 reads back as
		// 0.10000000149011612, and doubles beyond the float range become infinity.
		ByteUtil.stuffFloat((float)val, _pkt, PKT_UD_WIN_MINIMUM);
		}

	/**
	 * Get the UD Window Min
	 */
	public double getUDWinMin()
		{
		return (double)ByteUtil.toFloat4(_pkt, PKT_UD_WIN_MINIMUM);
		}

	/**
	 * Set the UD Window Max
	 */
	public void setUDWinMax(double val)
		{
		ByteUtil.stuffFloat((float)val, _pkt, PKT_UD_WIN_MAXIMUM);
		}

	/**
	 * Get the UD Window Max
	 */
	public double getUDWinMax()
		{
		return (double)ByteUtil.toFloat4(_pkt, PKT_UD_WIN_MAXIMUM);
		}

	/**
	 * Set the UD Window Mean
	 */
	public void setUDWinMean(double val)
		{
		ByteUtil.stuffFloat((float)val, _pkt, PKT_UD_WIN_AVERAGE);
		}

	/**
	 * Get the UD Window Mean
	 */
	public double getUDWinMean()
		{
		return (double)ByteUtil.toFloat4(_pkt, PKT_UD_WIN_AVERAGE);
		}

	/**
	 * Set the NS Window Min
	 */
	public void setNSWinMin(double val)
		{
		ByteUtil.stuffFloat((float)val, _pkt, PKT_NS_WIN_MINIMUM);
		}

	/**
	 * Get the NS Window Min
	 */
	public double getNSWinMin()
		{
		return (double)ByteUtil.toFloat4(_pkt, PKT_NS_WIN_MINIMUM);
		}

	/**
	 * Set the NS Window Max
	 */
	public void setNSWinMax(double val)
		{
		ByteUtil.stuffFloat((float)val, _pkt, PKT_NS_WIN_MAXIMUM);
		}

	/**
	 * Get the NS Window Max
	 */
	public double getNSWinMax()
		{
		return (double)ByteUtil.toFloat4(_pkt, PKT_NS_WIN_MAXIMUM);
		}

	/**
	 * Set the NS Window Mean
	 */
	public void setNSWinMean(double val)
		{
		ByteUtil.stuffFloat((float)val, _pkt, PKT_NS_WIN_AVERAGE);
		}

	/**
	 * Get the NS Window Average
	 */
	public double getNSWinMean()
		{
		return (double)ByteUtil.toFloat4(_pkt, PKT_NS_WIN_AVERAGE);
		}

	/**
	 * Set the EW Window Min
	 */
	public void setEWWinMin(double val)
		{
		ByteUtil.stuffFloat((float)val, _pkt, PKT_EW_WIN_MINIMUM);
		}

	/**
	 * Get the EW Window Min
	 */
	public double getEWWinMin()
		{
		return (double)ByteUtil.toFloat4(_pkt, PKT_EW_WIN_MINIMUM);
		}

	/**
	 * Set the EW Window Max
	 */
	public void setEWWinMax(double val)
		{
		ByteUtil.stuffFloat((float)val, _pkt, PKT_EW_WIN_MAXIMUM);
		}

	/**
	 * Get the EW Window Max
	 */
	public double getEWWinMax()
		{
		return (double)ByteUtil.toFloat4(_pkt, PKT_EW_WIN_MAXIMUM);
		}

	/**
	 * Set the EW Window Mean
	 */
	public void setEWWinMean(double val)
		{
		ByteUtil.stuffFloat((float)val, _pkt, PKT_EW_WIN_AVERAGE);
		}

	/**
	 * Get the EW Window Average
	 */
	public double getEWWinMean()
		{
		return (double)ByteUtil.toFloat4(_pkt, PKT_EW_WIN_AVERAGE);
		}

	/**
	 * Set the UD True Min
	 */
	public void setUDTrueMin(double val)
		{
		ByteUtil.stuffFloat((float)val, _pkt, PKT_UD_TRUE_MINIMUM);
		}

	/**
	 * Get the UD True Min
	 */
	public double getUDTrueMin()
		{
		return (double)ByteUtil.toFloat4(_pkt, PKT_UD_TRUE_MINIMUM);
		}

	/**
	 * Set the UD True Max
	 */
	public void setUDTrueMax(double val)
		{
		ByteUtil.stuffFloat((float)val, _pkt, PKT_UD_TRUE_MAXIMUM);
		}

	/**
	 * Get the UD True Max
	 */
	public double getUDTrueMax()
		{
		return (double)ByteUtil.toFloat4(_pkt, PKT_UD_TRUE_MAXIMUM);
		}

	/**
	 * Set the NS True Min
	 */
	public void setNSTrueMin(double val)
		{
		ByteUtil.stuffFloat((float)val, _pkt, PKT_NS_TRUE_MINIMUM);
		}

	/**
	 * Get the NS True Min
	 */
	public double getNSTrueMin()
		{
		return (double)ByteUtil.toFloat4(_pkt, PKT_NS_TRUE_MINIMUM);
		}

	/**
	 * Set the NS True Max
	 */
	public void setNSTrueMax(double val)
		{
		ByteUtil.stuffFloat((float)val, _pkt, PKT_NS_TRUE_MAXIMUM);
		}

	/**
	 * Get the NS True Max
	 */
	public double getNSTrueMax()
		{
		return (double)ByteUtil.toFloat4(_pkt, PKT_NS_TRUE_MAXIMUM);
		}

	/**
	 * Set the EW True Min
	 */
	public void setEWTrueMin(double val)
		{
		ByteUtil.stuffFloat((float)val, _pkt, PKT_EW_TRUE_MINIMUM);
		}

	/**
	 * Get the EW True Min
	 */
	public double getEWTrueMin()
		{
		return (double)ByteUtil.toFloat4(_pkt, PKT_EW_TRUE_MINIMUM);
		}

	/**
	 * Set the EW True Max
	 */
	public void setEWTrueMax(double val)
		{
		ByteUtil.stuffFloat((float)val, _pkt, PKT_EW_TRUE_MAXIMUM);
		}

	/**
	 * Get the EW True Max
	 */
	public double getEWTrueMax()
		{
		return (double)ByteUtil.toFloat4(_pkt, PKT_EW_TRUE_MAXIMUM);
		}

	/**
	 * Set the UD Maximum EC
	 */
	public void setUDMEC(double val)
		{
		ByteUtil.stuffFloat((float)val, _pkt, PKT_UD_MAXIMUM);
		}

	/**
	 * Get the UD Maximum EC
	 */
	public double getUDMEC()
		{
		return (double)ByteUtil.toFloat4(_pkt, PKT_UD_MAXIMUM);
		}

	/**
	 * Set the NS Maximum EC
	 */
	public void setNSMEC(double val)
		{
		ByteUtil.stuffFloat((float)val, _pkt, PKT_NS_MAXIMUM);
		}

	/**
	 * Get the NS Maximum EC
	 */
	public double getNSMEC()
		{
		return (double)ByteUtil.toFloat4(_pkt, PKT_NS_MAXIMUM);
		}

	/**
	 * Set the EW Maximum EC
	 */
	public void setEWMEC(double val)
		{
		ByteUtil.stuffFloat((float)val, _pkt, PKT_EW_MAXIMUM);
		}

	/**
	 * Get the EW Maximum EC
	 */
	public double getEWMEC()
		{
		return (double)ByteUtil.toFloat4(_pkt, PKT_EW_MAXIMUM);
		}

	/**
	 * Set the Horizontal PGA
	 */
	public void setHorizontalPGA(double val)
		{
		ByteUtil.stuffFloat((float)val, _pkt, PKT_HORIZONTAL_PGA);
		}

	/**
	 * Get the Horizontal PGA
	 */
	public double getHorizontalPGA()
		{
		return (double)ByteUtil.toFloat4(_pkt, PKT_HORIZONTAL_PGA);
		}

	/**
	 * Set the Total PGA
	 */
	public void setTotalPGA(double val)
		{
		ByteUtil.stuffFloat((float)val, _pkt, PKT_TOTAL_PGA);
		}

	/**
	 * Get the Total PGA
	 */
	public double getTotalPGA()
		{
		return (double)ByteUtil.toFloat4(_pkt, PKT_TOTAL_PGA);
		}

	/**
	 * Set the Correlation
	 */
	public void setCorrelation(double val)
		{
		ByteUtil.stuffFloat((float)val, _pkt, PKT_CORRELATION);
		}

	/**
	 * Get the Correlation
	 */
	public double getCorrelation()
		{
		return (double)ByteUtil.toFloat4(_pkt, PKT_CORRELATION);
		}

	/**
	 * Set the channel code 1
	 */
	public void setChannelCode1(int val)
		{
		// Only the low 8 bits of val are stored.
		_pkt[PKT_CHANNEL_CODE_1] = (byte)val;
		}

	/**
	 * Get the channel code 1
	 */
	public int getChannelCode1()
		{
		return ByteUtil.toInt1(_pkt, PKT_CHANNEL_CODE_1);
		}

	/**
	 * Set the channel code 2
	 */
	public void setChannelCode2(int val)
		{
		_pkt[PKT_CHANNEL_CODE_2] = (byte)val;
		}

	/**
	 * Get the channel code 2
	 */
	public int getChannelCode2()
		{
		return ByteUtil.toInt1(_pkt, PKT_CHANNEL_CODE_2);
		}

	/**
	 * Set the crc
	 */
	public void setCRC()
		{
		// The stored CRC reflects the bytes at the moment of this call, so call it after every
		// other setter. Any later field change makes checkCRC return false until this is called
		// again.
		ByteUtil.stuffInt( Q330CRC.calc(_pkt, PKT_QUALITY, PKT_CHANNEL_CODE_1), _pkt, PKT_CRC);
		}

	/**
	 * Get the crc
	 */
	public int getCRC()
		{
		return ByteUtil.toInt4(_pkt, PKT_CRC);
		}

	/**
	 * Generate what the crc should be
	 */
	public int calcCRC()
		{
		// The range passed here must stay identical to the one in setCRC and checkCRC, or stored
		// and recalculated values will never agree.
		return Q330CRC.calc(_pkt, PKT_QUALITY, PKT_CHANNEL_CODE_1);
		}

	/**
	 * Check the crc
	 */
	public boolean checkCRC()
		{
		if ( Q330CRC.calc(_pkt, PKT_QUALITY, PKT_CHANNEL_CODE_1)
			== ByteUtil.toInt4(_pkt, PKT_CRC) )
			return true;
		return false;
		}

	/**
	 * Copy from str into pkt.
	 * stops copying where str ends or when copied byteCount bytes
	 */
	private void limitedStringCopy(String str, int pktWhere, int byteCount)
		{
		// getBytes uses the platform default charset.
		byte [] strBytes = str.getBytes();
		int len = str.length();

		// The cap keeps the copy inside its field so the neighbouring field is not overwritten.
		if (len > byteCount)
			len = byteCount;
		java.util.Arrays.fill(_pkt, pktWhere, pktWhere + byteCount, (byte)0);

		for (int i = 0; i < len; i++)
			_pkt[pktWhere + i] = strBytes[i];
		}
	/**
	 * Copy from pkt into str.
	 * stops copying when hits null value (ascii 0x00)
	 */
	private String limitedStringFetch(int pktWhere, int byteCount)
		{
		int len = 0;

		// Stops at the first zero byte or after byteCount bytes, whichever comes first. A full
		// 5-character station code has no terminator and comes back whole; "AB" followed by zero
		// bytes reads back as "AB".
		for (int cnt = 0; (cnt < byteCount) && (_pkt[pktWhere + cnt] != (byte)0); cnt++)
			len++;

		// The bytes are decoded with the platform default charset.
		return new String( _pkt, pktWhere, len);
		}

	/**
	 * Textual representation
	 */
	public String toString()
		{
		// The output is one line of KEY=value pairs, each ended by '|', between "|#QSCDPkt|" and
		// "#/QSCDPkt|". Anything reading it depends on these markers and key names.
		StringBuffer str = new StringBuffer(128);

		str.append("|#QSCDPkt|");

		str.append("Time=");
		str.append(getTime());
		str.append("|");

		str.append("Qual=");
		str.append(Misc.toHex(getQualityFlags(), 2));
		str.append("|");

		str.append("Type=");
		str.append(Misc.toHex(getDataTypeFlags(), 2));
		str.append("|");

		str.append("STN=");
		str.append(getStationCode());
		str.append("|");

		str.append("Loc=");
		str.append(getLocationCode());
		str.append("|");

		str.append("ZWm=");
		str.append(Misc.places(getUDWinMin(),1));
		str.append("|");

		str.append("ZWM=");
		str.append(Misc.places(getUDWinMax(),1));
		str.append("|");

		str.append("ZWA=");
		str.append(Misc.places(getUDWinMean(),1));
		str.append("|");

		str.append("NWm=");
		str.append(Misc.places(getNSWinMin(),1));
		str.append("|");

		str.append("NWM=");
		str.append(Misc.places(getNSWinMax(),1));
		str.append("|");

		str.append("NWA=");
		str.append(Misc.places(getNSWinMean(),1));
		str.append("|");

		str.append("EWm=");
		str.append(Misc.places(getEWWinMin(),1));
		str.append("|");

		str.append("EWM=");
		str.append(Misc.places(getEWWinMax(),1));
		str.append("|");

		str.append("EWA=");
		str.append(Misc.places(getEWWinMean(),1));
		str.append("|");

		str.append("ZTm=");
		str.append(Misc.places(getUDTrueMin(),1));
		str.append("|");

		str.append("ZTM=");
		str.append(Misc.places(getUDTrueMax(),1));
		str.append("|");

		str.append("NTm=");
		str.append(Misc.places(getNSTrueMin(),1));
		str.append("|");

		str.append("NTM=");
		str.append(Misc.places(getNSTrueMax(),1));
		str.append("|");

		str.append("ETm=");
		str.append(Misc.places(getEWTrueMin(),1));
		str.append("|");

		str.append("ETM=");
		str.append(Misc.places(getEWTrueMax(),1));
		str.append("|");

		str.append("ZM=");
		str.append(Misc.places(getUDMEC(),1));
		str.append("|");

		str.append("NM=");
		str.append(Misc.places(getNSMEC(),1));
		str.append("|");

		str.append("EM=");
		str.append(Misc.places(getEWMEC(),1));
		str.append("|");

		str.append("HPGA=");
		str.append(Misc.places(getHorizontalPGA(),1));
		str.append("|");

		str.append("TPGA=");
		str.append(Misc.places(getTotalPGA(),1));
		str.append("|");

		str.append("Corr=");
		str.append(Misc.places(getCorrelation(),1));
		str.append("|");

		str.append("CC1=");
		str.append(Misc.toHex(getChannelCode1(), 2));
		str.append("|");

		str.append("CC2=");
		str.append(Misc.toHex(getChannelCode2(), 2));
		str.append("|");

		str.append("#/QSCDPkt|");

		return str.toString();
		}
	} // QSCDPacket
