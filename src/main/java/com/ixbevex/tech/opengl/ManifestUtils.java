package com.ixbevex.tech.opengl;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.FileSet;
import unnamed.LocatedFileEntry;

public final class ManifestUtils 
{
	public Context context;
	
	/**
	 * Decodes the stream as UTF-8 and reads it to the end. The caller closes the stream.
	 */
	private static String readFully (final InputStream input) throws IOException 
	{
        final Writer writer = new StringWriter();
        
        final Reader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
        final char[] buffer = new char[1024];
        int n;
        while((n = reader.read(buffer)) != -1) 
        {
            writer.write(buffer, 0, n);
        }
        return writer.toString();
    }

	public ManifestUtils ()
	{
	}

	public ManifestUtils (final Context context)
	{
		this.context = context;
	}
	
	public static void closeInput (final InputStream input) 
	{
		if(input != null)
		{
			try
			{
				input.close();
			}
			catch(IOException e)
			{// Ignore
			}
		}
	}

	public static String capitalize (String s)
	{
		if(s != null)
		{
			final int length = s.length();
			
			// Strings of length 0 or 1 are upper-cased whole, so an empty string stays empty.
			if(length > 1)
			{
				s = s.substring(0, 1).toUpperCase(Locale.US) + s.substring(1);
			}
			else
			{
				s = s.toUpperCase(Locale.US);
			}
		}
		
		return s;
	}
	
	public static void closeOutput (final OutputStream output) 
	{
		if(output != null)
		{
			try
			{
				output.close();
			}
			catch(IOException e)
			{// Ignore
			}
		}
	}
	
	public static String toHex(byte[] output)
	{
		int i;

        StringBuffer result = new StringBuffer();

        //now convert raw bytes to hex
        for (i = 0; i < output.length; i++) 
        {
            char ch;

            // get higher nibble and process
            int nibble = (output[i] >>> 4) & 0x0F; // shift down 4 bits, then mask down to 4 bits

            // Number of nibbles processed for this byte
            int found = 0;

            // Two lowercase digits per byte, high nibble first. The mask removes sign extension,
            // so byte -1 (0xFF) gives "ff" and 0x3F gives "3f".
            while(found < 2)
            {
                // Convert nibble to Unicode 'digit'
                if (nibble >= 0 && nibble <= 9) 
                	ch = (char) ('0' + nibble);
                else 
                    ch = (char) ('a' + nibble - 10); 

                // Add hex digit to string
                result.append(ch);

                // Get lower nibble and process
                nibble = (output[i] & 0x0F);

                // Move on to second nibble
                ++found;
            }

            found = 0;
        }
        
        return result.toString();
	}

	public static void ensureDirectory (final String destRoot) throws IOException
	{
		// Create a new handle on the directory
    	File dest = new File(destRoot);

		// Create the directory and attempt to verify its presence
    	dest.mkdirs();
		// The return values are ignored. Only the final existence check decides whether this
		// throws.
		dest.mkdir();
		if(!dest.exists())
		{
			throw new IOException("Could not create the directory "+destRoot);			
		}		
	}
	
	public static FileSet loadManifest (final File destRoot, final String manifestName)
	{
		FileSet man = null;
		File manifest = new File(destRoot, manifestName);
		// length is 0 both for a missing file and an empty one, so either returns null without
		// opening it.
		if(manifest.length() != 0L)
		{
			// Open the manifest
			FileInputStream fileIn;
			try 
			{
				fileIn = new FileInputStream(manifest);
			} 
			catch (FileNotFoundException e) 
			{
				return man;
			}

			try
			{
				// Any read or JSON failure leaves the result null.
				man = parseManifest(fileIn);
			}
			catch(Exception e)
			{
			}
			finally
			{
				closeInput(fileIn);
			}
		}
		return man;
	}
	
	public static Document parseXml (final String sXML) 
	{
		Document oDoc = null;
		
		try 
		{
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();

			// Do not resolve external entities
			try
			{
				// Turns off external entity resolution. A parser without these features still
				// parses.
				docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (ParserConfigurationException e)
			{
				// Feature not supported by this parser
			}

			// Any encoding, configuration or parse failure returns null.
			final ByteArrayInputStream is =  new ByteArrayInputStream(sXML.getBytes("UTF-8"));
			DocumentBuilder builder = docFactory.newDocumentBuilder();  
			oDoc = builder.parse(is);
		} 
		catch (Exception e) 
		{
			// Parsing failed, return null
		}
		
		return oDoc;        
	}

	/**
	 * "version", and each archive's "url" and "uncompressed", are required; a missing one throws
	 * JSONException. "rolloverUrl" defaults to the url and "size" to -1. Without "archives" the
	 * set has no archives.
	 */
	public static FileSet parseManifest (final InputStream input) throws IOException, JSONException
	{
		// Local storage
		FileSet man = new FileSet();
		
		// Pull the JSON out of the resource
		String json = readFully(input);

		// Pull objects out of the root object
		JSONObject j = new JSONObject(json);
		
		// Grab the version attribute
		man.version = j.getString("version");
		
		// Grab the list of archives
		JSONArray archives = j.optJSONArray("archives");
		
		// If we have archives, extract information and data
		if(archives != null)
		{
			// Grab the number of archives
			int nArchives = archives.length();

			// For all of the archives
			for(int i = 0; i < nArchives; ++i)
			{
				// Grab a JSON-object handle on the entry
				JSONObject jo = archives.getJSONObject(i);
				
				// The URL attribute
				String url = jo.getString("url");

				// Get a handle of the file
				File file = new File(url);

				// The entry name is the last path segment of the url.
				String name = file.getName();
				
				// Add the archive name to the set
				man.archives.add(new LocatedFileEntry(
						url, 
						jo.optString("rolloverUrl", url),
						name, 
						jo.optLong("size", -1L), 
						jo.getLong("uncompressed")));
			}
		}
		
		return man;
	}

	public static String getElementText (NodeList l)
	{
		String s = null;
		Element e = (Element)l.item(0); 
		if(e != null)
		{
			// All child node values of the first matching element are joined. An empty result
			// becomes null, and text of only whitespace becomes an empty string after the trim.
			s = ""; // Assume a zero-length string
			NodeList nl = e.getChildNodes();
			int nLength = nl.getLength();
			for(int j = 0; j < nLength; ++j)
			{
				Node n = nl.item(j);
				if(n != null && n.getNodeValue() != null)
				{
					s += n.getNodeValue();
				}
			}
			
			// Check for nothing returned from the NodeList
			if(s == null || s.equals(""))
			{
				s = null;
			}
		}
		
		// Strings are trimmed
		if(s != null)
		{
			s = s.trim();
		}		
		
		return s;
	}

	/**
	 * Recursively deletes everything from <tt>pathRoot</tt> (inclusive).
	 *
	 * @param pathRoot  The root of the directory/file tree.
	 */
	public static void deleteRecursively(final File pathRoot)
	{
		if(pathRoot.isDirectory())
		{
			final File[] filesAndDirs = pathRoot.listFiles();

			for(final File file : filesAndDirs)
			{
				deleteRecursively(file);
			}
		}

		// Children are deleted first, because a directory that still has entries is not removed.
		// Failed deletes are not reported.
		pathRoot.delete();
	}
}
