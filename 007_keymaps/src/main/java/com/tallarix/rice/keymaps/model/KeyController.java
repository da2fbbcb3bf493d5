package com.tallarix.rice.keymaps.model;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.CommandManager;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.core.commands.contexts.Context;
import org.eclipse.core.commands.contexts.ContextManager;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.bindings.Binding;
import org.eclipse.jface.bindings.BindingManager;
import org.eclipse.jface.bindings.Scheme;
import org.eclipse.jface.bindings.keys.KeyBinding;
import org.eclipse.jface.bindings.keys.KeySequence;
import org.eclipse.jface.bindings.keys.ParseException;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.keys.IBindingService;
import org.eclipse.ui.services.IServiceLocator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Holds the keymap models made from the workbench's command, binding and context services, and passes the
 * changes of their elements to its listeners as property changes (e.g. <code>bindingModel.bindingAdd</code>).
 */
public class KeyController {
	/** the context of a binding that names none */
	static final String DEFAULT_CONTEXT_ID = "org.eclipse.ui.contexts.window"; //$NON-NLS-1$
	/** the parent of the contexts of action sets */
	private static final String ACTION_SET_CONTEXT_ID = "org.eclipse.ui.contexts.actionSet"; //$NON-NLS-1$

	private final ListenerList<IPropertyChangeListener> listeners = new ListenerList<IPropertyChangeListener>();
	private boolean notifying = true;
	private ICommandService commandService;
	private IContextService contextService;
	private final Map<String, ContextElement> contextElements = new HashMap<String, ContextElement>();
	private KeymapModel keymapModel;
	private BindingModel bindingModel;
	private ConflictModel conflictModel;
	private ConfigurableCommandModel configurableCommandModel;

	public KeyController() {
	}

	/**
	 * Reads the commands, keymaps and bindings of the services.
	 * 
	 * @param locator the workbench, or another locator of the command, binding and context services
	 * @param baseController <code>null</code> for a model of the current bindings; otherwise the binding model
	 * becomes an {@link ImportPreviewModel} of the base controller's bindings
	 */
	public void init(IServiceLocator locator, KeyController baseController) {
		commandService = locator.getService(ICommandService.class);
		contextService = locator.getService(IContextService.class);
		IBindingService bindingService = locator.getService(IBindingService.class);
		Binding[] bindings = baseController == null ? bindingService.getBindings()
				: baseController.getBindingModel().bindingManager.getBindings();
		BindingManager manager = createBindingManager(bindingService.getDefinedSchemes(), bindingService.getActiveScheme().getId(),
				bindingService.getLocale(), bindingService.getPlatform(), bindings);
		conflictModel = new ConflictModel(this);
		configurableCommandModel = new ConfigurableCommandModel(this);
		keymapModel = new KeymapModel(this);
		keymapModel.init(manager);
		if (baseController == null) {
			bindingModel = new BindingModel(this);
			bindingModel.init(manager, commandService);
		} else {
			ImportPreviewModel previewModel = new ImportPreviewModel(this);
			bindingModel = previewModel;
			previewModel.init(manager, baseController.getBindingModel());
		}
		conflictModel.init(bindingModel);
	}

	private static BindingManager createBindingManager(Scheme[] schemes, String activeSchemeId, String locale, String platform, Binding[] bindings) {
		BindingManager manager = new BindingManager(new ContextManager(), new CommandManager());
		for (Scheme scheme : schemes) {
			try {
				manager.getScheme(scheme.getId()).define(scheme.getName(), scheme.getDescription(), scheme.getParentId());
			} catch (NotDefinedException e) {
				// undefined since it was listed: left out
			}
		}
		manager.setLocale(locale);
		manager.setPlatform(platform);
		try {
			manager.setActiveScheme(manager.getScheme(activeSchemeId));
		} catch (NotDefinedException e) {
			throw new IllegalArgumentException("Keymap not defined: " + activeSchemeId, e); //$NON-NLS-1$
		}
		manager.setBindings(bindings);
		return manager;
	}

	/**
	 * Hides elements from the binding model.
	 * 
	 * @param actionSets hide the bindings in the contexts of action sets
	 * @param internal hide the bindings in internal contexts
	 * @param uncategorized hide the commands without category
	 */
	public void filterContexts(boolean actionSets, boolean internal, boolean uncategorized) {
		Set<String> filtered = new HashSet<String>();
		for (Context context : contextService.getDefinedContexts()) {
			try {
				if ((actionSets && ACTION_SET_CONTEXT_ID.equals(context.getParentId()))
						|| (internal && context.getId().contains(".internal."))) { //$NON-NLS-1$
					filtered.add(context.getId());
				}
			} catch (NotDefinedException e) {
				// undefined since it was listed: no bindings
			}
		}
		bindingModel.filter(filtered, uncategorized);
	}

	ContextElement getContextElement(String contextId) {
		ContextElement element = contextElements.get(contextId);
		if (element == null) {
			element = new ContextElement(this, contextService.getContext(contextId));
			contextElements.put(contextId, element);
		}
		return element;
	}

