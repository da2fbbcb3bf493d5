package com.tallarix.rice.keymaps.model;

/**
 * An element of the keymap models: an id and a name to show, the Eclipse object it stands for
 * (a <code>Binding</code>, a <code>ParameterizedCommand</code>, a <code>Context</code> or a <code>Scheme</code>)
 * and the controller through which it reports its changes.
 */
public class ModelElement {
	private static final String PROP_MODEL_OBJECT = "modelelement.modelObject"; //$NON-NLS-1$

	protected KeyController controller;
	private ModelElement parent;
	private String id;
	private String name;
	private Object modelObject;

	protected ModelElement(KeyController controller) {
		this.controller = controller;
	}

	/**
	 * @return the model holding this element, or <code>null</code>
	 */
	public ModelElement getParent() {
		return parent;
	}

	void setParent(ModelElement parent) {
		this.parent = parent;
	}

	public String getId() {
		return id;
	}

	void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	public Object getModelObject() {
		return modelObject;
	}

	void setModelObject(Object modelObject) {
		Object old = this.modelObject;
		this.modelObject = modelObject;
		fire(PROP_MODEL_OBJECT, old, modelObject);
	}

	/*
	 * Reports a change of a property of this element to the listeners of the controller.
	 */
	void fire(String property, Object oldValue, Object newValue) {
		if (controller != null) {
			controller.firePropertyChange(this, property, oldValue, newValue);
		}
	}
}
