package com.tallarix.nk.swingutils;

import com.melnenix.modules.tbusprotocols.GDPDeviceInfo;
import com.tallarix.nk.model.INKDevice;
import com.tallarix.phoenix.gdpdatasupport.editor.GDPDataTopComponent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JComponent;

/**
 * Creates device editors with optional registered editor factories.
 * If there is no editor for a device, it defaults to a GDPDataTopComponent.
 */
public class NKEditorFactoryService implements INKEditorFactory {

	
	/** Default editor to use */
	private INKEditorFactory defaultEditorFactory;
	
	/**
	 * Used to find the editor factory for a device type. It is a registry key of <familyNum,deviceNum>
	 * to the editor factory
	 */
	private Map<Long, INKEditorFactory> editorFactories = new ConcurrentHashMap <Long, INKEditorFactory>();
		
	/**
	 * Registers a default editor factory to use.
	 * 
	 * @param editorFactory the default editor factory
	 */
	public void registerDefaultImage(INKEditorFactory editorFactory) {
		defaultEditorFactory = editorFactory;
	}
	
	/**
	 * Registers the editor factory for a device type
	 * 
	 * @param familyNum
	 * @param deviceNum
	 * @param editorFactory
	 */
	public void registerImageForType(int familyNum, int deviceNum, INKEditorFactory editorFactory) {
		if (editorFactory != null) {
			// The key is familyNum shifted 16 bits ORed with deviceNum, e.g. family 3, device 5
			// gives 0x30005 (196613). deviceNum must fit in 16 bits or it mixes with the family
			// bits.
			editorFactories.put((long) (familyNum << 16 | deviceNum), editorFactory);
		}
	}

	@Override
	public JComponent createEditor(INKDevice device) {
		
		// A null device or null device info yields no editor.
		if (device == null) {
			return null;
		}
		GDPDeviceInfo info = device.getGDPDeviceInfo();
		if (info == null) {
			return null;
		}
		int familyNum = info.getFamilyNum();
		int deviceNum = info.getDeviceTypeNum();
		
		// The key must be built exactly as in registerImageForType. A type factory is tried first,
		// then the default factory, then the generic component.
		INKEditorFactory editorFactory = editorFactories.get((long) (familyNum << 16 | deviceNum));
		if (editorFactory != null) {
			return editorFactory.createEditor(device);
		}
		
		if (defaultEditorFactory != null) {
			return defaultEditorFactory.createEditor(device);
		}
		
		return new GDPDataTopComponent(device);
	}
}
