/*
 * Parses a .tfi image already in memory. The constructor walks its CRLF-terminated header lines,
 * hands each to parseToken to fill family, device, hardware revision, version and build date,
 * stops at the line "END", and keeps the bytes after it as the data block. getByEnum and
 * getByEnumClass expose the same header values by index, boxing numbers as Integer and the build
 * date as String, and the setters can overwrite any value after parsing.
 */
package com.tallarix.phoenix.gdpdatasupport.tfiloader;

/**
 * Reads TFI file headers and separates them out from the data block
 */
public class TFIReader
{
  /**
   * Indexes accepted by getByEnum and getByEnumClass.
   */
  public static final int FAMILY_NUM_ENUM = 0;
  public static final int DEVICE_NUM_ENUM = 1;
  public static final int HARDWARE_REV_ENUM = 2;
  public static final int MAJ_VERSION_ENUM = 3;
  public static final int MIN_VERSION_ENUM = 4;
  public static final int BUILD_DATE_ENUM = 5;
  
  private int deviceNum;
  private int familyNum;
  
  private int majVersion;
  private int minVersion;
  
  private int hardwareRevision;
  
  private String buildDate;
  
  private byte[] data;

  private static final int MAX_NUM_IDENTIFIERS = 100;

  private static final String FAMILY_NUM = "FAMILY_NUM";
  private static final String DEVICE_NUM = "DEVICE_NUM";
  private static final String HARDWARE_REV = "HARDWARE_REV";
  private static final String MAJ_VERSION = "MAJ_VERSION";
  private static final String MIN_VERSION = "MIN_VERSION";
  private static final String BUILD_DATE = "BUILD_DATE";
  private static final String END_STRING = "END";

  /**
   * Sets the field named before "="; for example "DEVICE_NUM=12" sets deviceNum to 12. Lines with
   * unknown keys are ignored.
   */
  public void parseToken(String token)
  {
    String[] values = token.split("=");

    if(values[0].equals(FAMILY_NUM))
    {
      setFamilyNum(Integer.parseInt(values[1]));
    }
    else if(values[0].equals(DEVICE_NUM))
    {
      setDeviceNum(Integer.parseInt(values[1]));
    }
    else if(values[0].equals(HARDWARE_REV))
    {
      setHardwareRevision(Integer.parseInt(values[1]));
    }
    else if(values[0].equals(MAJ_VERSION))
    {
      setMajVersion(Integer.parseInt(values[1]));
    }
    else if(values[0].equals(MIN_VERSION))
    {
      setMinVersion(Integer.parseInt(values[1]));
    }
    else if(values[0].equals(BUILD_DATE))
    {
      setBuildDate(values[1].trim());
    }
  }

  /**
   * Any index outside the six constants gives null.
   */
  public Object getByEnum(int valueEnum)
  {
    Object result = null;
    
    switch(valueEnum)
    {
      case FAMILY_NUM_ENUM:
        result = new Integer(familyNum);
        break;
      case DEVICE_NUM_ENUM:
        result = new Integer(deviceNum);
        break;
      case HARDWARE_REV_ENUM:
        result = new Integer(hardwareRevision);
        break;
      case MAJ_VERSION_ENUM:
        result = new Integer(majVersion);
        break;
      case MIN_VERSION_ENUM:
        result = new Integer(minVersion);
        break;
      case BUILD_DATE_ENUM:
        result = buildDate;
        break;
    }
    
    return result;
  }
  
  /**
   * Every index other than BUILD_DATE_ENUM maps to Integer.class, even indexes for which getByEnum
   * returns null.
   */
  public Class getByEnumClass(int valueEnum)
  {
    Class result = null;
    
    if(valueEnum == BUILD_DATE_ENUM)
    {
      result = String.class;
    }
    else
    {
      result = Integer.class;
    }
    
    return result;
  }

  /**
   * Example: bytes "FAMILY_NUM=2\r\nEND\r\n" followed by the image set familyNum to 2, and data
   * then starts right after the second LF.
   */
  public TFIReader(byte[] fileData)
  {
    int pos = 0;
    int last = 0;

    String[] identifiers = new String[MAX_NUM_IDENTIFIERS];
    for (int i = 0; i < MAX_NUM_IDENTIFIERS; i++)
    {
      while(fileData[pos++] != 0xd);
      // A CR not followed by LF does not end a line; last stays put, so that text is joined onto
      // the next line.
      if(fileData[pos++] == 0xa)
      {
        byte[] lineBytes = new byte[pos - 2 - last];
        System.arraycopy(fileData, last, lineBytes, 0, lineBytes.length);

        String line = new String(lineBytes);

        if(line.equals(END_STRING))
        {
          break; //Done
        }
        // Each header line before "END" is parsed in file order, so a repeated key keeps its last
        // value.
        parseToken(line);
        last = pos;
      }
    }

    // If "END" is not found within 100 lines, the data block starts after the last line scanned.
    data = new byte[fileData.length - pos];
    System.arraycopy(fileData, pos, data, 0, data.length);
  }

  public byte[] getData()
  {
    return data;
  }

  public void setData(byte[] data)
  {
    this.data = data;
  }

  public int getDeviceNum()
  {
    return deviceNum;
  }

  public void setDeviceNum(int deviceNum)
  {
    this.deviceNum = deviceNum;
  }

  public int getFamilyNum()
  {
    return familyNum;
  }

  public void setFamilyNum(int familyNum)
  {
    this.familyNum = familyNum;
  }

  public int getMajVersion()
  {
    return majVersion;
  }

  public void setMajVersion(int majVersion)
  {
    this.majVersion = majVersion;
  }

  public int getMinVersion()
  {
    return minVersion;
  }

  public void setMinVersion(int minVersion)
  {
    this.minVersion = minVersion;
  }

  public int getHardwareRevision()
  {
    return hardwareRevision;
  }

  public void setHardwareRevision(int hardwareRevision)
  {
    this.hardwareRevision = hardwareRevision;
  }

  public String getBuildDate()
  {
    return buildDate;
  }

  public void setBuildDate(String buildDate)
  {
    this.buildDate = buildDate;
  }
}
