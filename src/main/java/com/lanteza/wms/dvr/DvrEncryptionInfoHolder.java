package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrEncryptionInfoHolder {
	
    private static final Class<DvrEncryptionInfoHolder> loggerClass = DvrEncryptionInfoHolder.class;

	private List<IDvrEncryptionInfo> encrypts = new ArrayList<IDvrEncryptionInfo>();
	
	public int size()
	{
		return CollectionUtils.size(encrypts);
	}
	
	public boolean isEmpty()
	{
		return CollectionUtils.isEmpty(encrypts);
	}

	public IDvrEncryptionInfo getEncryption(int encryptionType)
	{
		if(encrypts != null && size() > 0)
		{
			for(IDvrEncryptionInfo encryption : encrypts)
			{
				if(encryption.getEncryptionType() == encryptionType)
					return encryption;
			}
		}
		return null;
	}
	
	public void setEncrypts(List<IDvrEncryptionInfo> encrypts)
	{
		this.encrypts = new ArrayList<IDvrEncryptionInfo>();
		this.encrypts.addAll(encrypts);
	}
	
	public void addEncryption(IDvrEncryptionInfo encrypt)
	{
		this.encrypts.add(encrypt);
	}

	public void addEncryptions(List<IDvrEncryptionInfo> encrypts)
	{
		this.encrypts.addAll(encrypts);
	}
	
	public List<IDvrEncryptionInfo> getEncrypts()
	{
		return encrypts;
	}
	
	public int getSerializeSize()
	{
		int serializeSize = 0;

		if(CollectionUtils.size(encrypts) > 0)
		{
			serializeSize = 5;  // serialization id and count
			
			for(IDvrEncryptionInfo encrypt : encrypts)
			{
				serializeSize += 4;
				serializeSize += encrypt.getSerializeSize();
			}
		}
			
		return serializeSize;
	}
	
	public void serialize(DataOutputStream out)
	{
		try
		{
			out.writeByte(1);	// serialization ID
			int encryptsCount = CollectionUtils.size(encrypts);
			out.writeInt(encryptsCount);
			
			if(encryptsCount > 0)
			{
				for(IDvrEncryptionInfo encrypt : encrypts)
				{
					byte[] serialized = encrypt.serialize();
					if(serialized != null)
					{
						out.writeInt(serialized.length);
						out.write(serialized);
					}
					else
					{
						out.writeInt(0);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.copyValueOf(58 - -1, "_jo[q#3;30,))\u0001',$\u0004\"\"+5#| 1'?640 >f}") + e.toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize() {

		ByteArrayOutputStream outString = new ByteArrayOutputStream();

		serialize(new DataOutputStream(outString));			
		return (outString.toByteArray());
	}

	public void deserializeBase64(String encryptString)
	{
		try
		{
			if(StringUtils.isEmpty(encryptString)) return;
			
			byte[] inData = Base64.decode(encryptString);
			
			if(!ArrayUtils.isEmpty(inData))
				deserialize(inData);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("KfcW}wgoglpuuUsxp\b..'!7h#-:/9%,\"&*4\u00102'0`cby", 59 * 29) + e.toString());
			e.printStackTrace();
		}
	}
	
	public void deserialize(byte[] inData)
	{
		ByteBuffer inBuffer = ByteBuffer.wrap(inData);
		deserialize(inBuffer);
	}
	
	public void deserialize(ByteBuffer inBuffer)
	{
		try
		{
			inBuffer.get();	// serialization ID
			int encryptsCount = inBuffer.getInt();

			if(encryptsCount > 0)
			{
				for(int n=0;n<encryptsCount;n++)
				{
					int size = inBuffer.getInt();
					if(size > 0)
					{
						byte[] data = new byte[size];
						inBuffer.get(data, 0, size);
						IDvrEncryptionInfo encyrpt = DvrEncryptionInfoFactory.deserialize(data);
						
						addEncryption(encyrpt);
					}
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("Fuv@hdzpz\u007feb`F~w}[{yrrj7~~oxlv!-+9!\u001e", 46 + 116) + inBuffer.capacity() + ":" + inBuffer.position() + Base64.insert("\u001fyd", 100 - 34) + e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.insert("z'p$&cik{s{xdaac+7w4pxtj`jourpl:$q~", 16 - 15), FileChunk.copyValueOf(-41 - -30, "\u0011 %\u001d79)%-*6ooKmbjNhdmoy"),
		CollectionUtils.size(encrypts), encrypts);
	}

}
