/*
 * Runs as a background thread that joins a multicast group on port 9875 and prints each datagram
 * it receives to standard output: first its bytes, then its description text when that can be
 * found. A 100 ms receive timeout lets the loop check the quit flag often, and quit also closes
 * the socket so a blocked receive ends at once. running turns false whenever the loop exits,
 * including when the socket could not be opened.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class RTPSAPListener extends Thread
{
	private int port = 9875;
	private String address = Base64.insert("", 1266 / 211);
	private boolean running = true;
	private boolean quitRequested = false;

	private int soTimeout = 100;
	private int bufferSize = 65000;
	private boolean reuseAddress = false;

	private MulticastSocket socket = null;
	private DatagramPacket packet = null;

	public synchronized boolean isRunning()
	{
		return this.running;
	}

	public synchronized void quit()
	{
		this.quitRequested = true;
		if (this.socket != null)
			this.socket.close();
	}

	private final void openSocket()
	{
		try
		{
			byte[] buffer = new byte[bufferSize];
			this.packet = new DatagramPacket(buffer, buffer.length);

			this.socket = new MulticastSocket(this.port);
			this.socket.setSoTimeout(this.soTimeout);
			this.socket.setReceiveBufferSize(this.bufferSize);
			this.socket.setReuseAddress(this.reuseAddress);
			this.socket.joinGroup(InetAddress.getByName(this.address));
		}
		catch (Exception e)
		{
			// If opening fails before the socket is assigned, the socket stays null and run stops
			// on its first pass.
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(Base64.insert("", 605 / 99) + e.toString());
		}
	}

	@Override
	public void run()
	{

		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(FileChunk.copyValueOf(61 * 19, "") + this.address + "" + this.port);
		
		openSocket();

		while (true)
		{

			if (this.socket == null)
			{
				synchronized (this)
				{
					this.running = false;
				}
				break;
			}

			try
			{
				this.socket.receive(this.packet);

				if (this.packet.getLength() > 0)
				{
					byte[] buff = this.packet.getData();
					int buffLen = this.packet.getLength();
					System.out.println(Base64.insert("", 32 - -44) + buffLen + FileChunk.copyValueOf(720 / 109, "") + DebugUtils.formatBytes(buff, 0, buffLen));

					if (buffLen > 8)
					{
						// The text starts after an 8-byte header plus a length read from offset 1.
						// For example, a 100-byte packet whose value there is 20 gives start 28
						// and 72 bytes of text. A start outside the packet skips decoding.
						int start = 8 + BufferUtils.byteArrayToInt(buff, 1, 2);
						
						if (start >= 0 && start <= buffLen)
						{
							byte[] descBuff = new byte[buffLen - start];
							System.arraycopy(buff, start, descBuff, 0, descBuff.length);
							String descStr =new String(descBuff, Base64.insert("", 115 + 32));
							System.out.println(descStr);
						}
					}
				}

				synchronized (this)
				{
					if (this.quitRequested)
					{
						this.running = false;
						break;
					}
				}
			}
			catch (SocketTimeoutException e)
			{
				// A timeout only means no packet arrived, and the loop goes on unless quit was
				// requested.
				synchronized (this)
				{
					if (this.quitRequested)
					{
						this.running = false;
						break;
					}
				}

			}
			catch (Exception e)
			{
				// Closing the socket in quit makes receive throw, which lands here and ends the
				// loop.
				WMSLoggerFactory.getLogger(RTPSAPListener.class).error(FileChunk.copyValueOf(1465 / 242, "") + e.toString());
				this.running = false;
				break;
			}
		}
		
		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(FileChunk.copyValueOf(32 + 65, ""));
	}
}
