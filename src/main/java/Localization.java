/*
 * Loads language texts and startup settings from bundled files into static fields. "/lang" holds
 * the list of language codes, followed by key/value string pairs read until the stream ends; these
 * set the portal and community URLs and the demo flag. "/text__<code>.txt" holds one language's
 * strings and text blocks. loadAll runs the steps in this order: language list, selected language
 * texts, fonts, text blocks and sounds. midlet must be assigned before a URL key is read, because
 * resolveUrl takes app properties from it.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public final class Localization
{
	/**
	 * Strings of the selected language, as read by loadLanguage.
	 */
	public static String[] texts;
	
	public static String[][] textBlocks;
	
	/**
	 * Count of the leading langCodes entries whose text file was found.
	 */
	public static byte validLangCount;
	
	/**
	 * Index into langCodes; a negative value is reset to 0 by initLanguages.
	 */
	public static byte langSelected;
	
	public static String[] langCodes;
	
	public static String portalUrl;
	
	public static String communityUrl;
	
	public static boolean hasCommunity = false;
	
	public static boolean isDemo = false;
	
	/**
	 * Class whose getResourceAsStream opens the files for the static loaders.
	 */
	public static Class resourceClass;
	
	public MIDlet midlet;

	public static String demoUrl;
	
	public static String demoMessage;
	
	public Localization(Class clazz)
	{
		resourceClass = clazz;
	}

	/**
	 * A signed short count followed by that many UTF strings; a count of 0 gives an empty array.
	 */
	public static final String[] readStrings(DataInputStream dis) throws IOException
	{
		int count = dis.readShort();
		String[] values = new String[count];
	
		for (int i = 0; i < count; i++)
		{
			values[i] = dis.readUTF();
		}
	
		return values;
	}
	
	public static final synchronized void loadLanguage() 
	{	
		DataInputStream dis = null;
		
		try
		{
		    dis = new DataInputStream(resourceClass.getResourceAsStream("/text__" + langCodes[langSelected] + ".txt"));
		
			texts = null;
			texts = readStrings(dis);
			
			dis.close();
		}
		catch(Exception e)
		{
			try { dis.close(); } catch (Exception ex) {}
			
			if (DebugFlags.traceEnabled)
			{
				System.out.println ("Chyba pri nacitani jazyka:" + langSelected + " chyba:" + e);
			}
			
			// Falls back to language 0 at most once; if that also fails, texts stays null because
			// it was cleared before the read.
			if(langSelected != 0)
			{
				langSelected = 0;
				loadLanguage();
			}
		}
	}
	
	public final boolean initLanguages()
	{
	    DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/lang"));
	    
		try
		{
			langCodes = readStrings(dis);
		
			validLangCount = 0;
			
			DataInputStream dis2 = null;
			
			// keep only the languages whose text file is present
			for (int i = 0; i < langCodes.length; i++)
			{
				try
				{
					// A missing file gives a null stream, so close throws and the code is dropped
					// in the catch below.
					dis2 = new DataInputStream(getClass().getResourceAsStream("/text__" + langCodes[i] + ".txt"));
					
					dis2.close();

					System.gc();
				}
				catch (Exception ex2)
				{  				
					if(DebugFlags.traceEnabled)
						System.out.println("/text__" + langCodes[i] + ".txt NOT FOUND");
					
					langCodes[i] = null;
					continue;
				}
				
				if(DebugFlags.traceEnabled)
					System.out.println("/text__" + langCodes[i] + ".txt FOUND");

				// Moves found codes to the front; the array keeps its length, so only the first
				// validLangCount entries count.
				langCodes[validLangCount++] = langCodes[i];
			}
			
			while (true)
			{
				String key = dis.readUTF();
				String value = dis.readUTF();
				
				// Keys other than the three checked are read and ignored.
				if ("portalURL".equals(key))
				{
					portalUrl = this.resolveUrl(value);
				}
				
				if ("communityURL".equals(key))
				{
					communityUrl = this.resolveUrl(value);
					
					hasCommunity = true;
				}
				
				if ("demo".equals(key))
				{
					isDemo = true;
				}
			}
		}
		catch (Exception e)
		{
			// The key/value loop always ends here, so the stream is closed here.
			try { dis.close(); } catch (Exception ex) {}
			
		    if (DebugFlags.stackTraceEnabled)
			{
				System.out.println ("chyba nacitani jazyku");
			}
			
			// A negative langSelected becomes 0, and the result tells whether more than one
			// language was found; every other path returns false.
			if (langSelected < 0)
			{
				langSelected = 0;
				return validLangCount > 1;
			}
		}
		
		return false;
	}
	
	private static void loadTextBlocks()
	{	
		textBlocks = new String[317][];
		
	    DataInputStream dis = null;
		
		try
		{
			dis = new DataInputStream(resourceClass.getResourceAsStream("/text__" + langCodes[langSelected] + ".txt"));
			// The first short gives how many blocks to skip, each a short byte length followed by
			// that many bytes; the string lists after them fill the 317 text blocks.
			short skipBlock = dis.readShort();
			
			if (DebugFlags.traceEnabled)
			{
				System.out.println("Skipping text blocks:" + skipBlock);
			}
			
			for (int i = 0; i < skipBlock; i++)
			{
				dis.skipBytes(dis.readShort());
			}
			
			for (int i = 0; i < textBlocks.length; i++)
			{
				textBlocks[i] = readStrings(dis);
			}
			
			dis.close();
		}
		catch (Exception e)
		{
			// A failure partway leaves the remaining textBlocks entries null.
			try { dis.close(); } catch (Exception ex) {}
			
			if (DebugFlags.traceEnabled)
			{
				System.out.println("loadTexts() failed!");
				
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * An exception from the font or sound step skips the steps after it and is printed only when
	 * tracing is on.
	 */
	public final void loadAll()
	{
		if(DebugFlags.traceEnabled)
			System.out.println("DEBUG >> GenericUtils >> Loading started");
		
		try
		{
			DataInputStream dis;
			
			//generic data
			initLanguages();
			loadLanguage();
			
			FontLoader.loadFonts(resourceClass);
			
			//text blocks
			loadTextBlocks();
			
			//sounds
			dis = new DataInputStream(resourceClass.getResourceAsStream("/snd"));
			SoundPlayer.readSounds(dis);
			
			dis.close();
		}
		catch(Exception e)
		{
			if(DebugFlags.traceEnabled)
			{
				System.out.println("DEBUG >> GenericUtils >> Exception");	
				e.printStackTrace();
			}
		}
		
		if(DebugFlags.traceEnabled)
			System.out.println("DEBUG >> GenericUtils >> Loading finished");
	}
	
	public static final void loadPresetSave(byte[][] saves, int saveIndex)
	{		
	    DataInputStream dis = null;
		
		try
		{
			// The name has no leading '/', so it is resolved relative to resourceClass's package.
			dis = new DataInputStream(resourceClass.getResourceAsStream("saves"));
			
			for (int i = 0; i < saveIndex; i++)
			{
			    skipSaveRecord(dis);
			}
			
			// Four fixed-size buffers are filled after skipping saveIndex records; every record
			// must be 5010 bytes long.
			dis.readFully(saves[0]);
			dis.readFully(saves[1]);
			dis.readFully(saves[2]);
			dis.readFully(saves[3]);
			
			dis.close();
		}
		catch (Exception e)
		{			
			try { dis.close(); } catch (Exception ex) {}
			
			if (DebugFlags.traceEnabled)
			{
				System.out.println("loadSave() failed!");
				
				e.printStackTrace();
			}
		}
	}

	private static void skipSaveRecord(DataInputStream dis)
    throws Exception
    {
	    dis.skipBytes(5010);
    }
	
	/**
	 * Reads "/lang" again, skips the language list, and looks for this language's keys, built from
	 * the lower-cased code: code EN gives demoMsg__en and demoURL__en.
	 */
	public final void loadDemoTexts()
	{	
		DataInputStream dis = null;
		InputStream is = getClass().getResourceAsStream("/lang");
		
		try
		{
			dis = new DataInputStream(is);
			readStrings(dis);
			
			String messagePrefix = "demoMsg__" + langCodes[langSelected].toLowerCase();
			String urlPrefix = "demoURL__" + langCodes[langSelected].toLowerCase();
			
			// Cleared first, so a missing URL key leaves null; demoMessage is not cleared and
			// keeps any earlier value.
			demoUrl = null;
			
			while (true)
			{
				String key = dis.readUTF();
				
				// A key that matches neither prefix has no value read, so its value is read as the
				// next key and the pairs come back in step after it.
				if (messagePrefix.equals(key))
				{
					demoMessage = dis.readUTF();
				}
				
				if (urlPrefix.equals(key))
				{
					demoUrl = dis.readUTF();
				}
			}
		}
		catch (Exception e)
		{
			if (DebugFlags.traceEnabled)
			{
				System.out.println("ERR-reading demo texts");
			}
		}
		finally
		{
			try
			{
				if (is != null)
				{
					is.close();
				}
			}
			catch (Exception e)
			{}
		}
	}
	
	// "jad:<property>" reads a JAD property; "jad:<property>|<prefix>" appends the encoded property value to the prefix
	public final String resolveUrl(String url) throws IOException
	{
		// Any other text is returned as it is. "jad:K" returns property K; "jad:K|P" with K = "a
		// b" gives "P&url=a+b"; a blank part after '|' acts like no prefix.
		if (!url.startsWith("jad:"))
		{
			return url;
		}
		
		String spec = url.substring(4);
		
		// The last '|' splits the text, so a property name may itself contain '|'.
		int spos = spec.lastIndexOf('|');
		
		if ((spos == -1) || (spec.substring(spos + 1).trim().length() == 0))
		{
			String key = (spos == -1) ? spec : spec.substring(0, spos);
			String value = midlet.getAppProperty(key);
			
			return value;
		}
		
		String mkey = spec.substring(0, spos);
		String prefix = spec.substring(spos + 1);
		
		String nurl = midlet.getAppProperty(mkey);

		if (nurl == null)
		{
			return null;
		}
		
		String purl = prefix + "&url=" + this.urlEncode(nurl);
		
		// Results longer than 128 characters fall back to the plain property value.
		if (purl.length() > 128)
		{
			return nurl;
		}
		
		return purl;
	}

	private String urlEncode(String url) throws IOException
	{
		StringBuffer buf = new StringBuffer();
		// Encodes the UTF-8 bytes of the text.
		byte[] bytes = url.getBytes("UTF-8");
		
		for (int i = 0; i < bytes.length; i++)
		{
			int c = bytes[i] & 0xFF;
		
			if (c == 32)
			{
				buf.append("+");
				
				continue;
			}
		
			// Codes 48-57, 65-90 and 97-122 are the ASCII digits and letters; these and '-', '_',
			// '.' are kept, and other bytes are percent-encoded: "é" becomes "%C3%A9".
			if (!((c >= 48) && (c <= 57)) && !((c >= 65) && (c <= 90)) && !((c >= 97) && (c <= 122)) && (c != '-') && (c != '_') && (c != '.'))
			{
				buf.append("%");
				// Always two hex digits: a tab gives "%09".
				buf.append(Integer.toHexString(c | 0x100).substring(1).toUpperCase());
			}
			else
			{
				buf.append((char) c);
			}
		}
		
		return buf.toString();
	}
}
