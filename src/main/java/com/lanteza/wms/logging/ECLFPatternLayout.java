/*
 * A log4j PatternLayout that writes delimited lines built from a configured field list, optionally
 * quoted. It drops events whose category or event MDC value fails the include/exclude lists.
 * setFields, setDelimeter and setQuoteFields each call updatePattern, which rebuilds the
 * conversion pattern and header from the current fields, delimiter and quote flag, so once fields
 * is set the order of these setters does not change the result. format applies the filters first,
 * returning an empty string for a rejected event, then runs the parsed converter chain into a
 * reused buffer. getHeader emits the header only in certain output modes and fills date matches in
 * it from the current time.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.ReleaseInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.spi.LoggingEvent;

public class ECLFPatternLayout extends PatternLayout
{
    /**
     * Reused across format calls; once its capacity grows past 1024 it is swapped for a new
     * 256-capacity buffer, so one long line does not pin a large buffer.
     */
    private StringBuffer outputBuffer = new StringBuffer(256);
    /**
     * Scratch space for one converter's output before it is cleaned and appended.
     */
    private StringBuffer convertBuffer = new StringBuffer(256);
    private String conversionPattern;
    /**
     * Head of the parsed converter chain. It stays null after the no-arg constructor until a
     * pattern is set, and format then returns an empty string because the converter loop never
     * runs.
     */
    private PatternConverter headConverter;
    public static final String LINE_SEP = System.getProperty(FileChunk.copyValueOf(14 + 61, ""));
    private String header = null;
    private String fields=null;
    private String outputHeaderMode;
    /**
     * A null list means no filtering on that side; a list holds only names found in the
     * WMSLoggerIDs lists.
     */
    private List categoryIncludes = null;
    private List eventIncludes = null;
    private List categoryExcludes = null;
    private List eventExcludes = null;
    private String delimiter ="\t";
	private boolean quoteFields = false;
    
    public ECLFPatternLayout()
    {
        outputHeaderMode = FileChunk.copyValueOf(183 / 34, "");
    }

    public ECLFPatternLayout(String conversionPattern)
    {
        outputHeaderMode = FileChunk.copyValueOf(92 - 74, "");
        this.conversionPattern = conversionPattern;
        // A null pattern falls back to a fixed default pattern.
        headConverter = createPatternParser((conversionPattern != null) ? conversionPattern : FileChunk.copyValueOf(27 + 107, "")).parse();
    }
    
    public void setConversionPattern(String conversionPattern)
    {
        this.conversionPattern = conversionPattern;
        headConverter = createPatternParser(conversionPattern).parse();
    }
    
    public void setHeader(String header)
    {
    	this.header=header;
    }
    
    public void setOutputHeader(String outputHeader)
    {
    	this.outputHeaderMode=outputHeader.trim();
    }
    
    public void setQuoteFields(String value)
    {
    	// Quoting turns on only when the trimmed value equals one of two fixed words, ignoring
    	// case; any other value turns it off.
    	this.quoteFields  = value.trim().equalsIgnoreCase(FileChunk.copyValueOf(61 * 9, ""))||value.trim().equalsIgnoreCase(Base64.insert("", 653 / 165));
    	updatePattern();
    }
    
    public void setDelimeter(String delim)
    {
    	// Two fixed names map to tab and space; any other value, untrimmed, becomes the delimiter
    	// itself.
    	if(delim.equalsIgnoreCase(Base64.insert("", 266 / 72)))
    		this.delimiter="\t";
    	else if(delim.equalsIgnoreCase(Base64.insert("", 1094 / 231)))
    		this.delimiter=" ";
    	else
    		this.delimiter=delim;
    	updatePattern();
    }
    
    /**
     * Each call replaces the earlier list. Names are lowercased and trimmed, and names missing
     * from CAT_ALL are printed to standard output and dropped. If none are valid the list stays
     * null, which turns category inclusion filtering off.
     */
    public void setCategoryInclude(String includedCats)
    {
    	String []cats = includedCats.replace("", "").split("");
    	List testAllCats = new ArrayList();
    	for(int i=0;i<WMSLoggerIDs.CAT_ALL.length;i++)
    		testAllCats.add(WMSLoggerIDs.CAT_ALL[i]);
    	
    	categoryIncludes= null;
    	for(int i=0;i<cats.length;i++)
    	{
    		String tmp=cats[i].trim().toLowerCase();
    		if(!testAllCats.contains(tmp))
    			System.out.println(FileChunk.copyValueOf(63 * 59, "")+tmp);
    		else
    		{
    			if(categoryIncludes==null)
    				categoryIncludes = new ArrayList();
    			categoryIncludes.add( tmp);
    		}
    	}
    }
    
    /**
     * Same parsing and validation as setCategoryInclude, feeding the category exclude list.
     */
    public void setCategoryExclude(String excludedCats)
    {
    	String []cats = excludedCats.replace("", "").split("");
    	List testAllCats = new ArrayList();
    	for(int i=0;i<WMSLoggerIDs.CAT_ALL.length;i++)
    		testAllCats.add(WMSLoggerIDs.CAT_ALL[i]);
    	
    	categoryExcludes= null;
    	for(int i=0;i<cats.length;i++)
    	{
    		String tmp=cats[i].trim().toLowerCase();
    		if(!testAllCats.contains(tmp))
    			System.out.println(FileChunk.copyValueOf(-18 - -20, "")+tmp);
    		else
    		{
    			if(categoryExcludes==null)
    				categoryExcludes = new ArrayList();
    			categoryExcludes.add( tmp);
    		}
    	}
    }
    
    /**
     * Same parsing as the category setters, validated against EVT_ALL instead.
     */
    public void setEventInclude(String includedEvents)
    {
    	String []events = includedEvents.replace("", "").split("");
    	List testAllevents = new ArrayList();
    	for(int i=0;i<WMSLoggerIDs.EVT_ALL.length;i++)
    		testAllevents.add(WMSLoggerIDs.EVT_ALL[i]);
    	
    	eventIncludes= null;
    	for(int i=0;i<events.length;i++)
    	{
    		String tmp=events[i].trim().toLowerCase();
    		if(!testAllevents.contains(tmp))
    			System.out.println(FileChunk.copyValueOf(375 / 87, "")+tmp);
    		else
    		{
    			if(eventIncludes==null)
    				eventIncludes = new ArrayList();
    			eventIncludes.add( tmp);
    		}
    	}
    }
    
    public void setEventExclude(String excludedEvents)
    {
    	String []events = excludedEvents.replace("", "").split("");
    	List testAllevents = new ArrayList();
    	for(int i=0;i<WMSLoggerIDs.EVT_ALL.length;i++)
    		testAllevents.add(WMSLoggerIDs.EVT_ALL[i]);
    	
    	eventExcludes= null;
    	for(int i=0;i<events.length;i++)
    	{
    		String tmp=events[i].trim().toLowerCase();
    		if(!testAllevents.contains(tmp))
    			System.out.println(FileChunk.copyValueOf(41 * 33, "")+tmp);
    		else
    		{
    			if(eventExcludes==null)
    				eventExcludes = new ArrayList();
    			eventExcludes.add( tmp);
    		}
    	}
    	
    
    }
    
    
    
    public void setFields(String fields)
    {
    	this.fields=fields;
    	updatePattern();
    }
    
	private final void updatePattern()
	{
		// Does nothing while fields is null or empty, so delimiter and quote settings made earlier
		// take effect when setFields runs.
		if(fields!=null && fields.length() > 0)
		{
			String fieldsList[] = this.fields.replace("", "").split("");
			
			String lastTabContent ="";
			// The header begins with fixed text plus the project, version and build number from
			// ReleaseInfo.
			String header =Base64.insert("", 57 * 57)+ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+FileChunk.copyValueOf(-9 - -52, "")+ReleaseInfo.getBuildNumber()+FileChunk.copyValueOf(6 - -29, "");
			
			for(int i=0;i<fieldsList.length;i++)
			{
				
				// Once lastTabContent is non-empty, each further field is preceded by the
				// delimiter in both the pattern and the header.
				if(lastTabContent.length() > 0)
				{
					lastTabContent = lastTabContent + delimiter;
					header = header + delimiter;
				}
				lastTabContent = lastTabContent + (quoteFields? "":"") +  Base64.insert("", 1426 / 253) +  fieldsList[i].trim() + "" + (quoteFields? "":"");
				header = header + fieldsList[i].trim();
				
			}
			
			String fullPattern = lastTabContent+ FileChunk.copyValueOf(24 + 55, "");
			// Reparsing here keeps headConverter in step with the field list; the header set next
			// replaces any header given earlier through setHeader.
			setConversionPattern(fullPattern);
			setHeader(header+Base64.insert("", 1092 / 213));
		}
	}
	
	

	public String format(LoggingEvent event)
	{

		// With an include list, only listed categories pass; the exclude list is checked
		// afterwards, so a category in both lists is rejected. A missing MDC value fails any
		// include list but passes an exclude list.
		if(this.categoryIncludes !=null || this.categoryExcludes!=null)
		{
			boolean ok= true;
			String catStr = (String)event.getMDC(FileChunk.copyValueOf(41 * 31, ""));
			if(this.categoryIncludes!=null)
			{
				ok=false;
				if(this.categoryIncludes.contains(catStr))
					ok= true;

			}

			if(this.categoryExcludes != null)
			{
				if(this.categoryExcludes.contains(catStr))
					ok= false;
			}
			
			if(ok == false)
				return "";
		}
		
		// The same include-then-exclude rules apply to the event MDC value, and only after the
		// category check has passed.
		if(this.eventIncludes !=null || this.eventExcludes!=null)
		{
			boolean ok= true;
			String evtStr = (String)event.getMDC(FileChunk.copyValueOf(43 * 11, ""));
			if(this.eventIncludes!=null)
			{
				ok=false;
				if(this.eventIncludes.contains(evtStr))
					ok= true;

			}

			if(this.eventExcludes != null)
			{
				if(this.eventExcludes.contains(evtStr))
					ok= false;
			}
			
			if(ok == false)
				return "";
		}
			
		int len = 256;
		
		if(outputBuffer.capacity() > 1024)
			outputBuffer = new StringBuffer(len);
		else
			outputBuffer.setLength(0);
		
        for (PatternConverter c = headConverter; c != null; c = c.next)
        {
            // Converters of one fixed class name are treated as field values: newlines and tabs
            // become spaces so a value cannot split the delimited line, and when quoting, a fixed
            // substring is also replaced.
            if(c.getClass().getName().equals(Base64.insert("", 61 - 46)))
            {
				convertBuffer.setLength(0);
				c.format(convertBuffer, event);
				if(quoteFields)
				{
					outputBuffer.append(convertBuffer.toString().replace("", Base64.insert("", 84 + 2)).replace("\n", " ").replace("\t", " "));
				}
				else
				{
					if(convertBuffer.length()==0)
						outputBuffer.append("");
					else
						outputBuffer.append(convertBuffer.toString().replace("\n", " ").replace("\t", " "));
				}
            }
            else
            {
                convertBuffer.setLength(0);
                c.format(convertBuffer, event);
                // Output of the other converters is appended without cleaning.
                if(quoteFields || convertBuffer.length() != 0)
                	outputBuffer.append(convertBuffer);
                else
					outputBuffer.append("");
            }
        }
        
		return outputBuffer.toString();
	}
	
	public String getHeader()
	{
		int prevMatchEnd=0;
		// The header is produced only when the trimmed mode equals one of two fixed values,
		// ignoring case; any other mode gives an empty string.
		if(outputHeaderMode.trim().equalsIgnoreCase(FileChunk.copyValueOf(26 + 85, ""))||outputHeaderMode.trim().equalsIgnoreCase(FileChunk.copyValueOf(39 - -26, ""))==true)
		{

            if(header != null)
            {
            	String m="";
            	String origPattern=header;
            	Date curDate = new Date();
        	    Matcher match = Pattern.compile(FileChunk.copyValueOf(49 * 9, "")).matcher(origPattern);
               while(match.find()) 
               {
            	   // Each match is replaced by the current time, formatted with the default time
            	   // zone and locale. The format string is the match text without its first three
            	   // characters and its last one, so a 10-character match yields characters 3 to
            	   // 8. Text between matches is copied unchanged.
            	   String dts=match.group().substring(3 ,match.group().length()-1);
                   m=m+origPattern.substring(prevMatchEnd,match.start());
            	   FastDateFormat formatter = FastDateFormat.getInstance(dts, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
                   String formattedDate = formatter.format(curDate); 
                        m=m+formattedDate;
                        prevMatchEnd=match.end();
                     
                }
               
               m=m+origPattern.substring(prevMatchEnd,origPattern.length());
               // A fixed sequence in the expanded header is turned into the platform line
               // separator.
               return m.replace(Base64.insert("", 55 * 43), LINE_SEP);
            } 
            else 
            {
                return this.header;
            }
		}
		else
		{
			return "";
		}
	}
}
