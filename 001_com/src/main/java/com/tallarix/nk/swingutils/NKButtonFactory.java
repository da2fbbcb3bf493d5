package com.tallarix.nk.swingutils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;

/**
 * Registry of button preview factories
 * 
 */
public class NKButtonFactory {
	
	private static NKButtonFactory instance;
	
	public static NKButtonFactory getInstance() {
		if (instance == null)
			instance = new NKButtonFactory();
		return instance;
	}
	
	/** button preview registry */
	private Collection<INKButtonPreviewFactory> buttonPreviews = new HashSet<>();
	
	/**
	 * private constructor
	 */
	private NKButtonFactory() {}
	
	/**
	 * Register new preview factory
	 * 
	 * @param fact factory
	 */
	public void registerPreviewFactory(INKButtonPreviewFactory fact) {
		
		if (fact == null) {
			return;
		}
		buttonPreviews.add(fact);
	}
	
	/**
	 * Unregisters a preview factory
	 * @param fact factory
	 */
	public void unregisterPreviewFactory(INKButtonPreviewFactory fact){
		if(fact == null){
			return;
		}
		buttonPreviews.remove(fact);
	}
	
	/**
	 * Get registered previews
	 * 
	 * @return list of available factories in sorted order by family name
	 */
	public INKButtonPreviewFactory[] getPreviewFactories(){
		INKButtonPreviewFactory[] facts = buttonPreviews.toArray(new INKButtonPreviewFactory[buttonPreviews.size()]);
		Arrays.sort(facts, new Comparator<INKButtonPreviewFactory>() {

			@Override
			public int compare(INKButtonPreviewFactory o1, INKButtonPreviewFactory o2) {
				return o1.getFamilyName().compareTo(o2.getFamilyName());
			}
		});
		return facts;
	}
}
