package com.tallarix.rice.keymaps.model;

/**
 * Which commands the user can give bindings to here: those the binding model shows.
 */
public class ConfigurableCommandModel extends CommonModel {

	ConfigurableCommandModel(KeyController controller) {
		super(controller);
	}

	public boolean isConfigurable(String commandId) {
		for (BindingElement element : controller.getBindingModel().bindingElements) {
			if (element.getId().equals(commandId)) {
				return true;
			}
		}
		return false;
	}
}
