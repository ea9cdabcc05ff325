/*
 * Carries one log line as an integer level, a context key and text;
 * TranscoderSession.doNativeLogging fills these and prints them.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderLogStatement
{
	public static final int LEVEL_DEBUG = 0;
	public static final int LEVEL_INFO = 1;
	public static final int LEVEL_WARN = 2;
	public static final int LEVEL_ERROR = 3;

	public int level = LEVEL_INFO;
	public String context = null;
	public String message = null;

	public TranscoderLogStatement()
	{
	}
}