	public KeymapModel getKeymapModel() {
		return keymapModel;
	}

	/**
	 * @return the bindings; an {@link ImportPreviewModel} when the controller was made with a base controller
	 */
	public BindingModel getBindingModel() {
		return bindingModel;
	}

	public ConflictModel getConflictModel() {
		return conflictModel;
	}

	public ConfigurableCommandModel getConfigurableCommandModel() {
		return configurableCommandModel;
	}

	/**
	 * @return the active bindings of the keymap (with those it inherits from its parent keymaps)
	 */
	public static Binding[] loadBindingsFromKeymap(KeymapElement keymap) {
		BindingManager current = keymap.controller.getBindingModel().bindingManager;
		BindingManager manager = createBindingManager(current.getDefinedSchemes(), keymap.getId(), current.getLocale(),
				current.getPlatform(), current.getBindings());
		Collection<?> bindings = manager.getActiveBindingsDisregardingContextFlat();
		return bindings.toArray(new Binding[bindings.size()]);
	}

	/**
	 * Reads key bindings from a keymap file. The file is XML: a <code>keymap</code> element holding one
	 * <code>binding</code> element per binding, with the attributes <code>command</code> (the id of a command
	 * without parameters), <code>trigger</code> (its key sequence in the formal form of <code>KeySequence</code>,
	 * in any case: <code>CTRL+SHIFT+S</code>, <code>Ctrl+Shift+S</code>, <code>M1+S</code>, <code>CTRL+X CTRL+S</code>)
	 * and, optionally, <code>context</code> (the id of a context; <code>org.eclipse.ui.contexts.window</code> when
	 * left out):
	 * <pre>
	 * &lt;keymap&gt;
	 *   &lt;binding command="org.eclipse.ui.file.save" trigger="CTRL+S"/&gt;
	 *   &lt;binding command="org.eclipse.ui.edit.findReplace" trigger="CTRL+F" context="org.eclipse.ui.contexts.dialogAndWindow"/&gt;
	 * &lt;/keymap&gt;
	 * </pre>
	 * The bindings are user bindings of the active keymap.
	 * 
	 * @return the bindings of the file
	 * @throws IOException when the file cannot be read, is not such a file, or names an unknown command or
	 * context or a trigger that is not a key sequence
	 */
	public Binding[] loadBindingsFromReader(Reader reader) throws IOException {
		Document document;
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// errors reach the caller as exceptions, not as messages on the console
			builder.setErrorHandler(new DefaultHandler());
			document = builder.parse(new InputSource(reader));
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException("Not a keymap file: " + e.getLocalizedMessage(), e); //$NON-NLS-1$
		}
		Element root = document.getDocumentElement();
		if (!"keymap".equals(root.getTagName())) { //$NON-NLS-1$
			throw new IOException("Not a keymap file: its root element is <" + root.getTagName() + ">, not <keymap>"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		String schemeId = bindingModel.bindingManager.getActiveScheme().getId();
		List<Binding> bindings = new ArrayList<Binding>();
		NodeList nodes = root.getElementsByTagName("binding"); //$NON-NLS-1$
		for (int i = 0; i < nodes.getLength(); i++) {
			Element node = (Element)nodes.item(i);
			String commandId = node.getAttribute("command"); //$NON-NLS-1$
			String contextId = node.hasAttribute("context") ? node.getAttribute("context") : DEFAULT_CONTEXT_ID; //$NON-NLS-1$ //$NON-NLS-2$
			Command command = commandService.getCommand(commandId);
			if (!command.isDefined()) {
				throw new IOException("Unknown command: " + commandId); //$NON-NLS-1$
			}
			if (!contextService.getContext(contextId).isDefined()) {
				throw new IOException("Unknown context: " + contextId); //$NON-NLS-1$
			}
			KeySequence trigger;
			try {
				trigger = KeySequence.getInstance(node.getAttribute("trigger").toUpperCase(Locale.ENGLISH)); //$NON-NLS-1$
			} catch (ParseException | IllegalArgumentException e) {
				throw new IOException("Not a key sequence: " + node.getAttribute("trigger"), e); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (trigger.isEmpty()) {
				throw new IOException("No trigger for command " + commandId); //$NON-NLS-1$
			}
			bindings.add(new KeyBinding(trigger, new ParameterizedCommand(command, null), schemeId, contextId, null, null, null, Binding.USER));
		}
		return bindings.toArray(new Binding[bindings.size()]);
	}

	public void setNotifying(boolean notifying) {
		this.notifying = notifying;
	}

	public void addPropertyChangeListener(IPropertyChangeListener listener) {
		listeners.add(listener);
	}

	void firePropertyChange(Object source, String property, Object oldValue, Object newValue) {
		if (!notifying) {
			return;
		}
		PropertyChangeEvent event = new PropertyChangeEvent(source, property, oldValue, newValue);
		for (IPropertyChangeListener listener : listeners) {
			listener.propertyChange(event);
		}
	}
}
