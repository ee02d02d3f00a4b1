/*
 * Loads Typefaces by name from the app asset fonts/<name>.ttf, then a <name>.ttf file in a cache
 * folder, and finally by downloading that file through ApiClient into the folder. The constructor
 * picks the folder and creates it: a named folder on mounted external storage, otherwise the app
 * cache folder. Loaded fonts go in a static table shared by every instance. getFontPath downloads
 * other font files into the same folder.
 */
package com.galridex.reader.utility;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.StrictMode;

import com.galridex.reader.network.ApiClient;
import com.ziaias.courses.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

public class FontsUtil {
	/**
	 * Keyed by font name. Only successful loads are stored, so a name that failed is tried again
	 * on every call.
	 */
	private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();
	private String FontFolderName="";
    private File cacheDir;
	
	public FontsUtil(Context context){
		 FontFolderName = context.getResources().getString(R.string.font_list_folder);
		 if(Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
			 cacheDir=new File(android.os.Environment.getExternalStorageDirectory(), FontFolderName); 
			 }
	        else{
	        	 cacheDir=context.getCacheDir();
	        }
		 if(!cacheDir.exists()){
	            cacheDir.mkdirs();
	     }
	}
	
	/**
	 * Any read or write failure is rethrown as IOException. The callers' IOException handlers use
	 * it to delete a partial file.
	 */
	public void CopyStream(InputStream is, OutputStream os) throws IOException
    {
        final int buffer_size=1024;
        try
        {
            byte[] bytes=new byte[buffer_size];
            for(;;)
            {
              int count=is.read(bytes, 0, buffer_size);
              if(count==-1)
                  break;
              os.write(bytes, 0, count);
            }
        }
        catch(Exception ex){
            throw new IOException(ex);
        }
    }
    
	public Typeface get(Context context, String name) {
		
		final String fontPath = String.format("fonts/%s.ttf", name);
		// Permits network and disk work on the calling thread, because the download below runs
		// synchronously. The policy stays changed after the method returns.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// The lock is held across the download, so concurrent calls wait for each other instead of
		// fetching the same file twice.
		synchronized (cache) {
			if (!cache.containsKey(name)) {
				Typeface tf = null;
				try{
						tf = Typeface.createFromAsset(context.getAssets(), fontPath);
					}
				catch (Exception e) {
						String fontFileName = String.format("%s.ttf", name);
						File fontFile = new File(cacheDir, fontFileName);
						if(fontFile.exists()) {
							try {
								tf = Typeface.createFromFile(fontFile);
							} catch (Exception e1) {
								// An unreadable cached file is removed so a later call downloads
								// it again. This call returns null.
								fontFile.delete();
							}
						}
						else {
							String url= String.format("https://fonts.example/font/%s.ttf",name);
							try (InputStream is = ApiClient.doGetInputStream(new URL(url));
								 OutputStream os = new FileOutputStream(fontFile)) {
								CopyStream(is, os);
							} catch (MalformedURLException e1) {
								e1.printStackTrace();
							} catch (IOException e1) {
								e1.printStackTrace();
								// The partial file is removed so a later call does not treat it as
								// a valid cached font.
								fontFile.delete();
							}
							// A load is tried even after a failed download. Its exception is
							// ignored, and tf then stays null.
							try {
								tf = Typeface.createFromFile(new File(cacheDir,fontFileName));
							} catch (Exception e1) {
							}
											
						}
						
					}
					
					if (tf != null) cache.put(name, tf);	
			}
			return cache.get(name);
		} 
	}
	
	/**
	 * Downloads url into the cache folder under fontName exactly, with no extension added, unless
	 * that file already exists. Returns the file's absolute path even when the download failed.
	 */
	public  String getFontPath(String fontName, String url) {
        String fontFileName = String.format("%s", fontName);
        File fontFile = new File(cacheDir, fontFileName);
        if (!fontFile.exists()) {
            try (InputStream is = ApiClient.doGetInputStream(new URL(url));
                 OutputStream os = new FileOutputStream(fontFile)) {
                CopyStream(is, os);
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
                fontFile.delete();
            }
        }
        return fontFile.getAbsolutePath();
    }

}
