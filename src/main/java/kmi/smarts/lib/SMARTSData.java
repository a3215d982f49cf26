package kmi.smarts.lib;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import kmi.tools.Misc;
import kmi.tools.Parameters;

/**
 * Each SMARTSData object contains samples from a single channel.
 * You can also attach blobs of bytes to the Data
 * in both _binData[][] and _params.
 */
public final class SMARTSData implements Serializable {

	public static final int DATA_TYPE_SEISMIC=0;
    public static final int DATA_TYPE_OTHER=1;

    static final long serialVersionUID=200510241731601316l;
	static final int _nBinDataSlots=10;

	// "Blank" string.
	private static String _blank="";
	// Reserved name, looked up specially in the Parameters.
	private static String _textTag="Text";
	private static String _binDataPrefix="_BinaryData.";
	// Samples - to make sure we don't have null ints.
    static private int _noSampleData[]=new int[0];

	private byte[][] _binData=null;
	private ChIdData _idData=null;
	private int _chNumber=0;
	private int _dataType=DATA_TYPE_SEISMIC;
	private int _nSamples=0;
	private int _sps=0;
	private int[] _samples=null;
	private long _nomStartTime=0;
	private long _startTime=0;
	private Parameters _params=null;
	private String _digitizerId=_blank;
	// If null, the data is regular (not a request).
	// Otherwise, the uniq id to reply to.
	private String _replyTo=null;

    public SMARTSData() {
	}

	public SMARTSData(String text) {
		_params=new Parameters();
		_params.setValue(_textTag,text);
	}

	public SMARTSData(Parameters params) {
		_params=params;
	}

	public SMARTSData(int[] samples, long startTime, int sps, int chNum, String digitizerId) {
		if(samples!=null)
			_samples=samples;
		else
			_samples=_noSampleData;

		setStartTime(startTime);
		_nSamples=_samples.length;
		_sps=sps;
		_chNumber=chNum;

		// We make these all lower case for consistency.
		_digitizerId=digitizerId.toLowerCase();
	}

	/**
	 * Make a copy of the data, binary data and params are deep copies.
	 */
	public Object clone() {
		SMARTSData newData=new SMARTSData();
		int i,j;
		if(_binData!=null) {
			newData._binData=new byte[ _nBinDataSlots ][];
			for(i=0;i<_binData.length;i++) {
				// Possible null.
				if(_binData[i]!=null) {
					newData._binData[i]=new byte[_binData[i].length];
					for(j=0;j<_binData[i].length;j++)
						newData._binData[i][j]=_binData[i][j];
				}
			}
		}

		newData._chNumber=_chNumber;
		newData._dataType=_dataType;
		newData._nSamples=_nSamples;
		newData._sps=_sps;
		if(_samples!=null) {
			newData._samples=new int[_samples.length];
			for(i=0;i<_samples.length;i++)
				newData._samples[i]=_samples[i];
		}
		newData._nomStartTime=_nomStartTime;
		newData._startTime=_startTime;
		if(_params!=null)
			newData._params=(Parameters)_params.clone();
		newData._digitizerId=new String(_digitizerId);
		if(_replyTo!=null)
			newData._replyTo=new String(_replyTo);
		return newData;
	}

    public void read(DataInput rd) throws IOException {
		long uid=rd.readLong();
		if(uid!=serialVersionUID)
            throw new IOException("SMARTSData stream error: bad uid.");

		_nSamples=rd.readInt();
		_samples=new int[_nSamples];
		for(int i=0;i<_nSamples;i++)
			_samples[i]=rd.readInt();
		setStartTime(rd.readLong());
		_sps=rd.readInt();
		_chNumber=rd.readInt();
		_digitizerId=rd.readUTF();

		// Just to be sure...
		_idData=null;
	}

	public void write(DataOutput wt) throws IOException {
		wt.writeLong(serialVersionUID);
		wt.writeInt(_nSamples);

		for(int i=0;i<_nSamples;i++)
			wt.writeInt(_samples[i]);

		wt.writeLong(_startTime);
		wt.writeInt(_sps);
		wt.writeInt(_chNumber);
		wt.writeUTF(_digitizerId);
	}

	public final boolean hasParams() {
		if(_params==null)
			return false;
		return true;
	}

	public final String getText() {
		if(hasParams()==false)
			return _blank;
		return _params.getValue(_textTag);
	}

	public final void setText(String text) {
		getParams().setValue(_textTag, text);
	}

	/**
	 * get channel number for this data.
	 */
	public final int getChNumber() {
		return _chNumber;
	}

	/**
	 * set channel number for this data.
	 */
	public final void setChNumber(int num) {
		_chNumber=num;
		_idData=null;
	}

	/**
	 * get sampling rate.
	 */
	public final int getSPS() {
		return _sps;
	}

	/**
	 * set the sampling rate.
	 */
	public final void setSPS(int samplesPerSec) {
		_sps=samplesPerSec;
	}

	/**
	 * get number of samples in this data object.
	 */
	public final int getNSamples() {
		return _nSamples;
	}

	public final void setBinaryData(String name, byte[] data) {
		if(data==null) {
			if(_binData==null||_params==null)
				return;

			// Find a slot.
			String slotName=_binDataPrefix+name;
			int r=_params.getInt(slotName,-1);
			if(r<0)
				return;
			_params.setValue(slotName, null);
			_binData[r]=null;
            return;
		}

		// assert (data!=null)
		if(_binData==null)
			_binData=new byte[ _nBinDataSlots ][];
		// A name that already holds a slot keeps it.
		int r=getParams().getInt(_binDataPrefix+name,-1);
		if(r>=0&&r<_binData.length) {
			_binData[r]=data;
			return;
		}
		for(int i=0;i<_binData.length;i++) {
			if(_binData[i]==null) {
				_binData[i]=data;
				getParams().setValue(_binDataPrefix+name, ""+i);
				return;
			}
		}
		throw new RuntimeException("setBinaryData: Out of data slots; max="+_nBinDataSlots);
	}

