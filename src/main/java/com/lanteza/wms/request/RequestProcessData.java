package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RequestProcessData
{
	public static final long TIMEROLLOVERSLOP = 250;

	private static void closeClient(IVHost vhost, Client client)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.insert("Bf|h*mc\u007fcnd1{}wzde}zn7<vwslhld$fjnmg~+ob`aurfz{{8", 26 - 20));
		if (vhost == null || client == null)
			return;
		IoSession clientConn = client.getIoSession();
		if (clientConn != null)
		{
			try
			{
				clientConn.close();
			}
			catch (Exception e)
			{
			}
		}

		vhost.removeClient(client.getClientId());
	}

	public static void processNextRequest(IVHost vhost, Client client, ByteBuffer byteBuf, int index, int len, List functions)
	{
		int closeClient = 0;
		
		try
		{
			byte[] leftOverArray = client.getLeftOverData();
			int neededLen = client.getLeftOverMissing();
			client.clearLeftOverData();

			byteBuf.position(0);
			int chunkIdx = index;
			byte[] myData = byteBuf.array();

			int allocCount = 1;
			if (leftOverArray != null)
			{
				if (neededLen > 0 && neededLen <= len)
				{
					if (neededLen < len)
						allocCount = 2;
				}
			}

			ContentChunk[] chunks = new ContentChunk[allocCount];

			chunks[0] = new ContentChunk();
			if (leftOverArray != null)
			{
				if (leftOverArray != null && neededLen > 0 && neededLen <= len)
				{
					if (neededLen < len)
					{
						chunks[1] = new ContentChunk();
						chunks[1].myDataLen = chunkIdx + len;
						chunks[1].myData = myData;
						chunks[1].index = chunkIdx + neededLen;
					}

					chunks[0].myDataLen = leftOverArray.length + neededLen;
					chunks[0].myData = new byte[chunks[0].myDataLen];
					System.arraycopy(leftOverArray, 0, chunks[0].myData, 0, leftOverArray.length);
					System.arraycopy(myData, chunkIdx, chunks[0].myData, leftOverArray.length, neededLen);
				}
				else
				{
					chunks[0].myDataLen = leftOverArray.length + len;
					chunks[0].myData = new byte[chunks[0].myDataLen];
					System.arraycopy(leftOverArray, 0, chunks[0].myData, 0, leftOverArray.length);
					System.arraycopy(myData, chunkIdx, chunks[0].myData, leftOverArray.length, len);
				}
			}
			else
			{
				chunks[0].myDataLen = chunkIdx + len;
				chunks[0].myData = myData;
				chunks[0].index = chunkIdx;
			}

			Map partialFuncMap = new HashMap();

			Map priorPartialFunctions = client.getPartialFunctions();
			Iterator itPriorKeys = priorPartialFunctions.keySet().iterator();
			while (itPriorKeys.hasNext())
			{
				Integer wmsNumber = (Integer) itPriorKeys.next();
				partialFuncMap.put(wmsNumber, priorPartialFunctions.get(wmsNumber));
				functions.add(priorPartialFunctions.get(wmsNumber));
			}
			client.clearPartialFunctions();


			final List<AMFObj> amfObjs = client.getReqAMFObjs();
			IApplicationInstance appInstance = client.getAppInstance();
			MediaStreamMap streams = null;
			if (appInstance != null)
				streams = appInstance.getStreams();

			int receiveChunkSize = client.getReceiveChunkSize();

			
			IMediaStream stream = null;
			int lastSrc = -1;
			AMFObj amfObj = null;
			int lastId = -1;

			int chunkNumBytes = 0;
			int totalSize = 0;
			int src = -1;
			int type = 0;
			long timecode = 0;

			for (int chunkNum = 0; chunkNum < chunks.length; chunkNum++)
			{
				chunkIdx = chunks[chunkNum].index;
				myData = chunks[chunkNum].myData;
				int myDataLen = chunks[chunkNum].myDataLen;
			
				do
				{
					int tmpIdx = chunkIdx;
					neededLen = 0;
					int headerCode = 1;
					switch (myData[chunkIdx] & 0xC0)
					{
						case 0:
							headerCode = 12;
							break;
						case 64:
							headerCode = 8;
							break;
						case 128:
							headerCode = 4;
							break;
						case 192:
							headerCode = 1;
							break;
						default:
							{
								String flashVer = client.getFlashVer();
								if (flashVer == null)
									flashVer = FileChunk.copyValueOf(7 * 61, "~bf``g\u007f");
								String hexStr = "";
								int maxLen = 128;
								if (tmpIdx >= 0)
								{
									if (maxLen > (myDataLen - tmpIdx))
										maxLen = (myDataLen - tmpIdx);
									if (maxLen > 0)
										hexStr = BufferUtils.encodeHexString(myData, tmpIdx, maxLen);
								}
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.insert("Aea&omhnn~-&l|xw}`/", 948 / 243) 
										+ client.getClientId() + ":" + flashVer + FileChunk.copyValueOf(614 / 96, "/=(!") + (myData[chunkIdx] & 0xC0)
										+ Base64.insert("82", 27 * 35)
										+ hexStr);
								if (closeClient == 0)
									closeClient = 1;
								closeClient(vhost, client);
								break;
							}
					}

					int extendedHeaderLen = 0;
					int id = myData[chunkIdx] & 0x3F;
					if (id <= 1)
					{
						//long wms number, offset by 64
						id = (id + 1);
						extendedHeaderLen += id; 

						chunkIdx++;
						if (chunkIdx + extendedHeaderLen > myDataLen)
						{
							chunkIdx = tmpIdx;
							break;
						}
						
						id = 64+BufferUtils.byteArrayToInt(myData, chunkIdx, extendedHeaderLen, true);
						chunkIdx += (extendedHeaderLen - 1);
					}					
			
					if (lastId != id)
					{
						//this could be a "new" object or an object from a previous chunk						
						amfObj = (id < amfObjs.size()) ? (AMFObj) amfObjs.get(id) : null;
						if (amfObj == null)
						{
							amfObj = new AMFObj(id, client.getObjectEncoding());
							while (amfObjs.size() <= id)
								amfObjs.add(null);
							amfObjs.set(id, amfObj);
						}
						lastId = id;
					}						

					//not enough data to parse full header
					if (chunkIdx + headerCode + extendedHeaderLen > myDataLen)
					{
						chunkIdx = tmpIdx;
						break;
					}
										
					chunkIdx++;

					timecode = -1;
					if (headerCode >= 4)
					{
						timecode = BufferUtils.byteArrayToInt(myData, chunkIdx, 3, false);
						chunkIdx += 3;							
						if (timecode == 16777215)
							amfObj.setLongTimecode(true);
						else
							amfObj.setLongTimecode(false);
					}
					
					if (headerCode >= 8)
					{
						totalSize = BufferUtils.byteArrayToInt(myData, chunkIdx, 3, false);
						chunkIdx += 3;
						amfObj.setSize(totalSize);
						int iType = myData[chunkIdx] & 0xff;
						type = iType;
						chunkIdx++;	
						amfObj.setType(type);
					}
					
					if (headerCode == 12)
					{
						int streamId = BufferUtils.byteArrayToInt(myData, chunkIdx, 4, true);
						chunkIdx += 4;
						amfObj.setSrc(streamId);
					}
					
					//use extended timecode if supplied
					if (amfObj.isLongTimecode())
					{
						if (chunkIdx + 4 > myDataLen)
						{
							chunkIdx = tmpIdx;
							break;
						}
						timecode = BufferUtils.byteArrayToLong(myData, chunkIdx, 4, false);
						chunkIdx += 4;
					}
										
					src = amfObj.getSrc();
					type = amfObj.getType();
					
					chunkNumBytes = receiveChunkSize;

					if (headerCode >= 4)
					{
						//reset buffer
						amfObj.clearByteContainer();
					}

					int amountLeft = amfObj.getSize() - amfObj.getByteContainerLevel();

					if (amountLeft < 0)
					{
						String flashVer = client.getFlashVer();
						if (flashVer == null)
							flashVer = Base64.insert("vjnhh\u007fg", -34 - -37);
						String hexStr = "";
						int maxLen = 128;
						if (tmpIdx >= 0)
						{
							if (maxLen > (myDataLen - tmpIdx))
								maxLen = (myDataLen - tmpIdx);
							if (maxLen > 0)
								hexStr = BufferUtils.encodeHexString(myData, tmpIdx, maxLen);
						}
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.copyValueOf(1361 / 202, "Dfl)hgcne/cxhv4=u{q|to&") + client.getClientId() + ":" + flashVer
								+ Base64.insert(">\"", 9 * 31) + headerCode
								+ ":" + amfObj.getByteContainerLevel() + ":"
								+ hexStr);
						if (closeClient == 0)
							closeClient = 1;
						closeClient(vhost, client);
						amountLeft = 0;
					}

					if (chunkNumBytes > amountLeft)
						chunkNumBytes = amountLeft;

					if (chunkIdx + chunkNumBytes > myDataLen)
					{
						//save remaining data on client.
						neededLen = chunkNumBytes - (myDataLen - chunkIdx);
						chunkIdx = tmpIdx;
						break;
					}

					if (headerCode < 12)
					{
						if (timecode == -1)
							timecode = amfObj.getTimecode();
						else if (!amfObj.isLongTimecode())
							amfObj.setTimecode(timecode);
					}

					if (amfObj.isByteContainerEmpty())
					{
						long lastTC = amfObj.getAbsTimecode();

						String msg = "";
						if (amfObj.isLongTimecode())
						{
							amfObj.setAbsTimecodeLong(timecode);
							Base64.insert("prpx", 22 - -6);
						}
						else
						{
							if (headerCode == 12)
							{
								long workTS = amfObj.getAbsTimecode();
								long highTS = workTS & ~0xFFFFFFL;
								long lowTS = workTS & 0xFFFFFFL;
								if (highTS > 0 && lowTS <= TIMEROLLOVERSLOP && timecode >= (16777216 - TIMEROLLOVERSLOP))
								{
									workTS = highTS - 0x1000000 + timecode;
									amfObj.setAbsTimecodeLong(workTS);
									FileChunk.copyValueOf(315 / 49, "qba{n");
									WMSLoggerFactory.getLogger(RequestProcessData.class).warn(FileChunk.copyValueOf(45 + 92, "[ozyh}{@c}pqfeSym{!<iwrebmga%dfkb~ymne50~dux/") 
											+ highTS
											+ Base64.insert("+\u007fea}d+", 21 * 31) + lowTS 
											+ Base64.insert("y4>+g", 51 * 35)
									+ timecode
									+ FileChunk.copyValueOf(259 / 71, "#eal=") + workTS);
								}
								else
								{
									amfObj.setAbsTimecodeShort(timecode);
									if (lastTC == 0)
										amfObj.setTimecode(timecode);
									FileChunk.copyValueOf(6 + 42, "cy}a`");
								}
							}
							else
							{
								amfObj.incAbsTimecode(timecode);
								FileChunk.copyValueOf(1082 / 239, "mke");
							}
						}
					}

					List byteList = null;										
					long chunkCounterL = client.incAndGetLastReqChunkCounter();
					AMFObjChunk amfObjChunk = null;
					amfObj.addChunk(myData, chunkIdx, chunkNumBytes);

					amfObj.incByteContainerLevel(chunkNumBytes);
					amfObj.setChunkCounter(chunkCounterL);
					boolean bufferFull = amfObj.isByteContainerFull();
					if(bufferFull) 
					{
						byteList = amfObj.getChunks();
						if(byteList.size() > 0)
							amfObjChunk = (AMFObjChunk)byteList.get(0);
						amfObj.clearByteContainer();
						amfObj.setLongTimecode(false);
					}
					
					//check counters
					if ((chunkCounterL % 100) == 0)
					{
						long containerTotal = 0;
						long lowContainerTotal = 0;
						long containerMaxLag = 0;
						Iterator it = amfObjs.iterator();
						while(it.hasNext())
						{
							AMFObj workAMFObj = (AMFObj)it.next();
							
							if (workAMFObj == null)
								continue;
							
							long pl = workAMFObj.getByteContainerLevel();
							if (pl <= 0)
								continue;
							containerTotal += pl;
								
							if(workAMFObj.getChunkCounter() == chunkCounterL)
								continue; //skip current
								
							if(workAMFObj.getId() > 63)
							{
								long chunkDiff = chunkCounterL - workAMFObj.getChunkCounter();
								if (chunkDiff > containerMaxLag)
									containerMaxLag = chunkDiff;
								lowContainerTotal += pl;
							}
						}
						long maxPendingBytes = client.getMaximumPendingReadBytes();
						if (maxPendingBytes > 0 && lowContainerTotal > maxPendingBytes)
						{
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = FileChunk.copyValueOf(183 / 53, "vjnhh\u007fg");
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.insert("[cse8t{cupkr sgb`%d~|ly+$nbfu\u007ff)", 30 - 10) 
									+ client.getClientId() + ":" + flashVer
									+ Base64.insert("`pk84>*j", 7 * 15) 
									+ type + Base64.insert("&taso1", 1471/240) + amfObj.getSize()
									+ Base64.insert("4xwoJ|{\u007f^djzs;", -61 - 47)
							+ lowContainerTotal + ">" + maxPendingBytes);
							closeClient(vhost, client);
						}
					}

					if(bufferFull)
					{
						if ((type == 8)
								|| (type == 9)
								|| (type == 18)
								|| (type == 15))
						{
							if (src > 0)
							{
								if (src != lastSrc)
									stream = streams.getStream(client, src);
								if(stream != null) 
								{
									IClient streamClient = stream.getClient();
									if(streamClient != null && streamClient.getClientId() != client.getClientId())
										stream = null;
								}
								if (stream != null)
								{
									lastSrc = src;

									int size = amfObj.getSize();
									if (type == 8)
									{
										stream.setAudioSize(size);
										stream.setAudioTC(amfObj.getAbsTimecode());
										stream.setHeaderSize(headerCode);
										stream.startAudioPacket();
										
										for(int i=0; i<byteList.size(); i++)
										{
											AMFObjChunk partChunk = (AMFObjChunk)byteList.get(i);
											stream.addAudioData(partChunk.buffer, partChunk.offset, partChunk.len);
										}
									}
									else if (type == 9)
									{
										stream.setVideoSize(size);
										stream.setVideoTC(amfObj.getAbsTimecode());
										stream.setHeaderSize(headerCode);
										stream.startVideoPacket();
										
										for(int i=0; i<byteList.size(); i++)
										{
											AMFObjChunk partChunk = (AMFObjChunk)byteList.get(i);
											stream.addVideoData(partChunk.buffer, partChunk.offset, partChunk.len);
										}
									}
									else
									{
										stream.setDataType(type);
										stream.setDataSize(size);
										stream.setDataTC(amfObj.getAbsTimecode());
										stream.setHeaderSize(headerCode);
										stream.startDataPacket();
										
										for(int i=0; i<byteList.size(); i++)
										{
											AMFObjChunk partChunk = (AMFObjChunk)byteList.get(i);
											stream.addDataData(partChunk.buffer, partChunk.offset, partChunk.len);
										}
									}

									int mediaDataSubtotal = size + headerCode + (size / receiveChunkSize);
									client.incrementMediaInBytes(mediaDataSubtotal);
									stream.incrementMediaInBytes(mediaDataSubtotal);
								}
								else
								{
									lastSrc = -1;
								}
							}
						}
						
						if ((type != 8) && (type != 9))
						{
							if (type == 1)
							{
								if(amfObjChunk != null)
								{
									int newChunkSize = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset);
									if (newChunkSize > 0)
										receiveChunkSize = newChunkSize;
								}
								client.setReceiveChunkSize(receiveChunkSize);
							}
							else if (type == 3)
							{
								int num = 0;
								if(amfObjChunk != null)
									num = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset);
								// the acknowledged value is read but not used
							}
							else if (type == 4) // user cntrl msg
							{
								int sub = 0;
								if(amfObjChunk != null)
									sub = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset, 2);
								if (sub == 3)
								{
									int userCntrlSrc = 0;
									int workInt = 0;
									if(amfObjChunk != null)
									{
										userCntrlSrc = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset+2, 4);
										workInt = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset+6, 4);	
									}
									if (userCntrlSrc == 0)
									{
										client.setBufferTime(workInt);
									}
									else
									{
										AMFDataItem nameItem = new AMFDataItem(Base64.insert("ynxO{ivt`G}xs", 104 + 66));
										AMFDataItem numberItem = new AMFDataItem(0.00);
										AMFDataItem oItem = new AMFDataItem();
										AMFDataItem bufferItem = new AMFDataItem((double) workInt);

										AMFDataList reqDataList = new AMFDataList();
										reqDataList.add(nameItem);
										reqDataList.add(numberItem);
										reqDataList.add(oItem);
										reqDataList.add(bufferItem);

										byte[] tmpBuf = reqDataList.serialize();
										RequestFunction reqFunc = new RequestFunction();
										reqFunc.setSize(tmpBuf.length);
										reqFunc.setSrc(userCntrlSrc);
										reqFunc.setType(20);
										reqFunc.setTimecode(amfObj.getAbsTimecode());
										reqFunc.setWmsNumber(id);
										reqFunc.addData(tmpBuf, 0, tmpBuf.length);
										functions.add(reqFunc);
									}
								}
								else if (sub == 6) // ping request
								{
									int workInt = 0;
									if(amfObjChunk != null)
										workInt = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset+2, 4);

									byte[] buf =
											{ 2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 7, (byte) ((0xff & (workInt >> 24))), (byte) (0xff & (workInt >> 16)), (byte) (0xff & (workInt >> 8)),
													(byte) (0xff & (workInt >> 0)) };
									ResponseFunction pingResponse = new ResponseFunction(client);
									pingResponse.addBytes(buf);
									client.getRespFunctions().add(pingResponse);
								}
								else if (sub == 7) // ping response
								{
									int workInt = 0;
									if(amfObjChunk != null)
										workInt = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset+2, 4);
									client.handlePingResult(workInt, true);
								}

							}
							else if ((type == 20)
									|| (type == 17)								
									|| (type == 18)
									|| (type == 15)
									|| (type == 19)
									|| (type == 16))
							{
								Integer key = Integer.valueOf(id);
								RequestFunction reqFunc = (RequestFunction) partialFuncMap.get(key);
								if (amfObj.getSize() <= 0) //invalid
								{
									String flashVer = client.getFlashVer();
									if (flashVer == null)
										flashVer = FileChunk.copyValueOf(-11 + 79, "1+-)'>$");
									String hexStr = "";
									int workIdx = 0;
									if (workIdx >= 0 && amfObjChunk != null)
									{
										hexStr = BufferUtils.encodeHexString(amfObjChunk.buffer, amfObjChunk.offset, amfObjChunk.len);
									}
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.copyValueOf(29 - 6, "M}ku;otdzd!dvjfrngg*#oagj~e(") + client.getClientId() + ":" + flashVer
											+ Base64.insert("/=(}s{i7", 41 + 125)
											+ type + Base64.insert("#wl|b2", 180 / 50) + amfObj.getSize() + ":" + hexStr);
									if (closeClient == 0)
										closeClient = 1;
									closeClient(vhost, client);
								}
								boolean recreateFunction = (reqFunc == null) ? true : false;
								if (recreateFunction == false)
								{
									recreateFunction = true;
								}
								if (recreateFunction)
								{
									reqFunc = new RequestFunction();
									reqFunc.setSize(amfObj.getSize());
									reqFunc.setSrc(amfObj.getSrc());
									reqFunc.setType(type);
									reqFunc.setTimecode(amfObj.getAbsTimecode());
									reqFunc.setWmsNumber(id);
									reqFunc.setHeaderSize(headerCode);
									partialFuncMap.put(key, reqFunc);

									if (amfObj.getSize() > 0)
										functions.add(reqFunc);
								}

								if (reqFunc != null)
								{
									for(int i=0; i<byteList.size(); i++)
									{
										amfObjChunk = (AMFObjChunk)byteList.get(i);
										reqFunc.addData(amfObjChunk.buffer, amfObjChunk.offset, amfObjChunk.len);
									}

									if (bufferFull)
										partialFuncMap.remove(key);
								}
								else
								{
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.insert("@rfj~bcc.bybazzr", 541 / 86));
									if (closeClient == 0)
										closeClient = 1;
								}

							}

						}
					}

					chunkIdx += chunkNumBytes;
				} while (chunkIdx < myDataLen); //chunk loop

				if (chunkIdx < myDataLen)
				{
					client.setLeftOverData(myData, chunkIdx, myDataLen - chunkIdx, neededLen);
				}
			} //all chunks

			Iterator it = functions.iterator();
			while (it.hasNext())
			{
				RequestFunction reqFunc = (RequestFunction) it.next();
				if (reqFunc.isPartial())
				{
					client.addPartialFunction(new Integer(reqFunc.getWmsNumber()), reqFunc);
					it.remove();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.insert("98$/(=<\u001e4*'\u00060'\"=*.a|8,-os8#", 35 * 3) + e.toString());
			e.printStackTrace();
		}
		finally {
			byteBuf.release();
		}
	}

	public static class ContentChunk
	{
		public byte[] myData = null;
		public int myDataLen = 0;
		public int index = 0;

		public ContentChunk()
		{

		}
	}

}
