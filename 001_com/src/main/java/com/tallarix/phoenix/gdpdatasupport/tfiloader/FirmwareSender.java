package com.tallarix.phoenix.gdpdatasupport.tfiloader;

import com.melnenix.ipscomms.IPSOutputStream;
import com.melnenix.modules.tbusprotocols.GDPDeviceInfo;
import com.tallarix.nk.model.INKDevice;
import com.tallarix.tbusprotocols.DebugLog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Class to send new firmware to a device
 */
public class FirmwareSender implements Runnable
{
  private INKDevice device;
  private File file;
  
  private Exception exception;
  
  private ActionListener percentListener; //A callback listener for sending and change of percentage done etc

  /**
   * Default constructor
   * 
   * @param file The new firmware file to send (.tfi)
   * @param device The device to send it to
   * @param percentListener let this object display percentage download etc
   */
  public FirmwareSender(File file, INKDevice device, ActionListener percentListener)
  {
    this.file = file;
    this.device = device;
    
    this.percentListener = percentListener;
  }

  /**
   * Checks that the .tfi image names the same family and device type as the target before calling
   * run(). Any mismatch ends in an IOException with a message meant for the user.
   */
  public void sendFirmware() throws IOException
  {
    GDPDeviceInfo info = device.getGDPDeviceInfo();
    
    // This is thrown before the file is opened, so there is no stream to close on this path.
    if(info == null)
    {
      throw new IOException("Invalid destination device");
    }
    
    DebugLog.addMessage("Sending new firmware: "+file);
    
    boolean okToSend = true;

    // This is opened outside the try, so a FileNotFoundException here reaches the caller instead
    // of the catch below.
    FileInputStream fin = new FileInputStream(file);
    try
    {
      int numBytes = fin.available();
      byte[] tfiBytes = new byte[numBytes];
      fin.read(tfiBytes);
      
      // endsWith is case-sensitive and needs no dot, so "x.TFI" is rejected while "xtfi" passes.
      if(file.getName().endsWith("tfi") == false)
      {
        okToSend = false;
        throw new IOException("This firmware image may not be for this device.\nPlease use .tfi file if available.");
      }
      else
      {
        TFIReader tfi = new TFIReader(tfiBytes);

        int familyNum = tfi.getFamilyNum();
        int deviceTypeNum = tfi.getDeviceNum();
        tfi.getData();
        
        //check family num, must match
        boolean differentDevice = false;

        // A family mismatch rejects the image whatever the device flags are. The device type is
        // compared only once the family matches.
        if(familyNum != info.getFamilyNum())
        {
          differentDevice = true;
        }
        
        //Check device type num, must match unless bit 0 of the device flags is set
        else if(deviceTypeNum != info.getDeviceTypeNum() && (info.getFlags() & 1) == 0)
        {
          differentDevice = true;
        }

        if(differentDevice)
        {
          okToSend = false;
          throw new IOException("This firmware is for a different device to the one selected.");
        }
        else
        {
          if(okToSend)
          {
            run();
          }
          else if(percentListener != null)
          {
            percentListener.actionPerformed(new ActionEvent(this, IPSOutputStream.ACTION_CANCEL, "canceled"));
          }
        }
      }
    }
    catch(FileNotFoundException ex)
    {
      DebugLog.addMessage("Error, file not found");
    }
    catch(IOException ex)
    {
      // This also catches the two mismatch exceptions thrown above, so they are logged and then
      // rethrown.
      DebugLog.addMessage("sendFirmware: "+ex);

      throw ex;
    }
    finally
    {
      fin.close();
    }
  }
  
  public void run()
  {

  }
  
  /**
   * Delay to use between sends
   *
   * @return delay number, always 0
   */
  public int getSendDelayValue()
  {
    return 0;
  }
  
  /**
   * Get exception
   */
  public Exception getException()
  {
    return exception;
  }
}
