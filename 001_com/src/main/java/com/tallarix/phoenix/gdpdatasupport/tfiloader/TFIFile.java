/*
 * Reads the text header of a .tfi firmware file, made of KEY=VALUE lines ended by a line "END",
 * and separately pulls out the binary block that follows it. The constructor parses the header at
 * once with a line reader, storing family, device, hardware revision, version and build date, and
 * sets validTFITags only if "END" is reached before a malformed line. getData reads the file again
 * as raw bytes, finds the CRLF-terminated "END" line, and caches every byte after it.
 */
package com.tallarix.phoenix.gdpdatasupport.tfiloader;

import com.tallarix.tbusprotocols.DebugLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * Class to read header from tfi file and so that can
 * be used to see if a .tfi file is okay to load
 */
public class TFIFile
{
  private int deviceNum = 0;
  private int familyNum = 0;

  private int majVersion = 0;
  private int minVersion = 0;

  private int hardwareRevision = 0;

  private String buildDate = "";

  /**
   * True only once readTags has met the "END" line.
   */
  private boolean validTFITags;
  /**
   * Set while readTags has the file open and cleared in its finally block.
   */
  private boolean loading;
  /**
   * Cache for getData; stays null until a successful read.
   */
  private byte[] data = null;
  private File file;

  /**
   * Cap on header lines scanned in getData before the data block is assumed to start.
   */
  private static final int MAX_NUM_IDENTIFIERS = 100;

  private static final String FAMILY_NUM = "FAMILY_NUM";
  private static final String DEVICE_NUM = "DEVICE_NUM";
  private static final String HARDWARE_REV = "HARDWARE_REV";
  private static final String MAJ_VERSION = "MAJ_VERSION";
  private static final String MIN_VERSION = "MIN_VERSION";
  private static final String BUILD_DATE = "BUILD_DATE";
  private static final String END_STRING = "END";

  /**
   * Needs exactly two parts around "="; for example "MAJ_VERSION=3" stores 3, while "A=B=C" or
   * "ABC" returns false. A well-formed tag with an unknown key still returns true and changes
   * nothing. The locals shadow the fields, which change only through the setters.
   */
  public boolean parseToken(String token)
  {
    boolean validTag = true;
    String buildDate = "";
    int majVersion = 0;
    int minVersion = 0;
    int familyNum = 0;
    int deviceNum = 0;
    int hardwareRev = 0;

    String[] values = token.split("=");

    if(values.length != 2)
    {
      validTag = false;
    }
    else
    {
      if(values[0].equals(FAMILY_NUM))
      {
        familyNum = Integer.parseInt(values[1]);
        setFamilyNum(familyNum);
      }
      else if(values[0].equals(DEVICE_NUM))
      {
        deviceNum = Integer.parseInt(values[1]);
        setDeviceNum(deviceNum);
      }
      else if(values[0].equals(HARDWARE_REV))
      {
        hardwareRev = Integer.parseInt(values[1]);
        setHardwareRevision(hardwareRev);
      }
      else if(values[0].equals(MAJ_VERSION))
      {
        majVersion = Integer.parseInt(values[1]);
        setMajVersion(majVersion);
      }
      else if(values[0].equals(MIN_VERSION))
      {
        minVersion = Integer.parseInt(values[1]);
        setMinVersion(minVersion);
      }
      else if(values[0].equals(BUILD_DATE))
      {
        // Build date is trimmed so spaces around the value are not kept.
        buildDate = values[1].trim();
        setBuildDate(buildDate);
      }
    }

    return validTag;
  }

  /**
   * Header values are ready as soon as the object exists; nothing else has to be called first.
   */
  public TFIFile(File file)
  {
    this.file = file;
    validTFITags = false;

    readTags();
  }

  private void readTags()
  {
    BufferedReader br = null;
    String token = null;

    loading = true;
    validTFITags = false;

    // A null or missing file leaves every value at its default and validTFITags false.
    if(file != null && file.exists())
    {
      try
      {
        br = new BufferedReader(new FileReader(file));
        // readLine drops the line ending, so "END" can be compared directly.
        while((token = br.readLine()) != null)
        {
          // Must match exactly; "END " with a trailing space is parsed as an ordinary tag instead.
          if(token.equals(END_STRING))
          {
            validTFITags = true;
            break;
          }
          else
          {
            // Values parsed before the bad line are kept, but validTFITags stays false.
            if(!parseToken(token))
            {
              //Stop at the first malformed tag
              break;
            }
          }
        }
      }
      catch(IOException e)
      {
      }
      finally
      {
        loading = false;

        if(br != null)
        {
          try
          {
            br.close();
          }
          catch(IOException e)
          {
          }
        }
      }
    }
  }

  /**
   * Returns the cached block on later calls, or null if the file is missing or the read fails.
   */
  public byte[] getData()
  {
    FileInputStream fin = null;

    if(data == null && file != null && file.exists())
    {
      try
      {
        fin = new FileInputStream(file);

        // The stream size from available() sets the buffer length for the whole file.
        int numBytes = fin.available();
        byte[] tfiBytes = new byte[numBytes];

        fin.read(tfiBytes);

        int pos = 0;
        int last = 0;
        for (int i = 0; i < MAX_NUM_IDENTIFIERS; i++)
        {
          while (tfiBytes[pos++] != 0xd);
          // Only a CR followed by LF ends a line; a lone CR leaves last unchanged, so that text
          // joins the next line.
          if (tfiBytes[pos++] == 0xa)
          {
            // Line length leaves out CR and LF; for a file starting "END\r\n", pos is 5, so the
            // length is 5 - 2 - 0 = 3, giving "END".
            byte[] lineBytes = new byte[pos - 2 - last];
            System.arraycopy(tfiBytes, last, lineBytes, 0, lineBytes.length);

            String line = new String(lineBytes);

            if (line.equals(END_STRING))
            {
              break; //Done
            }
            // last moves to the first byte of the next line.
            last = pos;
          }
        }

        // Data is every byte after the LF that ends "END", so the header text is not included.
        data = new byte[tfiBytes.length - pos];
        System.arraycopy(tfiBytes, pos, data, 0, data.length);
      }
      catch(FileNotFoundException ex)
      {
        DebugLog.addMessage("Error, file not found");
      }
      catch(IOException ex)
      {
        DebugLog.addMessage("sendFirmware: "+ex);
      }
      finally
      {
        try
        {
          if(fin != null)
          {
            fin.close();
          }
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }

    return data;
  }

  public boolean isValidTFIFlags()
  {
    return validTFITags;
  }

  public String getFileName()
  {
    return file.getName();
  }

  public int getDeviceNum()
  {
    return deviceNum;
  }

  private void setDeviceNum(int deviceNum)
  {
    this.deviceNum = deviceNum;
  }

  public int getFamilyNum()
  {
    return familyNum;
  }

  private void setFamilyNum(int familyNum)
  {
    this.familyNum = familyNum;
  }

  public int getMajVersion()
  {
    return majVersion;
  }

  private void setMajVersion(int majVersion)
  {
    this.majVersion = majVersion;
  }

  public int getMinVersion()
  {
    return minVersion;
  }

  private void setMinVersion(int minVersion)
  {
    this.minVersion = minVersion;
  }

  public int getHardwareRevision()
  {
    return hardwareRevision;
  }

  private void setHardwareRevision(int hardwareRevision)
  {
    this.hardwareRevision = hardwareRevision;
  }

  public String getBuildDate()
  {
    return buildDate;
  }

  private void setBuildDate(String buildDate)
  {
    this.buildDate = buildDate;
  }
}
