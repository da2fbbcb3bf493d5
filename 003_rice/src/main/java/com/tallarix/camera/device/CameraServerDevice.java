package com.tallarix.camera.device;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.ParameterEncodingException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The server device in slot 0 of the camera frame. It holds the frame-wide
 * parameter values by oid, saved with the frame: the frame's name
 * (oid "name").
 */
public class CameraServerDevice extends Device
{
    private static final String OID_NAME = "name";

    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    /**
     * Construct the server device in slot 0 of the frame.
     * 
     * @param frame
     *            The camera frame.
     */
    public CameraServerDevice(CameraFrame frame)
    {
        super(0, frame);
        values.put(OID_NAME, "ACID Cameras");
    }

    @Override
    public synchronized String getName()
    {
        return (String)values.get(OID_NAME);
    }

    @Override
    public String getPrimaryIdentifier()
    {
        return "ross-camera:server";
    }

    /**
     * Get the values to save.
     * 
     * @return the parameter values by oid (String, Integer or Float)
     * @throws ParameterEncodingException
     *             if a value cannot be saved
     */
    public synchronized Map<String, Object> savePersistentValues() throws ParameterEncodingException
    {
        return new LinkedHashMap<String, Object>(values);
    }

    /**
     * Restore saved values. Nothing is restored if one of them is not a
     * parameter of the server or not of its type.
     * 
     * @param restored
     *            The parameter values by oid.
     * @throws ParameterEncodingException
     *             if a value is unknown or of the wrong type
     */
    public synchronized void restorePersistentValues(Map<String, Object> restored) throws ParameterEncodingException
    {
        for (Map.Entry<String, Object> e : restored.entrySet())
        {
            Object current = values.get(e.getKey());
            if (current == null || e.getValue() == null || current.getClass() != e.getValue().getClass())
                throw new ParameterEncodingException("Cannot restore " + e.getKey() + " = " + e.getValue());
        }
        values.putAll(restored);
    }
}