	public final byte[] getBinaryData(String name) {
		if(_binData==null)
			return null;
		if(_params==null)
			return null;

		// Find a slot.
		String slotName=_binDataPrefix+name;
		int r=_params.getInt(slotName,-1);
		if(r<0||r>=_binData.length)
			return null;

		return _binData[r];
	}

	/**
	 * get the actual data samples.
	 */
	public final int[] getSamples() {
		return _samples;
	}

	/**
	 * set the actual data samples.
	 */
	public final void setSamples(int[] samples) {
		_samples=samples;
		_nSamples=samples.length;
	}

	/**
	 * Set the actual data samples and the number of valid samples.
	 */
	public final void setSamples(int[] samples, int nSamples) {
		_samples=samples;
		_nSamples=nSamples;
	}

	/**
	 * get the time of the first sample (millis since January 1970, 00:00:00.000 GMT (Gregorian)).
	 */
	public final long getStartTime() {
		return _startTime;
	}

	/**
	 * get the nominal time for the first sample
	 * (millis since January 1970, 00:00:00.000 GMT (Gregorian)).
	 * The nominal time is the time this trace should have started in theory, without taking jitter
	 * into account.
	 */
	public final long getNominalStartTime() {
		return _nomStartTime;
	}

	public final long getSampleTime(int sampleNum) {
		if(_nSamples>sampleNum) {
			// This could be calculated and stored.
			return _startTime+1000L*sampleNum/_sps;
		}

		throw new RuntimeException("getSampleTime: Index out of range.");
	}

	/**
	 * set the time of the first sample (millis since January 1970, 00:00:00.000 GMT (Gregorian)).
	 */
	public final void setStartTime(long startTime) {
		_startTime=startTime;
		// We set the nominal time, which is the time we *should* have for this sample,
		// rounded to the nearest second.
		_nomStartTime=1000*((startTime+500)/1000);
	}

	/*
	 * The metadata.
	 */
	public final Parameters getParams() {
		if(_params==null)
			_params=new Parameters();
		return _params;
	}

	public final void setParams(Parameters params) {
		_params=params;
	}

	/**
	 * digitizer id for this data.
	 */
	public final String getDigitizerId() {
		return _digitizerId;
	}

	/**
	 * set the digitizer id for this data.
	 */
	public final void setDigitizerId(String digId) {
		// We make these all lower case for consistency.
		_digitizerId=digId.toLowerCase();
		// Reset, because dig id changed.
		_idData=null;
	}

	public final boolean isRequest() {
		return _replyTo!=null;
	}

	public final String getReplyTo() {
		return _replyTo;
	}

	public final void setReplyTo(String replyTo) {
		_replyTo=replyTo;
	}

	public String toShortString() {
		StringBuffer ret=getHeaderString();
		if(_params!=null) {
            ret.append("|");
			ret.append(_params.toSingleLine("|"));
		}
		if(_nSamples>0) { // Data sample array exists.
			ret.append("|SData=");
			ret.append(_samples[0]);
		}
		ret.append("|#/SD|");
		return ret.toString();
	}

    public String toString() {
		StringBuffer ret=getHeaderString();
		if(_params!=null) {
            ret.append("|");
			ret.append(_params.toSingleLine("|"));
        }
		if(_nSamples>0) {
			ret.append("|SData(hex)=");
			for(int i=0;i<_nSamples;i++) {
				ret.append(Misc.toHex(_samples[i], 4));
				ret.append(" ");
			}
		}
		if(_binData!=null) {
			ret.append("|BData=");
			for(int i=0;i<_binData.length;i++) {
				ret.append(_binData[i]);
				ret.append(" ");
			}
		}
		ret.append("|#/SD|");
		return ret.toString();
    }

	private StringBuffer getHeaderString() {
		StringBuffer ret=new StringBuffer(64);
		ret.append("|#SD|Dig=");
		ret.append(_digitizerId);
		ret.append("|Ch=");
		ret.append(_chNumber);
		ret.append("|T=");
		ret.append(_startTime);
		ret.append("|SPS=");
		ret.append(_sps);
		ret.append("|NParams=");
		if(_params!=null)
			ret.append(_params.size());
		else
			ret.append("0");
		ret.append("|NSamples=");
		ret.append(_nSamples);
		ret.append("|BinLen=");
		if(_binData!=null)
			ret.append(_binData.length);
		else
			ret.append("0");
		return ret;
	}

    /**
     * Get the unique channel id for this channel, based on
	 * digitizer id and channel number.
     */
    public final String getUniqId() {
        if(_idData==null)
            _idData=ChIdPool.getIdData(_digitizerId, _chNumber);
        return _idData.getUniqStr();
    }

	public final int getUniqIndex() {
        if(_idData==null)
            _idData=ChIdPool.getIdData(_digitizerId, _chNumber);
		return _idData.getUniqIndex();
	}

	public final boolean isSeismicData() {
		return (_dataType==DATA_TYPE_SEISMIC);
	}

	public final int getDataType() {
		return _dataType;
	}

	public final void setDataType(int dt) {
		_dataType=dt;
	}
}
