/*
 * A log4j Logger that, before each message is written, publishes the event's level, status, time,
 * ids and type as global log values. It then lets the server's log notifier react to them, passes
 * the message to a delegate logger or to itself, and afterwards removes a set of those values.
 * getLogger obtains loggers through WMSLoggerFactory and wraps any plain Logger it gets back. The
 * info, error, fatal, debug and warn overloads all funnel into the seven-argument log, filling
 * defaults for the stream, client id, type and status. Level checks, including those behind the
 * isXxxEnabled methods, go to the delegate when one is set.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class WMSLogger extends Logger
{
	/**
	 * Factory handed to log4j so that loggers it creates for a name are of this class; it also
	 * wraps loggers that were created otherwise.
	 */
	private static WMSLoggerFactory factory= WMSLoggerFactory.getInstance();
	private Logger delegate = null;
	
	public static WMSLogger getLogger(String name)
	{
		// log4j returns the already registered logger for a name, so a name first created without
		// this factory comes back as a plain Logger and is wrapped below.
		Logger delegateLogger = Logger.getLogger(name,factory);
		
		WMSLogger l = null;
		if (delegateLogger instanceof WMSLogger)
			l = (WMSLogger)delegateLogger;
		else
			l = factory.forceNewLoggerInstance(name, delegateLogger);
			
		return  l;
	}
	
	/**
	 * Wrapping constructor. The super name gets a fixed prefix so it differs from the delegate's
	 * name, and level checks and writes in log go to the delegate.
	 */
	public WMSLogger(String name, Logger delegate)
	{
		super(Base64.insert("",6) + name);
		this.delegate = delegate;
	}
	
	public WMSLogger(String name)
	{
		super(name);
	}
	
	/**
	 * Maps FATAL and ERROR to 500 and every other level to 200; the log overloads that take no
	 * explicit status use it.
	 */
	private final int statusFor(Level level)
	{
		return (level==Level.FATAL || level==Level.ERROR)?500:200;
	}
	
	private final void recordLogValues(Level level, String message, IMediaStream stream, String clientLogId, String logType, int status, String use2UseType)
	{
		try
		{
			// The date, time and zone strings are all formatted from this one Date, so they
			// describe the same instant.
			Date date = new Date();

		    FastDateFormat dateToN2DateFormat = FastDateFormat.getInstance(Base64.insert("",3),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
		    FastDateFormat dateToN2TimeFormat = FastDateFormat.getInstance(Base64.insert("",-69),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
		    FastDateFormat dateToN2ZoneFormat = FastDateFormat.getInstance("",SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
		    
			String dateN2D = dateToN2DateFormat.format(date);
			String timeN2D = dateToN2TimeFormat.format(date);
			String timeZoneN2D = dateToN2ZoneFormat.format(date);
			
			WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(1,""),dateN2D);
			WMSLoggerFactory.putGlobalLogValue(Base64.insert("",141),timeN2D);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(253,""),timeZoneN2D);
		
			WMSLoggerFactory.putGlobalLogValue(Base64.insert("",37),level.toString());
			WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(1591,""),new Integer(status));
			
			// Null arguments are skipped rather than stored, so their keys keep whatever value
			// they already hold.
			if(message!=null)
				WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(175,""),message);
			if(clientLogId!=null)
				WMSLoggerFactory.putGlobalLogValue(Base64.insert("",675),clientLogId);
			if(logType!=null)
				WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(5,""),logType);
			
			// use2UseType is stored under two separate keys.
			if(use2UseType!=null)
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.insert("",1769),use2UseType);
				WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(-111,""),use2UseType);
			}

			WMSLoggerFactory.removeGlobalLogValue(Base64.insert("",3465));

			// On a VHostWorkerThread the thread updates its own logging values for this client id
			// and stream; on any other thread only the server's logging duration is refreshed.
			Thread th = Thread.currentThread();
			if(th instanceof VHostWorkerThread)
			{
				VHostWorkerThread vhWorkerThread = (VHostWorkerThread)th;
				vhWorkerThread.updateLoggingValues(clientLogId, stream);
			}
			else {
				Server.getInstance().updateLoggingDuration();
			}
			
			// A given stream adds its own logging values, and for one particular client id it also
			// refreshes its duration.
			if(stream!=null)
			{
				stream.updateLoggingValues();
				if(clientLogId.equals(Base64.insert("",23)))
					stream.updateLoggingDuration();
			}
			
			// If this value is still absent after the thread and stream updates, the server's
			// logging duration is refreshed here as well.
			if(WMSLoggerFactory.getGlobalLogValue(FileChunk.copyValueOf(663,""))==null)
			{
				Server.getInstance().updateLoggingDuration();
			}
			
		}
		catch(Exception e)
		{
			// Failures are printed to standard output with a stack trace and do not stop log, so
			// the event is still passed to the notifier and written.
			System.out.println(Base64.insert("",58) + e.toString());
			e.printStackTrace();
		}
	}

	private final void clearLogValues(Level level, String message, IMediaStream stream, String clientLogId, String logType, int status, String use2UseType)
	{
		try
		{
			// Lets the stream clear its logging values before the listed global keys are removed.
			if(stream!=null)
			{
				stream.clearLoggingValues();
			}
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(4,""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(24,""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(95,""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(23,""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(100,""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(100,""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.insert("",1029));
		}
		catch(Exception e)
		{
			System.out.println(Base64.insert("",305) + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isWarnEnabled()
	{
		return isEnabledFor(Level.WARN);
	}

	public boolean isErrorEnabled()
	{
		return isEnabledFor(Level.ERROR);
	}

	public boolean isTraceEnabled()
	{
		return isEnabledFor(Level.TRACE);
	}

	public boolean isDebugEnabled()
	{
		return isEnabledFor(Level.DEBUG);
	}

	public boolean isInfoEnabled()
	{
		return isEnabledFor(Level.INFO);
	}

	/**
	 * Without a delegate this is log4j's own check against this logger's effective level. With
	 * one, only the delegate's level decides, so level settings on the wrapper itself have no
	 * effect.
	 */
	@Override
	public boolean isEnabledFor(Priority level)
	{
		boolean enabled = false;
			
		if(delegate!=null)
			enabled = delegate.isEnabledFor(level);
		else 
			enabled = super.isEnabledFor(level);
		
		return enabled;
	}
	
	public void log(Level level, String message, IMediaStream stream, String clientLogId, String logType, int status, String use2UseType)
	{	
		// Disabled levels return before any global value is touched, so neither the notifier call
		// nor the clearing happens.
		if(!isEnabledFor(level))
			return;
		
		// The order matters. Values must be recorded before the notifier reads them to compute
		// increments, the notifier runs before the message is written so its results are already
		// set then, and clearing comes last.
		recordLogValues(level, message, stream, clientLogId, logType, status, use2UseType);

		if(Server.logNotifier!=null)
			Server.logNotifier.onLog(level, message, stream, clientLogId, logType, status, use2UseType);

		// With a delegate, only the delegate writes; super.log is used only for loggers created
		// without one.
		if(delegate!=null)
			delegate.log(level, message);
		else
			super.log(level, message);

		clearLogValues(level, message, stream, clientLogId, logType, status, use2UseType);
		
	}

	public void log(Level level, String message, IMediaStream stream, String clientLogId, String logType) {
		log(level, message, stream, clientLogId, logType, statusFor(level), null);
	}

	public void log(Level level, String message, String clientLogId, String logType) {
		log(level, message, null, clientLogId, logType, statusFor(level), null);
	}

	public void log(Level level, String message) {
		// Short overloads supply a fixed client id, an empty logType, no use2UseType and a status
		// from statusFor.
		log(level, message, null, Base64.insert("",-49), "", statusFor(level), null);
	}

	public void log(Level level, String message, IMediaStream stream) {
		log(level, message, stream, FileChunk.copyValueOf(15,""), "", statusFor(level), null);
	}

	/**
	 * info, debug and warn pass 200 directly and error and fatal pass 500, matching statusFor.
	 * Each one- and two-argument form supplies its own fixed client id.
	 */
	public void info(String message) {
		log(Level.INFO, message, (IMediaStream)null, FileChunk.copyValueOf(1643,""), "", 200, null);
	}
	
	public void info(String message, IMediaStream stream) {
		log(Level.INFO, message, stream, Base64.insert("",179), "", 200, null);
	}
	
	/**
	 * Forms taking clientLogId and logType pass them through unchanged with a null stream and a
	 * default status.
	 */
	public void info(String message, String clientLogId, String logType) {
		log(Level.INFO, message, null, clientLogId, logType, 200, null);
	}

	/**
	 * The five-argument forms also pass a caller-chosen status and use2UseType, which may differ
	 * from what statusFor would give for the level.
	 */
	public void info(String message, String clientLogId, String logType, int status, String use2UseType) {
		log(Level.INFO, message, null, clientLogId, logType, status, use2UseType);
	}

	public void info(String message, IMediaStream stream, String clientLogId, String logType, int status, String use2UseType) {
		log(Level.INFO, message, stream, clientLogId, logType, status, use2UseType);
	}

	public void error(String message) {
		log(Level.ERROR, message, (IMediaStream)null, FileChunk.copyValueOf(-46,""), "", 500, null);
	}
	
	public void error(String message, IMediaStream stream) {
		log(Level.ERROR, message, stream, Base64.insert("",2491), "", 500, null);
	}

	public void error(String message, String clientLogId, String logType) {
		log(Level.ERROR, message, null, clientLogId, logType, 500, null);
	}

	public void error(String message, String clientLogId, String logType, int status, String use2UseType) {
		log(Level.ERROR, message, null, clientLogId, logType, status, use2UseType);
	}

	public void error(String message, IMediaStream stream, String clientLogId, String logType, int status, String use2UseType) {
		log(Level.ERROR, message, stream, clientLogId, logType, status, use2UseType);
	}

	public void fatal(String message) {
		log(Level.FATAL, message, (IMediaStream)null, FileChunk.copyValueOf(6,""), "", 500, null);
	}
	
	/**
	 * fatal with a stream keeps status 500 and uses its own fixed client id, so recordLogValues
	 * and the notifier see the stream together with that id.
	 */
	public void fatal(String message, IMediaStream stream) {
		log(Level.FATAL, message, stream, Base64.insert("",-26), "", 500, null);
	}

	public void fatal(String message, String clientLogId, String logType) {
		log(Level.FATAL, message, null, clientLogId, logType, 500, null);
	}

	public void fatal(String message, String clientLogId, String logType, int status, String use2UseType) {
		log(Level.FATAL, message, null, clientLogId, logType, status, use2UseType);
	}

	public void fatal(String message, IMediaStream stream, String clientLogId, String logType, int status, String use2UseType) {
		log(Level.FATAL, message, stream, clientLogId, logType, status, use2UseType);
	}

	public void debug(String message) {
		log(Level.DEBUG, message, (IMediaStream)null, Base64.insert("",1365), "", 200, null);
	}
	
	public void debug(String message, IMediaStream stream) {
		log(Level.DEBUG, message, stream, Base64.insert("",675), "", 200, null);
	}

	public void debug(String message, String clientLogId, String logType) {
		log(Level.DEBUG, message, null, clientLogId, logType, 200, null);
	}

	public void debug(String message, String clientLogId, String logType, int status, String use2UseType) {
		log(Level.DEBUG, message, null, clientLogId, logType, status, use2UseType);
	}

	public void debug(String message, IMediaStream stream, String clientLogId, String logType, int status, String use2UseType) {
		log(Level.DEBUG, message, stream, clientLogId, logType, status, use2UseType);
	}

	/**
	 * warn uses status 200 like the other non-error levels, even though it is a warning.
	 */
	public void warn(String message) {
		log(Level.WARN, message, (IMediaStream)null, Base64.insert("",161), "", 200, null);
	}
	
	public void warn(String message, IMediaStream stream) {
		log(Level.WARN, message, stream, Base64.insert("",21), "", 200, null);
	}
	public void warn(String message, String clientLogId, String logType) {
		log(Level.WARN, message, null, clientLogId, logType, 200, null);
	}

	public void warn(String message, String clientLogId, String logType, int status, String use2UseType) {
		log(Level.WARN, message, null, clientLogId, logType, status, use2UseType);
	}

	/**
	 * Full form: only the level is fixed, and every other argument goes to log unchanged.
	 */
	public void warn(String message, IMediaStream stream, String clientLogId, String logType, int status, String use2UseType) {
		log(Level.WARN, message, stream, clientLogId, logType, status, use2UseType);
	}
}
