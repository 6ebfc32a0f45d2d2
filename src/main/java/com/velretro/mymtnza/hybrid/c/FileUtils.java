/*
 * Reads text from a file on disk or from the app's assets and returns it as a String. Each reader
 * handles failures itself: readFile and readAssetText return whatever text they gathered, while
 * readAsset and readAssetL return null on an IOException.
 */
package com.velretro.mymtnza.hybrid.c;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class FileUtils {

  public static String readFile(String path, String file_name) {
    StringBuilder text = new StringBuilder();

    try {
      File file = new File(path, file_name);

      System.out.println("exception");
      BufferedReader br = new BufferedReader(new FileReader(file));
      String line;

      // Each line gets a '\n' appended, so original line endings all become '\n' and non-empty
      // output always ends with one.
      while ((line = br.readLine()) != null) {
        text.append(line);
        System.out.println("text : " + text + " : end");
        text.append('\n');
      }
    }
    catch (IOException e) {
      e.printStackTrace();
      System.out.println("hello");
    }
    // On an IOException this returns the text read before the failure, or an empty string if the
    // file could not be opened.
    return text.toString();
  }

  public static String readAssetL(String path, Context mContext) {
    String tContents = null;

    try {
      // Looks the name up under the asset folder l, so readAssetL("a.json") opens l/a.json;
      // otherwise it works like readAsset.
      InputStream stream = mContext.getAssets().open("l/" + path);

      int size = stream.available();
      Log.e("FILE", "FILE SIZE : " + size);
      byte[] buffer = new byte[size];
      stream.read(buffer);
      stream.close();
      Log.e("fewefwe", "Buffer : " + buffer.toString());

      tContents = new String(buffer, "utf8");
    }
    catch (IOException e) {
      e.printStackTrace();
      Log.e("EROROROROORO","ERORORORO : " + e.getMessage());
      Log.i("World", "ERROR");
      tContents = null;
    }

    return tContents;
  }

  public static String readAsset(String path, Context mContext) {
    String tContents = null;

    try {
      InputStream stream = mContext.getAssets().open(path);

      int size = stream.available();
      Log.e("FILE", "FILE SIZE : " + size);
      byte[] buffer = new byte[size];
      stream.read(buffer);
      stream.close();
      Log.e("fewefwe", "Buffer : " + buffer.toString());

      tContents = new String(buffer, "utf8");
    }
    catch (IOException e) {
      e.printStackTrace();
      Log.e("EROROROROORO","ERORORORO : " + e.getMessage());
      Log.i("World", "ERROR");
      tContents = null;
    }

    return tContents;
  }

  public static String readAssetText(String path, Context context) {
    BufferedReader reader = null;
    StringBuilder returnString = new StringBuilder();
    try
    {
      reader = new BufferedReader(new InputStreamReader(context.getAssets()
              .open(path), "UTF-8"));

      String mLine = reader.readLine();
      while (mLine != null)
      {
        // Lines are joined with nothing between them, so asset text "a\nb" comes back as "ab".
        returnString.append(mLine);
        mLine = reader.readLine();
      }
    } catch (IOException e)
    {
      e.printStackTrace();
    } finally
    {
      if (reader != null)
      {
        try
        {
          reader.close();
        } catch (IOException e)
        {
        }
      }
    }

    return returnString.toString();
  }

  public static String decodeUtf8(byte[] bytes) {
    String s = null;

    try {
      // Every Java platform must support UTF-8, so the catch is not reached in practice; null
      // bytes throw from the constructor instead.
      s = new String(bytes, "UTF-8");
    }
    catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    return s;
  }
}
